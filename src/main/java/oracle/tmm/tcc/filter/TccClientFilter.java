/*
 * Propagates the current thread's TCC transaction on outgoing REST calls and collects the
 * participants that downstream services report back. Before a request is sent, it adds a Link
 * header that names the transaction URL with the tcc-transaction relation. After the reply, each
 * Link with the tcc-participant relation becomes a TccParticipant added to that same thread-local
 * transaction. Both steps first refresh the thread-local transaction id from the request, and they
 * do nothing more when no TCC transaction is bound to the thread. The participants collected here
 * are the ones that confirm or cancel later send to the coordinator.
 */
package oracle.tmm.tcc.filter;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;
import java.util.List;

import oracle.tmm.tcc.TccTransaction;
import oracle.tmm.tcc.ThreadLocalTccTransaction;
import oracle.tmm.tcc.vo.TccParticipant;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class TccClientFilter implements ClientRequestFilter, ClientResponseFilter{
    final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Outgoing side: the header is added only when the thread already holds a transaction, such as
     * one set by TccTransactionRequestFilter.
     */
    public void filter(ClientRequestContext requestContext) {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        TccTransaction tccTxn = ThreadLocalTccTransaction.getThreadLocalTxn();
        if(tccTxn != null) {
            logger.debug ("TccRequestClientFilter with tcc transaction URL: {}", tccTxn.getTransactionUrl());
            StringBuilder linkHeaderValue = new StringBuilder();
            TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, tccTxn.getTransactionUrl(),
                                                            "https://otmm.oracle.com/tcc-transaction");
            requestContext.getHeaders().add(HttpHeaders.LINK, linkHeaderValue.toString());
        }
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        TccTransaction tccTxn = ThreadLocalTccTransaction.getThreadLocalTxn();
        if(tccTxn != null) {
            logger.debug ("TccResponseClientFilter with tcc transaction URL: {}", tccTxn.getTransactionUrl());
            // Used only for debug logging; the participants themselves are read from the parsed
            // links below.
            List<String> linkHeaderCtxList = responseContext.getHeaders().get(HttpHeaders.LINK);
            if(linkHeaderCtxList != null) {
                logger.debug ("TccResponseClientFilter with tcc transaction URL: {}", linkHeaderCtxList);
            }
            // Each participant link must carry a numeric timeLimit param, or Long.parseLong throws
            // NumberFormatException.
            responseContext.getLinks()
                .stream()
                .filter( link -> link.getRel().equals("https://otmm.oracle.com/tcc-participant"))
                .forEach( link ->
                        tccTxn.addTccParticipant(new TccParticipant(link.getUri().toString(),
                                            Long.parseLong(link.getParams().get("timeLimit")))));
        }

    }
}
