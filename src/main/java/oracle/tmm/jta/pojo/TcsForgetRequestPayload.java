/*
 * Lists the branches a forget request names, each by resource manager id and bqual, as a JSON
 * object with one branches array.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsForgetRequestPayload {

  @JsonProperty("branches")
  public List<Branch> branches;

  {
    // Starts empty so entries can be appended directly.
    branches = new ArrayList<>();
  }

  public static class Branch {

    @JsonProperty("resourceManagerId")
    public String resourceManagerId;

    @JsonProperty("bqual")
    public String bqual;

    @JsonIgnore
    public String getResourceManagerId() {
      return resourceManagerId;
    }

    @JsonIgnore
    public void setResourceManagerId(String resourceManagerId) {
      this.resourceManagerId = resourceManagerId;
    }

    @JsonIgnore
    public String getBqual() {
      return bqual;
    }

    @JsonIgnore
    public void setBqual(String bqual) {
      this.bqual = bqual;
    }

    @Override
    public String toString() {
      return " resourceManagerId: " + resourceManagerId + " bqual: " + bqual;
    }
  }

  @Override
  public String toString() {
    // Prints only the list; for example, one branch rm1/b1 gives "[ resourceManagerId: rm1 bqual:
    // b1]".
    return branches.toString();
  }
}
