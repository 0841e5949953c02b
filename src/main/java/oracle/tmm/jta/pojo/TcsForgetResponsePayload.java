/*
 * Holds the reply to a forget request: an overall status and a per-bqual status for each branch,
 * mapped from the JSON keys status and branchStatus.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsForgetResponsePayload {
  @JsonProperty("status")
  public String status;

  /**
   * Pre-filled with an empty list so toString works when the reply omits branchStatus.
   */
  @JsonProperty("branchStatus")
  public List<BranchStatus> branchStatus = new ArrayList<>();

  public static class BranchStatus {

    @JsonProperty("bqual")
    String bqual;

    @JsonProperty("status")
    String status;

    @JsonIgnore
    public String getBqual() {
      return bqual;
    }

    @JsonIgnore
    public void setBqual(String bqual) {
      this.bqual = bqual;
    }

    @JsonIgnore
    public String getStatus() {
      return status;
    }

    @JsonIgnore
    public void setStatus(String status) {
      this.status = status;
    }

    @Override
    public String toString() {
      return " bqual: " + bqual + " status: " + status;
    }
  }

  @Override
  public String toString() {
    // For example, status OK with one branch b1 in status OK prints " status: OK Branches: [
    // bqual: b1 status: OK]".
    return " status: " + status + " Branches: " + branchStatus.toString();
  }
}
