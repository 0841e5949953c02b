/*
 * Cleans up transaction state on the thread after each resource call. It first closes the
 * request's XA connections, then, for callback resources or 404 and 405 responses, only clears
 * thread-locals and returns. With WebLogic support the WebLogic utility handles the response;
 * otherwise it closes any local transaction context and, for each enlisted resource manager id,
 * ends the XA branch and closes its context. A failure to end a branch turns the response into a
 * 500 whose body carries the error, and the thread-locals are cleared whatever happens.
 */
package oracle.tmm.jta.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.MDCThreadLocal;
import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.jta.weblogic.itm.ItmTransactionFilterUtil;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class TrmTransactionResponseFilter implements ContainerResponseFilter
{

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /*Response status codes for which the XA branches are not ended*/
    private static int[] SKIP_FOR_HTTP_ERROR_CODES = { HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD };

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext respContext)
    {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);

        // Connections are closed on every response, before any early return, but for a PostgreSQL
        // branch's: it stays open until the branch completes (TrmXAResourceManager.addXaContext).
        if(!ThreadLocalXAConnection.isEmpty()) {
            HashMap<String, XAConnection> connections = ThreadLocalXAConnection.getXaConnections();
            connections.forEach((dsName, connection) -> {
                try {
                    TrmXAResource resource = TrmXAResourceManager.getXaTrmResource(dsName);
                    // A data source with no registered resource counts as non-PostgreSQL, so its
                    // connection is closed.
                    if(connection != null && (resource == null || resource.trmXAResourceType != TrmXAResourceType.PostgreSQL)) {
                        connection.close();
                    }
                } catch (SQLException ex) {
                    // A close failure is only logged, so the remaining connections are still
                    // closed.
                    logger.error("error while closing connection. {}", ex.getMessage());
                }
            });
        }

        long isXAResourceCallbacks = requestContext.getUriInfo().getMatchedResources().stream().filter(x -> x.getClass().getName().contains("XAResourceCallbacks")).count();
        // The status is compared against the skip list, e.g. a 405 from an unsupported method ends
        // here without touching any branch.
        if(isXAResourceCallbacks >= 1 || IntStream.of(SKIP_FOR_HTTP_ERROR_CODES).anyMatch(x -> x == respContext.getStatusInfo().getStatusCode())){
            logger.info("TrmTransactionResponseFilter Response Status : {}", respContext.getStatus());
            TmsClientUtil.cleanThreadlocal();
            MDCThreadLocal.remove();
            return;
        }

        // This record collects the message and status for the error logs below and is handed to
        // the WebLogic utility.
        TrmLog logRec = TrmFilterUtils.initTrmLogWithResponseHeaders(requestContext, respContext);
        logger.trace("{}",TmsClientUtil.getSanitizedHeaders(respContext.getHeaders()));

        // response from wls server
        if(TrmConfig.tmmWeblogicTxnSupport) {
            ItmTransactionFilterUtil.responseFilter(requestContext, respContext, logRec);
            MDCThreadLocal.remove();
            return;
        }

        //close the JDBC local transaction context
        if(ThreadLocalXaContext.getLocalTransactionContext() != null){
            // The local transaction context is closed before any XA branch is ended.
            ThreadLocalXaContext.getLocalTransactionContext().close();
        }

        try {
            // Each resource manager id enlisted on this thread is handled on its own; the xid
            // comes from the enlisted map, falling back to the thread's XA context for that id.
            for (String rmid : ThreadLocalEnlistedXid.getAllkeys()) {
                TrmXid xid = ThreadLocalEnlistedXid.get(rmid);
                TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

                if (xid == null && ThreadLocalXaContext.get(rmid) != null) {
                    xid = ThreadLocalXaContext.get(rmid).trmXid;
                }

                // Branch did not get enlisted with TCS. Hence no need for end
                if (xid == null) {
                    // Skipping here leaves the context untouched, since the inner finally below is
                    // not reached.
                    continue;
                }

                try {
                    logger.debug("cleanup in response filter: {} with rmid: {}", xid.contextString(), rmid);

                    // Only done for PG Drivers
                    if (trmXAResource != null && trmXAResource.trmXAResourceType == TrmXAResourceType.PostgreSQL) {
                        // PostgreSQL branches are ended with TMSUCCESS, and the finally block
                        // below leaves their context open. An initiator's commit or rollback has
                        // ended its branches and dropped their contexts already.
                        if (ThreadLocalXaContext.get(rmid) != null) {
                            ThreadLocalXaContext.get(rmid).xaRes.end(xid, XAResource.TMSUCCESS);
                        }
                    }
                    else if(!TmsClientUtil.isLLRBranch() && !TmsClientUtil.isLRCBranch() && !(Objects.nonNull(TrmNonXAResourceManager.resourceManagerId) && TrmNonXAResourceManager.resourceManagerId.equals(rmid))) {
                        //RM is associated with TH before end call.
                        if(ThreadLocalXaContext.get(rmid) != null) {
                            // Suspended rather than ended with success; this path is skipped for
                            // LLR or LRC branches and for the id held by the non-XA resource
                            // manager, which are not ended here.
                            ThreadLocalXaContext.get(rmid).xaRes.end(xid, XAResource.TMSUSPEND);
                        }
                    }
                } catch (XAException e) {
                    // The XA error is reported in the response and the log, e.g. errorCode -7 is
                    // named XAER_RMFAIL in the log text; the loop then goes on to the next id.
                    respContext.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    respContext.setEntity(e.getMessage()+" "+e.errorCode);
                    logRec.setMessage("TrmTransactionResponseFilter XAException Error Code : " + e.errorCode + " Error " + XAConstants.XAErrorCode.getErrorMessage(e.errorCode) + " " + ExceptionUtils.getExceptionMetadata(e));
                    logRec.setStatusCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    logger.error(logRec.toString());
                } catch (Exception e) {
                    // Any other failure also yields a 500, with only the exception message as
                    // body.
                    respContext.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    respContext.setEntity(e.getMessage());
                    logRec.setMessage("TrmTransactionResponseFilter Exception: " + ExceptionUtils.getExceptionMetadata(e));
                    logRec.setStatusCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    logger.error(logRec.toString());
                }finally {
                    TrmXaContext ctx=ThreadLocalXaContext.get(rmid);
                    // Runs even when ending failed, so non-PostgreSQL contexts and those with no
                    // registered resource are closed while PostgreSQL ones stay open.
                    if(ctx!=null && (trmXAResource ==null ||(trmXAResource !=null && trmXAResource.trmXAResourceType != TrmXAResourceType.PostgreSQL))) {
                        ctx.close();
                        logger.info("XA CTX close for XID {}", xid);
                    }
                }
            }
        } finally
        {
            // Runs even if the loop itself throws, so the next request on this thread does not see
            // this request's connections, ids or log context.
            logger.info("TrmTransactionResponseFilter Response Status : {}", respContext.getStatus());

            ThreadLocalXAConnection.remove();
            TmsClientUtil.cleanThreadlocal();
            MDCThreadLocal.remove();
        }
    }
}
