/*
 * Contract for the per-transaction state a participant keeps. That state covers user transactions
 * (default, local and keyed by rmid), XA connections and XA contexts per rmid, enlisted Xids,
 * coordinator URIs, the request id and headers, the global and local transaction ids, and a non-XA
 * context. Most items have a default accessor and an rmid-keyed accessor, and the set of known
 * rmids can be listed. The string constants name entries for implementers, but nothing in the
 * interface itself refers to them. Removal methods and clear let a caller discard state once a
 * request or transaction ends.
 */
package com.oracle.microtx.store;

import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;

public interface MicroTxXaTxnStore {

    static final String INTERNAL_URI_KEY = "internal_uri";

    static final String EXTERNAL_URI_KEY = "external_uri";

    static final String REQUEST_ID_KEY = "request_id";

    static final String INITIATOR_AS_PARTICIPANT_KEY = "is_initiator_as_participant";

    static final String LOCAL_TRANSACTION_KEY = "local_transaction";

    static final String GTRID_KEY = "gtrid";

    void setUserTransaction(MicroTxUserTransaction utx);

    void setLocalUserTransaction(MicroTxUserTransaction utx);

    MicroTxUserTransaction getUserTransaction();

    MicroTxUserTransaction getLocalUserTransaction();

    void setUserTransaction(String rmid, MicroTxUserTransaction utx);

    MicroTxUserTransaction getUserTransaction(String rmid);

    void removeUserTransaction();

    void removeLocalUserTransaction();

    void setXaConnection(XAConnection xaConn);

    XAConnection getXaConnection();

    void setXaConnection(String rmid, XAConnection xaConn);

    XAConnection getXaConnection(String rmid);

    boolean isXaConnectionEmpty();

    /**
     * The return type is the concrete HashMap rather than Map.
     */
    HashMap<String, XAConnection> getXaConnections();

    void setInternalURI(String internalURI);

    void setExternalURI(String externalURI);

    String getInternalURI();

    String getExternalURI();

    String getRequestId();

    void setRequestId(String reqId);

    boolean isInitiatorAsParticipant();

    /**
     * Takes no argument, so through this interface the flag can only be turned on.
     */
    void setIsInitiatorAsParticipant();

    String getGlobalTransactionId();

    void setGlobalTransactionId(String gtrid);

    /**
     * The boxed Boolean allows null, which the interface gives no meaning.
     */
    Boolean isPromotable();

    void setIsPromotable(Boolean promotableFlag);

    void setTrmXaContext(TrmXaContext trmXaContext);

    /* return the default TrmXaContext if present */
    TrmXaContext getTrmXaContext();

    Set<String> getAllRmids();

    void setTrmXaContext(String rmid, TrmXaContext trmXaContext);

    TrmXaContext getTrmXaContext(String rmid);

    void setLocalTransactionRmid(String rmid);

    String getLocalTransactionRmid();

    boolean isLocalTransactionPresent();

    /**
     * Boxed like isPromotable, so a null value is possible.
     */
    void setIsLocalTransactionAvailable(Boolean isLocalTxnAvailable);

    Boolean getIsLocalTransactionAvailable();

    TrmXaContext getLocalTransactionContext();

    void setLocalTransactionContext(TrmXaContext localXaCx);

    boolean containsThreadLocalContext(String rmid);

    void removeTrmXaContext();

    void setEnlistedXid(TrmXid xid);

    TrmXid getEnlistedXid();

    TrmXid getEnlistedXid(String rmid);

    void setEnlistedXid(String rmid, TrmXid xid);

    Set<String> getAllEnlistedRmids();

    void setRequestHeaders(Map<String, List<String>> requestHeaders);

    Map<String, List<String>> getRequestHeaders();

    void setNonXaContext(TrmNonXAContext trmNonXaContext);

    TrmNonXAContext getNonXaContext();

    String getDefaultRmid();

    void setTransactionId(String transactionId);

    String getTransactionId();

    void removeTransactionId();

    void clear();
}
