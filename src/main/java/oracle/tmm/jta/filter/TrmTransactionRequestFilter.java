/*
 * Prepares the transaction context for each incoming request before the resource runs. It records
 * the request id and a log record, reads the internal and external transaction URLs from the Link
 * headers into thread-locals, and takes the global transaction id from the last path segment.
 * Requests without either link, and requests matched to a resource whose class name contains
 * XAResourceCallbacks, stop there; with WebLogic support the rest goes to its own utility, and LLR
 * or LRC branches enlist the non-XA resource manager.
 */
package oracle.tmm.jta.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.ThreadLocalUrl;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.jta.pojo.TcsEnlistErrorResponse;
import oracle.tmm.jta.weblogic.itm.ItmTransactionFilterUtil;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This Filter parses the transaction link headers and registers the mapping between the
 * current thread and the transaction URLs.
 * It runs in the highest priority on the server filter chain.
 */
@Priority(1)
@Provider
public class TrmTransactionRequestFilter implements ContainerRequestFilter
{

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * A provider rather than the manager itself, so an instance is looked up with get() at
     * enlistment time, only on LLR or LRC branches.
     */
    @Inject
    private jakarta.inject.Provider<TrmNonXAResourceManager> trmNonXAResourceManager;

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException
    {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        ThreadLocalUrl.setRequestId(requestContext.getHeaderString("x-request-id"));
        TrmLog logRec = TrmFilterUtils.initTrmLogWithRequestHeaders(requestContext);

        URI internalTransactionUrl = TrmFilterUtils.parseLinkHeaderRelUri(requestContext.getHeaders(), XAConstants.HEADER_XA_LINK_REL_VAL_INTERNAL);
        URI externalTransactionUrl = TrmFilterUtils.parseLinkHeaderRelUri(requestContext.getHeaders(), XAConstants.HEADER_XA_LINK_REL_VAL_EXTERNAL);

        String gtrid = null;
        if (internalTransactionUrl != null) {
            ThreadLocalUrl.setInternalURI(internalTransactionUrl.toString());
            // Everything after the last slash, so a link ending in .../transactions/abc1 gives
            // abc1; a trailing slash gives an empty id, which the external link then replaces.
            gtrid = internalTransactionUrl.toString().substring(internalTransactionUrl.toString().lastIndexOf("/") + 1);
        }
        if (externalTransactionUrl != null) {
            ThreadLocalUrl.setExternalURI(externalTransactionUrl.toString());
            if (gtrid == null || gtrid.isEmpty()) {
                gtrid = externalTransactionUrl.toString().substring(externalTransactionUrl.toString().lastIndexOf("/") + 1);
            }
        }
        // These run before the early return below, so the id is set, possibly to null, on every
        // request.
        JaxRsTransactionUtils.setTxIdToThreadLocal(gtrid);
        ThreadLocalXaContext.setGlobalTransactionId(gtrid);

        if(internalTransactionUrl == null && externalTransactionUrl == null) {
            return;
        }
        // Callback endpoints are matched by class name; for them the links are recorded above but
        // no enlistment or delegation follows.
        long isXAResourceCallbacks = requestContext.getUriInfo().getMatchedResources().stream().filter(x -> x.getClass().getName().contains("XAResourceCallbacks")).count();
        if(isXAResourceCallbacks >= 1) {
            return;
        }

        // request from wls server
        if(TrmConfig.tmmWeblogicTxnSupport) {
            ItmTransactionFilterUtil.requestFilter(requestContext, internalTransactionUrl, externalTransactionUrl, logRec);
            return;
        }

        if (TmsClientUtil.isLLRBranch() || TmsClientUtil.isLRCBranch()) {
            // These settings are written to static members of the manager class on each such
            // request, before enlisting.
            TrmNonXAResourceManager.resourceManagerId = TrmConfig.resourceManagerId;
            TrmNonXAResourceManager.setLLRBranch(TmsClientUtil.isLLRBranch());
            TrmNonXAResourceManager.setLRCBranch(TmsClientUtil.isLRCBranch());

            try {
                trmNonXAResourceManager.get().enlist(TrmNonXAResourceManager.getResourceManagerId(), internalTransactionUrl.toString(), externalTransactionUrl.toString(), ThreadLocalUrl.getRequestId());
            } catch (Exception e) {
                logger.error("NonXa database enlistment failed error: {}", e.getMessage());
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // The failure message is tried as a JSON error body whose error field becomes
                    // the new message; text that does not parse as such JSON is passed on
                    // unchanged.
                    TcsEnlistErrorResponse tcsEnlistErrorResponse = objectMapper.readValue(e.getMessage(), TcsEnlistErrorResponse.class);
                    throw new TrmEnlistmentException(tcsEnlistErrorResponse.getError());
                } catch (JsonProcessingException ex) {
                    throw new TrmEnlistmentException(e.getMessage());
                }
            }
        }
    }
}
