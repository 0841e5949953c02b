/*
 * Carries the branches to commit as a JSON body. Each Branch pairs a resource manager id with a
 * bqual and a commitRecord string. Jackson reads and writes them under the keys named in each
 * field's @JsonProperty.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsCommitRequestPayload {

  @JsonProperty
  public List<Branch> branches;

  public TcsCommitRequestPayload() {
    // Starts empty so branches can be appended with add() straight after construction, without a
    // null check.
    this.branches = new ArrayList<Branch>();
  }

  public static class Branch {

    @JsonProperty("resourceManagerId")
    public String resourceManagerId;

    @JsonProperty("bqual")
    public String bqual;

    @JsonProperty("commitRecord")
    public String commitRecord;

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

    @JsonIgnore
    public String getCommitRecord() {
      return commitRecord;
    }

    @JsonIgnore
    public void setCommitRecord(String commitRecord) {
      this.commitRecord = commitRecord;
    }
  }
}
