package com.oracle.microtx.common;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;

/**
 * Header names the library forwards on outgoing calls, and the sanitized form of headers for the
 * log: the values of the authorization headers are masked.
 */
public abstract class AbstractMicroTxInterceptor {

    public static final String[] TRACE_HEADERS = {"x-request-id", "traceparent", "tracestate", "b3",
            "x-b3-traceid", "x-b3-spanid", "x-b3-parentspanid", "x-b3-sampled", "x-b3-flags", "x-ot-span-context"};

    /**
     * The coordinator's transaction token (saved by TrmFilterUtils.setTransactionTokenHeader) is
     * forwarded with the caller's authorization.
     */
    public static final String[] AUTHZ_HEADERS = {"authorization", "oracle-tmm-tx-token"};

    public static String getSanitizedHeaders(MultivaluedMap<String, ?> headers) {
        StringBuilder sanitized = new StringBuilder();
        if (headers == null) {
            return sanitized.toString();
        }
        for (Map.Entry<String, ? extends List<?>> header : headers.entrySet()) {
            boolean secret = List.of(AUTHZ_HEADERS).contains(header.getKey().toLowerCase())
                    || header.getKey().equalsIgnoreCase("oracle-tmm-authz-token")
                    || header.getKey().equalsIgnoreCase("oracle-tmm-custom-authz-token");
            sanitized.append(header.getKey()).append('=').append(secret ? "****" : header.getValue()).append("; ");
        }
        return sanitized.toString();
    }
}
