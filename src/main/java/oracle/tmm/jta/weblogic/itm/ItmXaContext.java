/*
 * Holds the state of one XA branch for a request: its XID, request id, XA resource and internal
 * and external transaction URLs. The constructor picks the active transaction URL once: the
 * internal URL when TmsHostCache reports it reachable, otherwise the external one. Each getter
 * refuses with IllegalStateException when the field it checks is empty.
 */
package oracle.tmm.jta.weblogic.itm;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.common.TrmXid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItmXaContext {
  public XAResource   xaRes = null;
  public TrmXid trmXid = null;
  public String requestId;
  private String txnUrl = "";
  private String txnInternalUrl = "";
  private String txnExternalUrl = "";
  private static String NO_TX_CUR_THREAD =  "No transaction associated with current thread";
  
  static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
 
  public ItmXaContext(TrmXid trmXid, String requestId, String txnInternalUrl, String txnExternalUrl, XAResource xaRes) throws SQLException {
    this.trmXid        = trmXid;
    this.requestId        = requestId;
    this.txnInternalUrl = txnInternalUrl;
    this.txnExternalUrl = txnExternalUrl;
    // When the reachability check on the internal URL returns false, the external URL is chosen.
    // If the chosen URL is empty, getTxnUrl and getTxnInternalUrl both throw.
    this.txnUrl = (TmsHostCache.checkTmsHostReachable(this.txnInternalUrl)) ? this.txnInternalUrl : this.txnExternalUrl;
    this.xaRes         = xaRes;
  }

  /**
   * close only drops the reference to the XA resource and does nothing else to the resource.
   */
  public void close()  {
    try {
      xaRes = null;
    } catch (Exception e) {
    	logger.error("JMS XA CTX close exception: {}", e.getMessage());
    }
  }
  protected void finalize () throws Throwable {
    close();
  }
  
  public String getTxnInternalUrl() throws IllegalStateException{
  	if(txnUrl.isEmpty()) {
  		throw new IllegalStateException(NO_TX_CUR_THREAD);
  	}
		return txnInternalUrl;
	}

	public String getTxnExternalUrl()throws IllegalStateException {
		if(txnExternalUrl.isEmpty()) {
  		throw new IllegalStateException(NO_TX_CUR_THREAD);
  	}
		return txnExternalUrl;
	}
	
	public String getTxnUrl() throws IllegalStateException {
		if(txnUrl.isEmpty()) {
  		throw new IllegalStateException(NO_TX_CUR_THREAD);
  	}
		return txnUrl;
	}
	
	public String getTransactionID() throws IllegalStateException{
		if(null == trmXid) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		// The global transaction id bytes are decoded with the platform default charset. The
		// resulting string is the value clientReqFilter sends as the transaction id header.
		return new String(trmXid.getGlobalTransactionId());
		
	}
}
