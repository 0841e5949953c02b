/*
 * Models a recovery reply as nested lists. For each resource manager id there is a status and a
 * list of transactions, each transaction being an xid string with a commitRecord string. Every
 * list level starts empty, so toString can walk the whole tree even when keys are missing.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsRecoveryResponse {
  @JsonProperty("recoveredTransactions")
  public List<RecoveredTransaction> recoveredTransactions;



  {
    recoveredTransactions = new ArrayList<RecoveredTransaction>();
  }


  public static class RecoveredTransaction {
    @JsonProperty("resourceManagerId")
    public String resourceManagerId;

    @JsonProperty("status")
    public String status;

    @JsonProperty("transactions")
    public List<TransactionStatus> transactions;

    {
      // Empty for each RecoveredTransaction, so an entry without transactions prints as [].
      transactions = new ArrayList<TransactionStatus>();
    }

    public static class TransactionStatus {

      @JsonProperty("xid")
      public String xid;

      @JsonProperty("commitRecord")
      public String commitRecord;

      @Override
      public String toString () {
        return  " xid : " + this.xid + " commitRecord: " + this.commitRecord;
      }
    }

    @Override
    public String toString() {
      return " resourceManagerId: " + resourceManagerId +  " status: " + transactions.toString();
    }
  }

   @Override public String toString() {
    return " recoveredTransactions: " + recoveredTransactions.toString();
  }
}
