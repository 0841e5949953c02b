/*
 * Holds an enlist request for JSON mapping with Jackson: gtrid, callback URL, timeout, instance
 * properties and resource managers. Both collection setters leave their field as it was, null by
 * default, when given null or an empty input. Otherwise they replace the field with a new list
 * built from the input.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;

public class EnlistInfo {

  @JsonProperty("gtrid")
  String gtrid;

  @JsonProperty("callbackUrl")
  public String callbackUrl;

  @JsonProperty("timeout")
  long timeout;

  @JsonProperty("insProperties")
  List<InsProperty> insProperties;

  @JsonProperty("resourceManagers")
  public List<TcsEnlistRequestPayload.ResourceManager> resourceManagers;

  public String getGtrid() {
    return gtrid;
  }

  public void setGtrid(String gtrid) {
    this.gtrid = gtrid;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }

  /**
   * Each value is turned into text with String.valueOf, so a map {"a": 5} gives one InsProperty
   * with key "a" and value "5", and a null value becomes "null". The list follows the map's
   * iteration order.
   */
  public void setInsProperties(Map<String, Object> properties) {
    if ((properties != null) && (!properties.isEmpty())){
      insProperties = new ArrayList<>();
      properties.forEach((key, value) -> insProperties.add(new InsProperty(key, String.valueOf(value))));
    }
  }


  /**
   * The elements go into a fresh list, so later changes to the caller's list do not reach this
   * object; the ResourceManager objects themselves are shared, not copied.
   */
  public void setResourceManagers(ArrayList<TcsEnlistRequestPayload.ResourceManager> resourceManagers) {
    if ((resourceManagers != null) && (!resourceManagers.isEmpty())){
      this.resourceManagers = new ArrayList<>();
      resourceManagers.forEach(resourceManager -> this.resourceManagers.add(resourceManager));
    }
  }

  public List<InsProperty> getInsProperties() {
    return insProperties;
  }

  @Override
  public String toString() {
    return "EnlistTransactionEntity{" +
      "gtrid=" + gtrid +
      "timeout=" + timeout +
      '}';
  }

  /**
   * Holds one entry of the properties map; as a non-static inner class, each instance keeps a
   * reference to its enclosing EnlistInfo.
   */
  class InsProperty {
    private String key;
    private String value;

    public InsProperty(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return "InsProperty{" +
        "key=" + key +
        "value=" + value +
        '}';
    }
  }
}
