/*
 * Holds the TCC transaction bound to the current thread, which TccClient reads for every call;
 * getThreadLocalTxn is the same as get.
 */
package oracle.tmm.tcc;

public class ThreadLocalTccTransaction {
    private static ThreadLocal<TccTransaction> threadLocal =
            new ThreadLocal<TccTransaction>();

    public static void set(TccTransaction obj) {
        threadLocal.set(obj);
    }

    public static TccTransaction get() {
        return threadLocal.get();
    }

    /**
     * Remove thread local variables
     **/
    public static void remove() {
        threadLocal.remove();
    }

    public static TccTransaction getThreadLocalTxn() {
        return get();
    }

    /**
     * Returns null rather than throwing when no transaction is bound, unlike
     * TccClient.getTransactionId.
     */
    public static String getThreadLocalTxnId() {
        String id = null;

        TccTransaction txn = get();
        if ( txn != null) {
            id = txn.getTransactionId();
        }
        return id;
    }

}
