/*
 * Enlists this WebLogic server as an XA participant in a remote transaction, then starts a
 * matching XA branch locally. enlist posts one XA-only resource manager entry and the
 * managed-server callback URL to the transaction URL, and accepts only a 200 or 201 reply. It
 * hands the parsed reply to afterEnlist, which builds a TrmXid and gets the XAResource of
 * WebLogic's interposed transaction manager. afterEnlist then records an ItmXaContext, binds it to
 * the current thread through ThreadLocalItmXaContext and starts the branch.
 */
package oracle.tmm.jta.weblogic.itm;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.SystemException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItmXaResourceManager {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Sent with the enlist request, with the value "itm", to name the WebLogic transaction support
     * mode this participant uses.
     */
    public static final String HEADER_ORACLE_TMM_WLS_TXN_SUPPORT = "oracle-tmm-wls-txn-support";
    public static final String WLS_TXN_SUPPORT_TYPE_ITM = "itm";

    public static TrmXid enlist(String primaryTransactionUrl, String secondaryTransactionUrl, String requestId) throws Exception {
        // Falls back to the secondary URL only when TmsHostCache reports the primary host
        // unreachable; the secondary is used without its own reachability check.
        String transactionUrl = (TmsHostCache.checkTmsHostReachable(primaryTransactionUrl)) ? primaryTransactionUrl : secondaryTransactionUrl;
        Client tmsClient = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            tmsClient = TmsClientPool.get();

            TcsEnlistRequestPayload requestPayload = new TcsEnlistRequestPayload();
            requestPayload.setCallbackUrl(WeblogicItmXaResource.getManagedServerCallBackUrl(TrmConfig.callbackUrl));
            TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
            // Only XA support is advertised; LLR and LRC are both declared unsupported.
            participantsEntity.setLlrSupport(false);
            participantsEntity.setLrcSupport(false);
            participantsEntity.setXaSupport(true);
            participantsEntity.setResourceManagerId(TrmConfig.resourceManagerId);
            requestPayload.resourceManagers = new ArrayList<>();
            requestPayload.resourceManagers.add(participantsEntity);

            // The transaction id is the last path segment, so ".../transactions/abc123" gives
            // "abc123"; a URL with no slash yields the whole string, since lastIndexOf returns -1.
            String txId = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);
            Response resp = tmsClient.target(transactionUrl).request("application/json")
                    .header("oracle-tmm-txn-id", txId)
                    .header(HEADER_ORACLE_TMM_WLS_TXN_SUPPORT, WLS_TXN_SUPPORT_TYPE_ITM)
                    .post(Entity.text(objectMapper.writeValueAsString(requestPayload)));
            int respStatus = resp.getStatus();
            String responseAsString = resp.readEntity(String.class);
            // The body is parsed before the status is checked, so an error body that is not valid
            // JSON surfaces as a Jackson exception rather than the IOException below.
            TcsEnlistedResponsePayload enlistedResponse = objectMapper.readValue(responseAsString, TcsEnlistedResponsePayload.class);
            logger.debug("Enlist response: {}", enlistedResponse);
            // Both 200 and 201 count as success; the status is passed on because afterEnlist uses
            // it to choose the XA start flag.
            if (!(respStatus == Response.Status.CREATED.getStatusCode() || respStatus == Response.Status.OK.getStatusCode())) {
                throw new IOException("Enlist Failed " + transactionUrl + " Error: " + enlistedResponse.toString() + " " + respStatus);
            }
            return afterEnlist(txId, respStatus, enlistedResponse, requestId);
        } catch (Exception e) {
            // Logged only at trace level and rethrown unchanged, so callers see the original
            // exception type.
            logger.trace("Enlist failed", e);
            throw e;
        }
    }

    public static TrmXid afterEnlist(String gtrid, int respStatus, TcsEnlistedResponsePayload enlistedResponse, String requestId)
            throws XAException, SystemException {
        // Only the first branch of the reply is used; an empty branch list throws
        // IndexOutOfBoundsException.
        TcsEnlistedResponsePayload.Branch branch = enlistedResponse.branches.get(0);
        // The gtrid is the id taken from the transaction URL, the format id is 0 and the branch
        // qualifier comes from the coordinator.
        TrmXid xid = new TrmXid(gtrid, 0, branch.getBqual());
        XAResource xaResource = null;
        // When WebLogic transaction support is switched off, no XAResource is created and a
        // SystemException is thrown instead.
        if (TrmConfig.tmmWeblogicTxnSupport) {
            WeblogicItmXaResource weblogicItmXaResource = new WeblogicItmXaResource();
            xaResource = weblogicItmXaResource.getXaResource(xid);
            ItmXaContext ctx = ItmXaResource.addXaContext(xid, requestId, enlistedResponse.getInternal(), enlistedResponse.getExternal(), xaResource);
            // The context is bound to the thread before start runs, so it stays bound even if
            // start throws.
            ThreadLocalItmXaContext.set(ctx);

            // Status 201 starts the branch with TMNOFLAGS; status 200 joins the branch that an
            // earlier request's response filter ended with TMSUCCESS.
            if (respStatus == Response.Status.CREATED.getStatusCode()) {
                ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
            } else {
                ctx.xaRes.start(xid, XAResource.TMJOIN);
            }
            logger.info("XID: {}", xid.contextString());
        } else {
            throw new SystemException("XaResource is null");
        }
        return xid;
    }
}
