/*
 * Keeps per-thread transaction state: an XA context per resource manager id, the global
 * transaction id, and which rmid, if any, holds the local transaction. The local-transaction
 * methods resolve that rmid first and then read or write the context map under it. So
 * setLocalTransactionRmid must come before getLocalTransactionContext or
 * setLocalTransactionContext.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;
import java.util.Set;

import oracle.tmm.common.TrmConfig;

public class ThreadLocalXaContext {
	
    private static ThreadLocal<HashMap<String, TrmXaContext>> trmXaContextThreadLocal = ThreadLocal
            .withInitial(HashMap::new);
    private static ThreadLocal<HashMap<String, String>> transactionDetails = ThreadLocal.withInitial(HashMap::new);
    private static ThreadLocal<HashMap<String, String>> localTransactionDetails = ThreadLocal
            .withInitial(HashMap::new);
    private static ThreadLocal<Boolean> isLocalTransactionAvailable = ThreadLocal.withInitial(() -> false);
    private static String gtridKey = "GTRID";
    /**
     * Read once when the class loads; the set and get overloads that take no rmid use it as the
     * map key.
     */
    private static String defaultkey = TrmConfig.resourceManagerId;

    public static String getGlobalTransactionId() {
        return transactionDetails.get().get(gtridKey);
    }

    public static void setGlobalTransactionId(String gtrid) {
        transactionDetails.get().put(gtridKey, gtrid);
    }

    public static void set(TrmXaContext value) {
        trmXaContextThreadLocal.get().put(defaultkey, value);
    }

    public static TrmXaContext get() {
        return trmXaContextThreadLocal.get().get(defaultkey);
    }

    /**
     * Returns the map's live key view, so it reflects later set calls, and removing from it
     * removes contexts.
     */
    public static Set<String> getAllRmids() {
        return trmXaContextThreadLocal.get().keySet();
    }

    public static void set(String rmid, TrmXaContext value) {
        trmXaContextThreadLocal.get().put(rmid, value);
    }

    public static TrmXaContext get(String rmid) {
        return trmXaContextThreadLocal.get().get(rmid);
    }

	public static void setLocalTransactionRmid(String rmid) {
	    localTransactionDetails.get().put("LOCAL_TRANSACTION", rmid);
	}
	
    public static boolean isLocalTransactionPresent() {
        return localTransactionDetails.get().get("LOCAL_TRANSACTION") != null;
    }

    public static void removeLocalTransaction() {
        if (localTransactionDetails.get().get("LOCAL_TRANSACTION") != null) {
            localTransactionDetails.get().remove("LOCAL_TRANSACTION");
        }
    }
	
    public static void setIsLocalTransactionAvailable(Boolean localTransactionAvailability) {
        isLocalTransactionAvailable.set(localTransactionAvailability);
    }

    public static Boolean getIsLocalTransactionAvailable() {
        return isLocalTransactionAvailable.get();
    }

	public static String getLocalTransactionRmid() {
		return localTransactionDetails.get().get("LOCAL_TRANSACTION");
	}
	
	public static TrmXaContext getLocalTransactionContext() {
		return trmXaContextThreadLocal.get().get(getLocalTransactionRmid());
	}
	
	public static void setLocalTransactionContext(TrmXaContext ctx) {
		// With no local rmid recorded, getLocalTransactionRmid returns null and the context is
		// stored under the null key, which HashMap allows.
		trmXaContextThreadLocal.get().put(getLocalTransactionRmid(), ctx);
	}
    /**
     * Returns the recorded rmid, or null, and forgets it; the context stored under that rmid stays
     * in the map.
     */
    public static String clearLocalTransaction() {
        String rmid = localTransactionDetails.get().get("LOCAL_TRANSACTION");
        localTransactionDetails.get().remove("LOCAL_TRANSACTION");
        return rmid;
    }

	public static boolean contains(String rmid) {
		return trmXaContextThreadLocal.get().containsKey(rmid);
	}

    /**
     * Clears the three maps but not the local-availability flag, which keeps its value on this
     * thread until it is set again.
     */
    public static void remove() {
        trmXaContextThreadLocal.remove();
        transactionDetails.remove();
        localTransactionDetails.remove();
    }

}
