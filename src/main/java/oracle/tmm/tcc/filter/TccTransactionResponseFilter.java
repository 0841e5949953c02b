/*
 * Closes out TCC handling as a response leaves the server: it reports the transaction and its
 * participants back to the caller, then unbinds the transaction from the thread. Participants
 * collected by TccClientFilter during the request become Link headers with the tcc-participant
 * relation, followed by the transaction URL link. The thread-local transaction is removed
 * afterwards and the MDC data in a finally block, so a reused thread does not carry either into
 * its next request.
 */
package oracle.tmm.tcc.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.jta.common.MDCThreadLocal;
import oracle.tmm.tcc.TccTransaction;
import oracle.tmm.tcc.ThreadLocalTccTransaction;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class TccTransactionResponseFilter implements ContainerResponseFilter {
    final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext respContext) {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        TccTransaction tccTransaction = ThreadLocalTccTransaction.getThreadLocalTxn();

        // Not name-bound, so it runs on every response; responses with no bound transaction are
        // left untouched, MDC included.
        if(tccTransaction == null) {
            return;
        }

        // Log the response
        TrmFilterUtils.initTrmLogWithResponseHeaders(requestContext, respContext);
        logger.trace("{}", TmsClientUtil.getSanitizedHeaders(respContext.getHeaders()));
        String linkHeaderValue = buildTccParticipantsAsLinkHeader(tccTransaction);

        if(linkHeaderValue.length() > 0) {
            respContext.getHeaders().add(HttpHeaders.LINK, linkHeaderValue);
        }

        try {
            logger.debug("cleanup tcc context data in resp filter");
            ThreadLocalTccTransaction.remove();
            logger.debug("TccTransactionResponseFilter Response Status : {}", respContext.getStatus());
        } catch(Exception e) {
            logger.error("Exception occurred while closing tcc response context: {}", e);
            return;
        } finally {
            MDCThreadLocal.remove();
        }

    }
    private String buildTccParticipantsAsLinkHeader(TccTransaction tccTransaction) {
        // Add the TCC participants as Link header in the Response
        StringBuilder linkHeaderValue = new StringBuilder();
        tccTransaction.getTccParticipants().forEach( participant -> {
            Link link = Link.fromUri(participant.getUri())
                    .param("timeLimit", String.valueOf(participant.getTimeLimit()))
                    .rel("https://otmm.oracle.com/tcc-participant")
                    .build();
            // Each entry is prefixed with a comma, so the built string starts with one separator
            // that the return statement strips.
            linkHeaderValue.append(",").append(link.toString());
        });
        TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, tccTransaction.getTransactionUrl(), "https://otmm.oracle.com/tcc-transaction");
        // Two participants yield ",<a>..,<b>.." followed by the transaction link; substring(1)
        // drops the leading comma, and a length of 0 or 1 yields an empty string.
        return linkHeaderValue.length() > 1 ? linkHeaderValue.substring(1) : "";
    }
}
