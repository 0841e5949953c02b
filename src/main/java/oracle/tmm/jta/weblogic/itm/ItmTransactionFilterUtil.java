/*
 * Static helpers that tie a JAX-RS request to an XA transaction branch. On the server side,
 * requestFilter enlists a branch and stores its XID as the request property "XID". responseFilter
 * then ends that branch with TMSUCCESS and clears the thread-local XA and MDC state. On the client
 * side, clientReqFilter suspends the branch and adds the transaction URLs and id as headers on
 * outgoing calls, and clientRespFilter resumes the branch when the response arrives.
 * responseFilter and both client filters read the context held in ThreadLocalItmXaContext.
 */
package oracle.tmm.jta.weblogic.itm;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.MDCThreadLocal;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItmTransactionFilterUtil {
 static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Creates XID and Enlists
	 * @param requestContext
	 * @param intTxnUrl
	 * @param extTxnUrl
	 * @param logRec
	 */
	public static void requestFilter(ContainerRequestContext requestContext, URI intTxnUrl, URI extTxnUrl, TrmLog logRec) {
		JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
		try {
		 String requestId = requestContext.getHeaderString("x-request-id");
	   // The "x-request-id" value is null when the header is absent. A null URI makes toString
	   // throw, and that exception lands in the generic catch below, which aborts with 500.
	   TrmXid xid =	ItmXaResourceManager.enlist(intTxnUrl.toString(), extTxnUrl.toString(), requestId);
		// responseFilter reads this property back to find the branch to end.
		requestContext.setProperty("XID", xid);
		}catch (XAException e) {
			logRec.setMessage("TrmTransactionRequestFilter XAException: " + e.getMessage() + e.getCause());
			logger.error(logRec.toString());
			// abortWith stops the request before the resource method runs; the XA error code is
			// appended to the message in the 500 body.
			requestContext.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage() + "  " + e.errorCode).build());
		}catch (Exception e) {
			logRec.setMessage("TrmTransactionRequestFilter Exception: " + e.getMessage() + e.getCause());
			logger.error(logRec.toString());
			requestContext.abortWith(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage()).build());
		}
	}

	public static void responseFilter(ContainerRequestContext requestContext, ContainerResponseContext respContext, TrmLog logRec) {
		JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
		TrmXid xid = (TrmXid) requestContext.getProperty("XID");
		// When the request carries no XID, the XID of the thread's XA context is used instead.
		if((null==xid) && (null!=ThreadLocalItmXaContext.get())) {
			xid = ThreadLocalItmXaContext.get().trmXid;
		}
		// With no XID at all, the method returns before the try block, so the finally cleanup
		// below does not run on this path.
		if(null==xid)
			return;
		try {
			logger.info("cleanup in response filter: " + xid.contextString());
			// The XA resource is taken from the thread-local context even when the XID came from
			// the request property. If that context is null, the resulting NullPointerException is
			// handled by the generic catch.
			ThreadLocalItmXaContext.get().xaRes.end(xid,XAResource.TMSUCCESS);
		} catch (XAException e) {
			logRec.setMessage("TrmTransactionResponseFilter XAException: " + e.getMessage() + e.getCause());
			logger.error(logRec.toString());
			// A failed end replaces the resource's response with status 500 and the error text.
			respContext.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			respContext.setEntity(e.getMessage()+" "+e.errorCode);
		}catch (Exception e) {
			logRec.setMessage("TrmTransactionResponseFilter Exception: " + e.getMessage() + e.getCause());
			logger.error(logRec.toString());
			respContext.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			respContext.setEntity(e.getMessage());
		} finally {
			ThreadLocalItmXaContext.remove();
			MDCThreadLocal.remove();
		}
	}

	public static void clientReqFilter(ClientRequestContext requestContext)  {
		logger.debug("TrmClientFilter called");
		ItmXaContext trmXaContext = ThreadLocalItmXaContext.get();
		// Headers are added only while a context with a URL exists. getTxnInternalUrl and
		// getTxnExternalUrl throw IllegalStateException when the field they check is empty, and
		// that exception leaves this filter.
		if (trmXaContext != null && (trmXaContext.getTxnInternalUrl() != null || trmXaContext.getTxnExternalUrl() != null)) {

			// A call to the transaction URL itself keeps the branch active. Any other target has
			// the branch suspended with TMSUSPEND, which clientRespFilter later matches with
			// TMRESUME. A failed suspend is only logged.
			if (trmXaContext != null && !trmXaContext.getTxnUrl().equals(requestContext.getUri().toString())) {
				try {
					trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
				} catch (XAException e) {
					logger.error(e.getLocalizedMessage());
				}
			}

			// Both URLs go into a single Link header value, the internal one first and the
			// external one second, each with its own relation.
			StringBuilder linkHeaderValue = new StringBuilder();
			TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, trmXaContext.getTxnInternalUrl(),
					"https://otmm.oracle.com/xa-transaction/internal");
			TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, trmXaContext.getTxnExternalUrl(),
					"https://otmm.oracle.com/xa-transaction/external");
			requestContext.getHeaders().add("Link", linkHeaderValue.toString());
			// A transaction id already present on the outgoing request is kept rather than
			// replaced.
			if (!requestContext.getHeaders().containsKey("oracle-tmm-txn-id")) {
				requestContext.getHeaders().add("oracle-tmm-txn-id", trmXaContext.getTransactionID());
			}
		}

	}

	public static void clientRespFilter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext)  {

		ItmXaContext trmXaContext = ThreadLocalItmXaContext.get();
		// Only a branch that clientReqFilter suspended is resumed.
		if (trmXaContext != null && (trmXaContext.getTxnInternalUrl() != null || trmXaContext.getTxnExternalUrl() != null)
				&& !trmXaContext.getTxnUrl().equals(clientRequestContext.getUri().toString())) {
			try {
				// A failed resume is only logged. MDC state is cleared in the finally block
				// whether the resume succeeds or not, but only on this path.
				trmXaContext.xaRes.start(trmXaContext.trmXid, XAResource.TMRESUME);
			} catch (XAException e) {
				logger.error(e.getLocalizedMessage());
			} finally {
				MDCThreadLocal.remove();
			}
		}
	}


}
