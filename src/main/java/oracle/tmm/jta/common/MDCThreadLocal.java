/*
 * Keeps the current transaction id per thread and mirrors it into the SLF4J MDC under
 * "microtx-txnId"; set ignores null, and remove clears both.
 */
package oracle.tmm.jta.common;

import java.util.Objects;

import org.slf4j.MDC;

public class MDCThreadLocal {
    private static final ThreadLocal<String> xaTxnIdThreadLocal = ThreadLocal.withInitial(String::new);

    public static void set(String txId) {
        if (Objects.nonNull(txId)) {
            xaTxnIdThreadLocal.set(txId);
            MDC.put("microtx-txnId", txId);
        }
    }

    public static String get() {
        return xaTxnIdThreadLocal.get();
    }

    public static String getForLogger() {
        // A thread that never called set gets the empty initial value and so "", while "tx1"
        // becomes "tx1 - ".
        return Objects.isNull(xaTxnIdThreadLocal.get()) || get().isEmpty() ? "" : get() + " - ";
    }

    public static void remove() {
        xaTxnIdThreadLocal.remove();
        MDC.remove("microtx-txnId");
    }
}
