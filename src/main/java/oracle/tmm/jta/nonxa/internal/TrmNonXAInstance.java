/*
 * The contract for a non-XA branch. init enlists it under an xid, then commit or rollback finishes
 * it. isFinalRetry marks the last attempt. recover returns stored commit records as strings, and
 * remove releases whatever init registered.
 */
package oracle.tmm.jta.nonxa.internal;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;

public interface TrmNonXAInstance {

	void init(TrmXid xid, String requestId) throws NonXAException;

	void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException;

	void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException;

	String[] recover(TrmXid xid) throws NonXAException;

	void remove(TrmXid xid) throws NonXAException;
}
