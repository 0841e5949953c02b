/*
 * Copies a transaction id into MDCThreadLocal from a plain value, an outgoing client request or an
 * incoming container request. Each path acts only while the thread-local is null or empty, so the
 * first id seen on the thread is kept. For incoming requests the oracle-tmm-txn-id header comes
 * first. Without it, the id is taken from the last path segment of the Link header's internal or
 * external XA transaction link, found through TrmFilterUtils.parseLinkHeaderRelUri.
 */
package oracle.tmm.util;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import oracle.tmm.jta.common.MDCThreadLocal;

public class JaxRsTransactionUtils {

    /**
     * The id is set only while the thread-local holds null or "", so an existing id is kept.
     */
    public static void setTxIdToThreadLocal(String txnId) {
        if(!StringUtils.isNotEmpty(MDCThreadLocal.get())) {
            MDCThreadLocal.set(txnId);
        }
    }

    public static void setTxIdToThreadLocal(ClientRequestContext requestContext) {
        // The header list is checked for null before any value is read. If the header is present
        // with an empty list, findFirst is empty and String.valueOf on null gives the text "null",
        // which is then stored. A non-String header value is stored as its toString.
        if(!StringUtils.isNotEmpty(MDCThreadLocal.get()) && Objects.nonNull(requestContext.getHeaders()) && Objects.nonNull(requestContext.getHeaders().get("oracle-tmm-txn-id"))) {
            String txId = String.valueOf(
                    requestContext.getHeaders().get("oracle-tmm-txn-id").stream()
                            .findFirst()
                            .orElse(null));
            MDCThreadLocal.set(txId);
        }
    }

    public static void setTxIdToThreadLocal(ContainerRequestContext requestContext) {
        // All branches sit inside the empty-id check, so a request cannot replace an id already on
        // the thread.
        if(!StringUtils.isNotEmpty(MDCThreadLocal.get()) && Objects.nonNull(requestContext.getHeaders())) {
            if(Objects.nonNull(requestContext.getHeaders().get("oracle-tmm-txn-id"))) {
                // Only the first value of the header is used; an empty value list yields the
                // string "null".
                String txId = String.valueOf(requestContext.getHeaders().get("oracle-tmm-txn-id").stream()
                        .findFirst()
                        .orElse(null));
                MDCThreadLocal.set(txId);
            } else if (Objects.nonNull(requestContext.getHeaders().get(HttpHeaders.LINK))) {
                // If neither XA rel is in the Link header, getGtridFromLinkHeader returns null and
                // null is set. A later call can still fill the id.
                String txId = getGtridFromLinkHeader(requestContext);
                 MDCThreadLocal.set(txId);
            }
        }
    }

    /**
     * Looks for the internal rel first and only falls back to the external rel when no internal
     * link exists. The result is everything after the URI's last slash. Example: a URI ending
     * "/ab/7f3" gives "7f3". A URI without any slash gives the whole string, since lastIndexOf
     * returns -1 and substring starts at 0.
     */
    public static String getGtridFromLinkHeader(ContainerRequestContext requestContext) {
        URI internalTransactionUrl = TrmFilterUtils.parseLinkHeaderRelUri(requestContext.getHeaders(), "https://otmm.oracle.com/xa-transaction/internal");
        if (internalTransactionUrl != null)
            return internalTransactionUrl.toString().substring(internalTransactionUrl.toString().lastIndexOf("/") + 1);
        else {
            URI externalTransactionUrl = TrmFilterUtils.parseLinkHeaderRelUri(requestContext.getHeaders(), "https://otmm.oracle.com/xa-transaction/external");
            if(externalTransactionUrl != null)
                return externalTransactionUrl.toString().substring(externalTransactionUrl.toString().lastIndexOf("/") + 1);
        }
        return null;
    }
}
