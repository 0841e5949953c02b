/*
 * Holds one headers map per thread, which a caller sets and later code on the same thread reads,
 * for example TmsClientUtil when copying headers. It has no initial value, so get returns null
 * until set is called.
 */
package oracle.tmm.common;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;

public class ThreadLocalTransactionRequestHeaders {

    private static ThreadLocal<MultivaluedMap<String, List<String>>> transactionRequestHeadersThreadLocal  = new ThreadLocal<MultivaluedMap<String, List<String>>>();

    public static void set(MultivaluedMap obj) {
        transactionRequestHeadersThreadLocal.set(obj);
    }

    public static  MultivaluedMap get() {
        return transactionRequestHeadersThreadLocal.get();
    }

    public static void remove() {
    	transactionRequestHeadersThreadLocal.remove();
    }

}
