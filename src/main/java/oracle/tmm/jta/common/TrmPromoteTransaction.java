/*
 * Turns a thread's local work into a MicroTx global transaction. promoteUserTransaction moves the
 * local user transaction into the global slot by starting the coordinator transaction, and puts
 * the local state back if that fails. promoteLocalTransaction is called by the connection and
 * EntityManager factories while a local delayed-commit transaction exists. It registers a promoted
 * transaction for that one rmid with the coordinator, stores the returned URLs and id on the user
 * transaction and thread locals, enlists the rmid, starts an XA branch and clears the local
 * context. removeLocalContext and removeLocalConnection reset the thread flags, and the latter
 * also closes the local connections.
 */
package oracle.tmm.jta.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.transaction.SystemException;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import javax.sql.XAConnection;

import oracle.jdbc.xa.OracleXAResource;
import oracle.tmm.common.BadRequestException;
import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.common.TooManyRequestsException;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.EnlistInfo;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.XAResourceManage;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TmmDBUtils;
import oracle.tmm.util.TrmFilterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmPromoteTransaction {

    final static Logger logger
            = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Moves the local user transaction into the global slot. When the global transaction cannot be
     * started, the transaction stays local on the thread and the caller gets the failure.
     */
    public static void promoteUserTransaction() throws TrmEnlistmentException {
        // The local slot and flags are cleared before the global start. The catch block sets them
        // back to local and promotable, so after a failure the transaction can still run locally.
        TrmUserTransaction userTransaction = ThreadLocalUserTransaction.getlocal();
        ThreadLocalUserTransaction.removelocal();
        ThreadLocalUserTransaction.setIsPromotable(false);
        logger.info("Promote local user transaction to global transaction");
        try {
            ThreadLocalXaContext.setIsLocalTransactionAvailable(false);
            userTransaction.startTCSGlobalTransaction();
            ThreadLocalUserTransaction.set(userTransaction);
            removeLocalContext();


        } catch (Exception e) {
            logger.error("Error starting the global transaction");
            logger.trace("Failed to start global transaction", e);
            // A thread whose flags outlived its transaction has none to promote or keep.
            if (userTransaction != null) {
                ThreadLocalUserTransaction.setLocal(userTransaction);
                ThreadLocalUserTransaction.setIsPromotable(true);
                ThreadLocalXaContext.setIsLocalTransactionAvailable(true);
                throw new TrmEnlistmentException("Error starting the global transaction: " + e.getMessage());
            }
        }
    }

    public static void promoteLocalTransaction(String rmid) throws TrmPromoteException {
        logger.debug("Starting the global enlistment");
        String responseAsString = "";
        Client tmsClient = null;
        int respStatus = 0;
        TrmUserTransaction userTransaction;
        XAConnection localXaConnection = null;
        EntityManager entityManager = null;
        String requestId = ThreadLocalUrl.getRequestId();
        TcsEnlistedResponsePayload xaTransactionResponse = new TcsEnlistedResponsePayload();
        // The local user transaction is read before any flag changes; its timeout and URL fields
        // are filled in below, and it is finally stored as the global user transaction.
        userTransaction = ThreadLocalUserTransaction.getlocal();


        logger.info("Promote Local Transaction To Global transaction for rmid {} ", ThreadLocalXaContext.getLocalTransactionRmid());
        try {
            // Both flags are switched off at the start and are not restored if promotion fails.
            ThreadLocalXaContext.setIsLocalTransactionAvailable(false);
            ThreadLocalUserTransaction.setIsPromotable(false);
            TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

            // Both branches take the XA connection of the local context, which is the connection
            // the factories opened for the uncommitted local work.
            if (trmXAResource.getEntityManagerFactory() != null) {
                TrmXaContext localCtx = ThreadLocalXaContext.getLocalTransactionContext();
                localXaConnection = localCtx.xaCon;
            } else {
                localXaConnection = ThreadLocalXaContext.getLocalTransactionContext().xaCon;
            }

            ObjectMapper jsonobjectMapper = new ObjectMapper();
            logger.info("XA Start");
            try {
                // A timeout of 0 is replaced by TrmConfig.transactionTimeout before it is sent.
                if (userTransaction.timeout == 0) {
                    userTransaction.timeout = TrmConfig.transactionTimeout;
                }
                tmsClient = TmsClientPool.get();


                // use TCS API to start the transaction
                String newGtrid = UUID.randomUUID().toString();

                // The request carries a locally generated UUID as gtrid and header, a single
                // resource manager entry for rmid, the callback URL and the user transaction's
                // properties. The id used afterwards is the one the coordinator returns.
                EnlistInfo enlistTransactionEntity = new EnlistInfo();
                enlistTransactionEntity.setTimeout(userTransaction.timeout);
                enlistTransactionEntity.setGtrid(newGtrid);
                enlistTransactionEntity.setInsProperties(userTransaction.insProperties);
                enlistTransactionEntity.setCallbackUrl(TrmConfig.callbackUrl);

                ArrayList<TcsEnlistRequestPayload.ResourceManager> resourceManagers = new ArrayList<>();

                TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
                participantsEntity.setResourceManagerId(rmid);

                // The support flags are exclusive and follow a priority order of LRC, then LLR,
                // then plain XA. For example, a resource with both LRCSupport and LLRSupport is
                // registered as LRC only.
                if (trmXAResource.LRCSupport)
                    participantsEntity.setLrcSupport(true);
                else if (trmXAResource.LLRSupport)
                    participantsEntity.setLlrSupport(true);
                else
                    participantsEntity.setXaSupport(true);
                // If RAC connection set RAC/instance name
                if (trmXAResource.isRAC()) {
                    // For RAC the entry also names the database instance, read from a connection
                    // obtained from the local XA connection.
                    String instanceName = TmmDBUtils.getInstanceName(localXaConnection.getConnection());
                    logger.debug("Enlist : Identified connection instance name : {}", instanceName);
                    participantsEntity.setInstanceName(instanceName);
                }
                resourceManagers.add(participantsEntity);

                enlistTransactionEntity.setResourceManagers(resourceManagers);

                // The request is a POST to tmsEndpoint + "/xa-transaction" with txType=promoted,
                // and the JSON is sent as a text entity. Only 201 Created counts as success.
                Response resp = tmsClient.target(TrmConfig.tmsEndpoint + "/xa-transaction").
                        queryParam("txType", "promoted").
                        request(MediaType.APPLICATION_JSON).
                        header("oracle-tmm-txn-id", newGtrid).
                        post(Entity.text(jsonobjectMapper.writeValueAsString(enlistTransactionEntity)));

                respStatus = resp.getStatus();

                // Every non-201 status closes the local XA connection and throws; 429 and 400 get
                // their own exception types. All of these are caught below, rewrapped as
                // SystemException and reported as one generic TrmPromoteException, so the response
                // text survives only in the logs.
                if (respStatus != Response.Status.CREATED.getStatusCode()) {
                    localXaConnection.close();
                    String respString = resp.readEntity(String.class);
                    logger.debug("begin response from TCS: {} --- {}", respString, respStatus);
                    if (respStatus == Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                        throw new TooManyRequestsException(respString);
                    } else if (respStatus == Response.Status.BAD_REQUEST.getStatusCode()) {
                        throw new BadRequestException(respString);
                    } else {
                        throw new TrmPromoteException(respString + " " + respStatus);
                    }

                }
                responseAsString = resp.readEntity(String.class);
                xaTransactionResponse = jsonobjectMapper.readValue(responseAsString, TcsEnlistedResponsePayload.class);
                logger.info("begin response from TCS: {} --- {}", xaTransactionResponse, respStatus);

                userTransaction.txnInternalUrl = xaTransactionResponse.internal;
                userTransaction.txnExternalUrl = xaTransactionResponse.external;
                ThreadLocalUrl.setInternalURI(userTransaction.txnInternalUrl);
                ThreadLocalUrl.setExternalURI(userTransaction.txnExternalUrl);

                // The internal URL is used when TmsHostCache reports that host reachable,
                // otherwise the external one.
                userTransaction.txnUrl = (TmsHostCache.checkTmsHostReachable(userTransaction.txnInternalUrl))
                        ? userTransaction.txnInternalUrl
                        : userTransaction.txnExternalUrl;

                // The transaction id is the last path segment of the internal URL; for example, a
                // URL ending in /txn/abc yields abc. It replaces the UUID sent in the request.
                String[] pathSegments = userTransaction.txnInternalUrl.split("/");
                userTransaction.gtrid = pathSegments[pathSegments.length - 1];

                ThreadLocalXaContext.setGlobalTransactionId(userTransaction.gtrid);
                JaxRsTransactionUtils.setTxIdToThreadLocal(userTransaction.gtrid);

                logger.info("begin {}", xaTransactionResponse.toString());

                // The user transaction enters the global slot only after the coordinator has
                // accepted, and the response headers supply the transaction token.
                ThreadLocalUserTransaction.set(userTransaction);

                TrmFilterUtils.setTransactionTokenHeader(resp.getHeaders());
            } catch (ProcessingException e) {
                // A ConnectException cause produces a message naming the coordinator endpoint,
                // while other failures keep their own message. Both end as TrmPromoteException in
                // the outer catch.
                if (e.getCause() instanceof ConnectException) {
                    throw new SystemException("Not able to reach the MicroTx Coordinator instance with the provided url " + TrmConfig.tmsEndpoint);
                }
                throw new SystemException(e.getMessage());
            } catch (Exception e) {
                throw new SystemException(e.getMessage());
            }

            // Enlist transaction with backing database ie "rmid"
            logger.info("Enlist response: {}", xaTransactionResponse);
            // afterEnlist ties rmid to the coordinator's id using the local XA connection, and the
            // returned xid is stored for this rmid on the thread.
            TrmXid xid = XAResourceManage.afterEnlist(rmid, userTransaction.gtrid, respStatus,
                    xaTransactionResponse, localXaConnection, requestId, entityManager);
            ThreadLocalEnlistedXid.set(rmid, xid);
            logger.debug("rmid {} : enlisted ", rmid);

            TrmXaContext ctx = ThreadLocalXaContext.get(rmid);

            // start the XA branch of the promoted transaction on the enlisted resource
            OracleXAResource xaResource = (OracleXAResource) ctx.xaRes;
            xaResource.start(xid, 8);
            // remove local context
            removeLocalContext();
        } catch (Exception e) {
            logger.error("Error Starting The Global Transaction with TCS");
            logger.trace("Error Starting The Global Transaction with TCS", e);
            throw new TrmPromoteException("Error Starting The Global Transaction with TCS");
        } finally {
            // The local XA connection is closed whether or not promotion succeeded. A failure to
            // close replaces any exception already being thrown.
            try {
                if (localXaConnection != null) {
                    localXaConnection.close();
                }
            } catch (SQLException e) {
                throw new TrmPromoteException("Unable to promote transaction , Error :" + e.getMessage());
            }
        }

    }

    /**
     * Clears both flags and drops the local transaction from the thread without closing any
     * connection; it runs after a successful promotion.
     */
    private static void removeLocalContext() {
        ThreadLocalUserTransaction.setIsPromotable(false);
        ThreadLocalXaContext.setIsLocalTransactionAvailable(false);
        ThreadLocalXaContext.removeLocalTransaction();
    }


    /**
     * Closes the local connection before its XA connection, then clears the local state. If the
     * first close fails the second is skipped, the error is only logged, and the state is cleared
     * regardless.
     */
    public static void removeLocalConnection() {
        try {
            TrmXaContext ctx = ThreadLocalXaContext.getLocalTransactionContext();
            if (ctx != null) {
                ctx.connection.close();
                ctx.xaCon.close();
            }
        } catch (SQLException e) {
            logger.error("Unable to close the local connection {}", e.getMessage());
        }
        removeLocalContext();
    }
}
