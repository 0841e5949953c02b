/*
 * Names the branches to roll back, each by resource manager id and bqual, serialised as one JSON
 * branches array.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsRollBackRequestPayload {

  @JsonProperty("branches")
  public List<Branch> branches;

  {
    // Starts as an empty list so branches can be appended right after construction.
    branches = new ArrayList<>();
  }

  public static class Branch {

    @JsonProperty("resourceManagerId")
    public String resourceManagerId;

    @JsonProperty("bqual")
    public String bqual;

    /**
     * No-argument constructor that Jackson uses when creating a Branch from JSON.
     */
    public Branch() {
    }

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
      return " resourceManagerId: " + resourceManagerId
          + " bqual: " + bqual;
    }
  }

  @Override
  public String toString() {
    // Prints only the list; for example, one branch gives "[ resourceManagerId: rm1 bqual: b1]".
    return this.branches.toString();
  }
}
