/*
 * Two-step enlistment contract. enlist picks a TrmXid for an rmid, and afterEnlist completes the
 * branch from the coordinator's enlist response using an XA connection or EntityManager plus the
 * entry URL.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;

import jakarta.persistence.EntityManager;
import jakarta.transaction.SystemException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;

import oracle.tmm.jta.common.TrmXid;

public interface ResourceManagerClient {
	TrmXid enlist(String rmid);
	TrmXid afterEnlist(String gtrid, String rmid, CoordinatorEnlistResponse coordinatorEnlistResponse,
			XAConnection xaConnection, String entryUrl, EntityManager entityManager)
			throws XAException, SystemException, Exception;
}
