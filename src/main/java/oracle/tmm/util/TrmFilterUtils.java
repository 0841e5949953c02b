package oracle.tmm.util;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.tmm.common.ThreadLocalTransactionRequestHeaders;
import oracle.tmm.common.TmsClientUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmFilterUtils {
    public static final String HEADER_TRANSACTION_TOKEN = "oracle-tmm-tx-token";
    public static final String HEADER_TRANSACTION_START_TIME = "oracle-tmm-req-start-time";
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Stores the request headers, records the start time and logs the request
     *
     * @param requestContext
     * @throws IOException
     */
    public static TrmLog initTrmLogWithRequestHeaders(
            ContainerRequestContext requestContext) throws IOException {

        // Stores the incoming headers for this thread so setTransactionTokenHeader can add to them
        // later.
        ThreadLocalTransactionRequestHeaders.set(requestContext.getHeaders());
        String reqId = requestContext.getHeaderString("x-request-id");
        String requestHeaders = TmsClientUtil.getSanitizedHeaders(requestContext.getHeaders());

        // The start time is kept as a Double request property; the response method casts it back
        // to Double, so its type must not change.
        double timestamp = System.currentTimeMillis();
        String req = requestContext.getUriInfo().getPath();
        requestContext.setProperty(HEADER_TRANSACTION_START_TIME, timestamp);
        String requestPayload = null;

        // Log request entity for microtx requests and restore the consumed stream
        if (requestContext.getUriInfo().getPath().contains("microtx/")) {
            InputStream inputStream = requestContext.getEntityStream();
            byte[] requestBytes = inputStream.readAllBytes();
            requestPayload = new String(requestBytes, StandardCharsets.UTF_8);
            InputStream in = new ByteArrayInputStream(requestBytes);
            requestContext.setEntityStream(in);
        }

        // The request record always carries a duration of 0; the real duration is only known in
        // the response method.
        TrmLog logRec =
                new TrmLog(timestamp, reqId, "TrmTransactionRequestFilter", req, Double.valueOf(0), requestHeaders, null,
                        requestPayload, null);
        logger.info("{}", logRec.toString());
        return logRec;
    }

    /**
     * Logs the response along with the duration since the request start time
     *
     * @return the response log record
     */
    public static TrmLog initTrmLogWithResponseHeaders(
            ContainerRequestContext requestContext,
            ContainerResponseContext respContext) {

        String reqId = requestContext.getHeaderString("x-request-id");
        String requestHeaders =  TmsClientUtil.getSanitizedHeaders(requestContext.getHeaders());
        String responseHeaders = TmsClientUtil.getSanitizedHeaders(respContext.getHeaders());

        double timestamp = System.currentTimeMillis();
        String req = requestContext.getUriInfo().getPath();

        Object startObj = requestContext.getProperty(HEADER_TRANSACTION_START_TIME);
        Double startTime = null;
        Double duration = null;
        // Duration stays null when no start time was recorded for this request; a start of 1000.0
        // and now of 1250.0 give 250.0 ms.
        if (startObj != null) {
            startTime = (Double) startObj;
            duration = timestamp - startTime;
        }

        // Log response entity if present
        String responsePayload= null;
        if (respContext.getEntity() != null) {
            // Logs the entity's toString, not its serialized form.
            responsePayload = respContext.getEntity().toString();
        }

        TrmLog logRec = new TrmLog(timestamp, reqId, "TrmTransactionResponseFilter", req, duration, requestHeaders,
                responseHeaders, null, responsePayload);
        logger.debug("{}", logRec);

        return logRec;
    }

    /**
     * Appends a link to the "Link" header value
     *
     * @param linkHeaderBuilder
     * @param uriPrefix
     * @param linkVal
     * @param rel
     * @return the builder
     */
    public static StringBuilder buildLinkHeader(StringBuilder linkHeaderBuilder,
                                                String uriPrefix,
                                                String linkVal,
                                                String rel) {
        // A null link or rel leaves the builder unchanged; a null prefix uses linkVal as the whole
        // URI.
        if (linkVal == null || rel == null) {
            return linkHeaderBuilder;
        }

        String linkUri = uriPrefix == null ?
                linkVal :
                String.format("%s%s", uriPrefix, linkVal);

        Link link = Link.fromUri(linkUri).rel(rel).build();


        // Entries are separated by a bare comma, matching the split in parseLinkHeaderRelUri.
        return linkHeaderBuilder.length() != 0
                ? linkHeaderBuilder.append(',').append(link)
                : linkHeaderBuilder.append(link);
    }

    /**
     * Parses the last "Link" header field value from the headers for a link value
     * referenced by the specified rel relationship.
     *
     * @param rel the link relationship to look for in the "Link" header value
     * @return the URI of the link or null if
     * no such link value exists for the rel
     */
    public static URI parseLinkHeaderRelUri(MultivaluedMap<String, String> headers,
                                             String rel) {
        // Only the last Link header value is searched; earlier values are ignored.
        List<String> linkHeaderCtxList = headers.get("Link");
        String linkHeaderVal = linkHeaderCtxList == null ? null :
                linkHeaderCtxList.stream().reduce((a, b) -> b).orElse(null);
        return parseLinkHeaderRelUri(linkHeaderVal, rel);
    }

    public static URI parseLinkHeaderRelUri(String linkHeader,
                                         String rel) {
        URI uri = null;
        if (linkHeader != null && rel != null) {
            // Assumes no comma inside a single link value; Link.valueOf throws on text it cannot
            // parse.
            String[] linkArr = linkHeader.split(",");
            for (String linkVal : linkArr) {
                Link link = Link.valueOf(linkVal);
                // Rel is compared ignoring case, and when several links share it the last one
                // wins.
                if (rel.equalsIgnoreCase(link.getRel())) {
                    uri = link.getUri();
                }
            }
        }
        return uri;
    }

    /**
     * Copies the token from the response headers into the map this thread stored in
     * initTrmLogWithRequestHeaders.
     */
    public static void setTransactionTokenHeader(MultivaluedMap<String, Object> headers) {
        if (headers.containsKey(HEADER_TRANSACTION_TOKEN)) {
            MultivaluedMap headersMap = ThreadLocalTransactionRequestHeaders.get();
            headersMap.add(HEADER_TRANSACTION_TOKEN, headers.getFirst(HEADER_TRANSACTION_TOKEN));
            ThreadLocalTransactionRequestHeaders.set(headersMap);
        }
    }

    /**
     * Gets GTRID from transaction link
     * @param transactionLink
     * @return the last path segment of the link, or null
     */
    public static String getGtridFromTransactionLink(String transactionLink) {
        // ".../transactions/tx1" gives "tx1"; a link with no slash comes back whole.
        return transactionLink == null ? transactionLink : transactionLink.substring(transactionLink.lastIndexOf("/") + 1);
    }
}
