/*
 * Keeps each thread's XA connections keyed by resource manager id. The set and get overloads that
 * take no rmid use a default key fixed once, when the class loads, from
 * MicroTxConfig.resourceManagerId, or "default" if that is null.
 */
package oracle.tmm.jta.common;

import com.oracle.microtx.common.MicroTxConfig;

import java.util.HashMap;

import javax.sql.XAConnection;

public class ThreadLocalXAConnection {
    private static ThreadLocal<HashMap<String, XAConnection>> xaConnThreadLocal =
            ThreadLocal.withInitial(HashMap::new);
    private static String defaultkey =
            MicroTxConfig.resourceManagerId != null ? MicroTxConfig.resourceManagerId
                    : "default";

    public static void set(XAConnection xaConnection) {
        xaConnThreadLocal.get().put(defaultkey, xaConnection);
    }

    public static XAConnection get() {
        return xaConnThreadLocal.get().get(defaultkey);
    }

    public static void set(String rmid, XAConnection xaConnection) {
        xaConnThreadLocal.get().put(rmid, xaConnection);
    }

    public static XAConnection get(String rmid) {
        return xaConnThreadLocal.get().get(rmid);
    }

    public static void remove() {
        xaConnThreadLocal.remove();
    }

    public static boolean isEmpty() {
        return xaConnThreadLocal.get().isEmpty();
    }

    /**
     * Returns the thread's own map, not a copy, so changes made through it alter what get and
     * isEmpty see.
     */
    public static HashMap<String, XAConnection> getXaConnections() {
        return xaConnThreadLocal.get();
    }
}
