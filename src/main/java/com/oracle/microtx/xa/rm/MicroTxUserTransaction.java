/*
 * Abstract base for a UserTransaction that tracks a coordinator-managed global transaction through
 * public gtrid and URL strings. An empty gtrid means no transaction is associated. Getters throw
 * IllegalStateException in that case, and the timeout can be set only while gtrid is empty.
 * Subclasses supply the start, suspend and resume steps along with the remaining UserTransaction
 * operations. Properties gathered through setProperty sit in a per-instance map for subclasses to
 * use.
 */
package com.oracle.microtx.xa.rm;

import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MicroTxUserTransaction implements UserTransaction {

    /**
     * An empty string, not null, marks "no transaction". Every check in this class uses isEmpty.
     */
    public String gtrid = "";

    public String txnUrl = "" ;

    public String txnInternalUrl = "";

    public String txnExternalUrl = "";

    /**
     * Stored without a range check, so negative values are kept as given.
     */
    protected int timeout = 0;

    protected boolean rollbackOnly = false;

    protected boolean suspended = false;

    protected static String NO_TX_CUR_THREAD = "No transaction associated with current thread";

    /**
     * Keyed by name, so setting the same name twice keeps only the last value.
     */
    protected Map<String, Object> insProperties = new HashMap<>();

    protected static final Logger logger = LoggerFactory.getLogger(MicroTxUserTransaction.class);

    public MicroTxUserTransaction() {
    }

    public abstract void startTCSGlobalTransaction() throws IllegalStateException, SystemException;

    public abstract void suspend() throws IllegalStateException;

    public abstract void resume() throws IllegalStateException;

    @Override
    public void setRollbackOnly() throws IllegalStateException {
        // Throws with no transaction associated. The warning is logged before the throw.
        if (gtrid.isEmpty()) {
            logger.warn("Transaction {} has been set to rollbackonly", gtrid);
            throw new IllegalStateException(NO_TX_CUR_THREAD);

        }
        this.rollbackOnly = true;
    }

    @Override
    public void setTransactionTimeout(int i) {
        // Once gtrid is non-empty, for example "abc", this throws and leaves the timeout
        // unchanged.
        if (!gtrid.isEmpty())
            throw new IllegalStateException("TransactionTimeout has to be set before beginning the transaction.");
        this.timeout = i;
    }

    public String getTxnInternalUrl() throws IllegalStateException {
        // The guard tests txnUrl, so this returns txnInternalUrl (possibly empty) whenever txnUrl
        // is set.
        if (txnUrl.isEmpty())
            throw new IllegalStateException(NO_TX_CUR_THREAD);

        return this.txnInternalUrl;
    }

    public String getTxnExternalUrl() throws IllegalStateException {
        if (txnExternalUrl.isEmpty())
            throw new IllegalStateException(NO_TX_CUR_THREAD);

        return this.txnExternalUrl;
    }

    public String getTxnUrl() throws IllegalStateException {
        if (txnUrl.isEmpty())
            throw new IllegalStateException(NO_TX_CUR_THREAD);

        return txnUrl;
    }

    public void setProperty(String name, Object value) {
        insProperties.put(name, value);
    }

    public String getTransactionID() throws IllegalStateException {
        if (this.gtrid.isEmpty())
            throw new IllegalStateException(NO_TX_CUR_THREAD);

        return gtrid;
    }
}
