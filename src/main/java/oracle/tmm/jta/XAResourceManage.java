/*
 * Enlists a database connection as a branch of a coordinator transaction and starts XA work on it.
 * enlist picks the reachable transaction URL and posts a branch payload. On a 200 or 201 answer it
 * hands the parsed reply to afterEnlist. On any failure it closes the XA connection and any open
 * entity manager before rethrowing. afterEnlist builds the branch Xid from the first returned
 * branch and records it and a new context in thread locals keyed by rmid. It then binds a new
 * TrmUserTransaction and issues xa start unless the rmid is the thread's local transaction.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.transaction.SystemException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAResourceManage {
	private static String defaultRmid = TrmConfig.DEFAULT_RMID;

	final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static TrmXid enlist(String rmid, String internalTransactionUrl, String externalTransactionUrl,
			XAConnection xaConnection, String requestId, EntityManager entityManager) throws Exception {
		// Object mapper instance
		ObjectMapper objectMapper = new ObjectMapper();

		// The internal URL is used when the cache reports its host reachable; otherwise the
		// external URL is used.
		String transactionUrl = TmsHostCache.checkTmsHostReachable(internalTransactionUrl) ? internalTransactionUrl
				: externalTransactionUrl;

		Client tmsClient = null;

		try {
			// create a client and enlist sql connection with TCS
			tmsClient = TmsClientPool.get();

			TcsEnlistRequestPayload enlistTransactionEntity = CoordinatorPayloadBuilder.buildEnlistPayload(
					TrmConfig.callbackUrl, rmid, CoordinatorPayloadBuilder.getRmInstanceName(rmid, xaConnection));

			// The gtrid is the last path segment of the chosen URL, for example
			// .../transactions/abc gives abc, and it is also sent as the txn-id header.
			String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);
			Response resp = tmsClient.target(transactionUrl).request(MediaType.APPLICATION_JSON)
					.header("oracle-tmm-txn-id", gtrid)
					.post(Entity.text(objectMapper.writeValueAsString(enlistTransactionEntity)));
			String responseAsString = resp.readEntity(String.class);
			int respStatus = resp.getStatus();
			// Both 201 and 200 count as success; the status is passed on because afterEnlist uses
			// it to choose the xa start flag.
			if ((respStatus != Status.CREATED.getStatusCode()) && respStatus != Status.OK.getStatusCode()) {
				xaConnection.close();
				if(entityManager != null && entityManager.isOpen()) {
					entityManager.close();
				}
				throw new IOException("Enlist Failed " + transactionUrl + " Error: " + responseAsString + " " + respStatus);
			}
			TcsEnlistedResponsePayload tcsEnlistedResponsePayload = objectMapper.readValue(responseAsString,
					TcsEnlistedResponsePayload.class);
			logger.debug("Enlist response: {}", tcsEnlistedResponsePayload.toString());
			return afterEnlist(rmid, gtrid, respStatus , tcsEnlistedResponsePayload, xaConnection, requestId, entityManager);
		}
		catch (Exception e) {
			logger.error("Enlist failed", e);
			xaConnection.close();
			if(entityManager != null && entityManager.isOpen()) {
				entityManager.close();
			}
			throw e;
		}

	}

	
	public static TrmXid afterEnlist(String rmid, String gtrid, int respStatus , TcsEnlistedResponsePayload enlistedResponse, XAConnection xaConnection, String requestId, EntityManager entityManager) throws XAException, SystemException, Exception {

		List<TcsEnlistedResponsePayload.Branch> branchList = enlistedResponse.branches;
		// The resource is looked up only for its type, which helps pick the xa start flag below.
		// For a connection that is not the thread's local transaction, 201 starts a new branch.
		// Failing that, PostgreSQL joins, then 200 resumes, and any other status starts anew.
		TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

		// An empty branch list is rejected here because the branch qualifier is taken from its
		// first entry.
		if (branchList.size() == 0) {
			throw new RuntimeException("The tcs enlist Response , branches parameter is having no Values");
		}

		// the branch qualifier comes from the first branch of the enlist response
		String bqual = branchList.get(0).bqual;
		TrmXid xid = new TrmXid(gtrid, 0, bqual);

		ThreadLocalEnlistedXid.set(rmid,xid);

		// The context is also put in the thread-local map under the rmid, which is where commit
		// and rollback later find it to end and close the branch.
		TrmXaContext ctx = TrmXAResourceManager.addXaContext(rmid, xid, xaConnection, requestId, entityManager);

		ThreadLocalXaContext.set(rmid, ctx);
		// Building the transaction also picks the reachable URL and stores it as the thread's
		// transaction; it is then bound again under this rmid.
		TrmUserTransaction userTransaction = new TrmUserTransaction.TrmUserTransactionBuilder(enlistedResponse.getInternal(), 
								enlistedResponse.getExternal()).build();
		ThreadLocalUserTransaction.set(rmid, userTransaction);

  // For local connections, no need for xa start call, just add that into the localConn
		if(!(ThreadLocalXaContext.isLocalTransactionPresent() && ThreadLocalXaContext.getLocalTransactionRmid().equals(rmid))){
			// get context and XAstart
			if (respStatus == Status.CREATED.getStatusCode())								    //plain response (201 response code)
			  ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
	    else if (xaResource.trmXAResourceType == TrmXAResourceType.PostgreSQL)			//postgreSQL XA joins the existing branch
				ctx.xaRes.start(xid, XAResource.TMJOIN);
			else if (respStatus == Status.OK.getStatusCode())								    //oracleXa(200 response code)
				ctx.xaRes.start(xid, XAResource.TMRESUME);
			else                                                                                //any other response code
				ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
		}

		// When an entity manager is present, its own transaction is begun too; commit and rollback
		// later finish it through the same context.
		if (ctx.entityManager != null) {
			ctx.entityManager.getTransaction().begin();
		}
		
		logger.debug("XID: {}", xid.contextString());

		return xid;
	}

	/**
	 * Returns a plain statement on the connection held in the thread's context for that name, or
	 * null when that context holds no connection.
	 */
	public static Statement createXAContextSQLStmt(String connectionName) throws SQLException {
		Connection conn = ThreadLocalXaContext.get(connectionName).connection;
		if (conn == null) {
			return null;
		}

		return conn.createStatement();
	}

}
