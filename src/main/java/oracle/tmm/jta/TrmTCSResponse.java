/*
 * Maps a coordinator reply body to the Jakarta Transactions exception matching the reported
 * outcome. getException parses the text with a shared ObjectMapper that ignores unknown fields,
 * then picks the exception class from the status field. Each exception returned carries the raw
 * reply text as its message, whether or not parsing succeeded.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.HeuristicCommitException;
import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.SystemException;

import java.util.Arrays;

public class TrmTCSResponse {
  public String txid;
  public String status;
  public TrmTcsBranchStatus [] branches;
  
  /**
   * With unknown properties ignored, replies that carry extra fields still parse into the known
   * fields.
   */
  private static ObjectMapper objectMapper = new ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  @Override
  public String toString() {
    return "txid: " + txid + " status: " + status + " branches: " + Arrays.toString(branches);
  }

  public static Exception getException(String tcsResponseString) {
    Exception exception = null;
    String msg = tcsResponseString;
    TrmTCSResponse tcsResponse;
    try {
      tcsResponse = objectMapper.readValue(tcsResponseString, TrmTCSResponse.class);
    } catch (Exception e1) {
      // Text that is not valid JSON for this shape becomes a plain SystemException.
      return new SystemException(msg);
    }

    // A reply of JSON null or with no status is reported like an unknown status.
    if (tcsResponse == null || tcsResponse.status == null) {
      return new SystemException(msg);
    }
    // TX_MIXED and TX_HAZARD both map to HeuristicMixedException; any status not listed falls to
    // SystemException.
    switch (tcsResponse.status) {
    case "TX_MIXED":
      exception = new HeuristicMixedException(msg);      
      break;
    case "TX_HAZARD":
      exception = new HeuristicMixedException(msg);      
      break;
    case "TX_COMMITTED":
      exception = new HeuristicCommitException(msg);
      break;
    case "TX_PROTOCOL_ERROR":
      exception =  new IllegalStateException(msg);
      break;
    case "TX_FAIL":
      exception =  new SystemException(msg);
      break;
    case "TX_ROLLBACK":
      exception =  new HeuristicRollbackException(msg);
      break;
    default:
      exception = new SystemException(msg);      
      break;
    }
    return exception;
  }
}
