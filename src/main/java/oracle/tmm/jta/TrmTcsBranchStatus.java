/*
 * Outcome of one branch in a coordinator reply, read by Jackson from the branches array into
 * TrmTCSResponse.
 */
package oracle.tmm.jta;

public class TrmTcsBranchStatus {
  public String branchId;
  public String url;
  public String status;
  public String returnCode;
  
  @Override
  public String toString() {
    return  "branchId: " + branchId +
            " url: " + url +
            " status: " + status +
            " returnCode: " + returnCode;
  }

}
