/*
 * Client contract for a transaction coordinator. begin opens a global transaction for one resource
 * manager with a timeout and extra properties, and enlist joins an existing gtrid. Both return the
 * coordinator's enlist response, while commit, rollback and getStatus act on a gtrid for an rmid.
 */
package com.oracle.microtx.xa.coordinator;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.util.Map;

public interface CoordinatorClient {
	CoordinatorEnlistResponse begin(String rmid, int timeout, Map<String, Object> insProperties) throws SystemException;

	/**
	 * Unlike the other calls, enlist reports failures as IOException instead of SystemException.
	 */
	CoordinatorEnlistResponse enlist(String gtrid, String rmid, String transactionUrl, String entryUrl) throws IOException;

	void commit(String gtrid, String rmid) throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException;

	void rollback(String gtrid, String rmid) throws IllegalStateException, SecurityException, SystemException;

	int getStatus(String gtrid, String rmid) throws SystemException;

}
