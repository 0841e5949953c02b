/*
 * Carries one commit record string, with a no-argument constructor and accessors for bean-style
 * population; toString prints the record in quotes.
 */
package oracle.tmm.jta;

/*
Request body carrying a commit record.
 */

public class TrmXaCommitRequest {

  String commitRecord;

  public TrmXaCommitRequest() {
  }

  public TrmXaCommitRequest(String commitRecord) {
    this.commitRecord = commitRecord;
  }

  public String getCommitRecord() {
    return commitRecord;
  }

  public void setCommitRecord(String commitRecord) {
    this.commitRecord = commitRecord;
  }

  @Override
  public String toString() {
    return "TrmXaCommitRequest{" +
        "commitRecord='" + commitRecord + '\'' +
        '}';
  }
}
