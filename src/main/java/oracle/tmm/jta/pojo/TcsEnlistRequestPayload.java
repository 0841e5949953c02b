/*
 * Builds the JSON body of an enlist call. The resource manager's enlist method fills callbackUrl
 * from the configured callback URL and adds one ResourceManager carrying the rmid and the LLR/LRC
 * flags. It then serialises the object with an ObjectMapper and posts it as text to the chosen
 * transaction URL.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsEnlistRequestPayload {

  @JsonProperty("callbackUrl")
  public String callbackUrl;

  @JsonProperty("resourceManagers")
  public List<ResourceManager> resourceManagers;


  public TcsEnlistRequestPayload() {
    // Created empty here; enlist also replaces it with a fresh list before adding its single
    // entry.
    this.resourceManagers = new ArrayList<>();
  }

  /**
   * One resource manager entry. The enlist path sets only the id, and sets the LLR and LRC flags
   * only when the branch has them.
   */
  public static class ResourceManager {

    @JsonProperty("resourceManagerId")
    String resourceManagerId;

    /**
     * Never set on the enlist path, so it goes out as the boolean default false.
     */
    @JsonProperty("xaSupport")
    boolean xaSupport;

    @JsonProperty("llrSupport")
    boolean llrSupport;

    @JsonProperty("lrcSupport")
    boolean lrcSupport;

    /**
     * Left null on the enlist path; toString leaves it out when it is null.
     */
    @JsonProperty("instanceName")
    String instanceName;

    @JsonIgnore
    public String getResourceManagerId() {
      return resourceManagerId;
    }

    @JsonIgnore
    public void setResourceManagerId(final String resourceManagerId) {
      this.resourceManagerId = resourceManagerId;
    }

    @JsonIgnore
    public boolean isXaSupport() {
      return xaSupport;
    }

    @JsonIgnore
    public void setXaSupport(final boolean xaSupport) {
      this.xaSupport = xaSupport;
    }

    @JsonIgnore
    public boolean isLlrSupport() {
      return llrSupport;
    }

    @JsonIgnore
    public void setLlrSupport(final boolean llrSupport) {
      this.llrSupport = llrSupport;
    }

    @JsonIgnore
    public boolean isLrcSupport() {
      return lrcSupport;
    }

    @JsonIgnore
    public void setLrcSupport(final boolean lrcSupport) {
      this.lrcSupport = lrcSupport;
    }

    @JsonIgnore
    public String getInstanceName() {
      return instanceName;
    }

    @JsonIgnore
    public void setInstanceName(final String instanceName) {
      this.instanceName = instanceName;
    }

    @Override
    public String toString() {
      // For example, id rm1 with LLR only and no instance name gives
      // ResourceManager{resourceManagerId='rm1', xaSupport=false, llrSupport=true,
      // lrcSupport=false}.
      return "ResourceManager{" +
        "resourceManagerId='" + resourceManagerId + '\'' +
        ", xaSupport=" + xaSupport +
        ", llrSupport=" + llrSupport +
        ", lrcSupport=" + lrcSupport +
        (instanceName != null ? ", instanceName='" + instanceName + '\'' : "") +
        '}';
    }
  }

  @JsonIgnore
  public void setCallbackUrl(final String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }

  @Override
  public String toString() {
    return "TcsEnlistRequestPayload{" +
      ", callbackUrl='" + callbackUrl + '\'' +
      ", resourceManagers='" + resourceManagers.toString() + '\'' +
      '}';
  }
}
