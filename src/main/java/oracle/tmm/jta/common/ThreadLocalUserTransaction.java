/*
 * Keeps each thread's user transactions in a map keyed by resource manager id, plus a separate
 * per-thread promotable flag. The set and get overloads that take no rmid use
 * TrmConfig.DEFAULT_RMID as the key, and the local variants use the key "LOCAL_TRANSACTION".
 */
package oracle.tmm.jta.common;

import java.util.HashMap;

import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;

public class ThreadLocalUserTransaction {
	    private static ThreadLocal<HashMap<String, TrmUserTransaction>> threadLocal = ThreadLocal
	            .withInitial(HashMap::new);
	    private static String defaultkey = TrmConfig.DEFAULT_RMID;
        /**
         * Starts false on each thread and is not touched by remove(), so it keeps its value until
         * setIsPromotable is called again.
         */
        private static ThreadLocal<Boolean> isPromotable = ThreadLocal.withInitial(() -> false);

        public static Boolean isPromotable() {
            return isPromotable.get();
        }

        public static void setIsPromotable(Boolean userTrxIsPromotable) {
            isPromotable.set(userTrxIsPromotable);
        }

	    public static void set(TrmUserTransaction trmUserTransaction) {
	        threadLocal.get().put(defaultkey, trmUserTransaction);
	    }
	    
	    public static void setLocal(TrmUserTransaction trmUserTransaction) {
	        threadLocal.get().put("LOCAL_TRANSACTION", trmUserTransaction);
	    }

	    public static TrmUserTransaction get() {
	        if (threadLocal.get().containsKey(defaultkey)) {
	            return threadLocal.get().get(defaultkey);
	        }
	        return null;
	    }
	    
	    public static TrmUserTransaction getlocal() {
	        if (threadLocal.get().containsKey("LOCAL_TRANSACTION")) {
	            return threadLocal.get().get("LOCAL_TRANSACTION");
	        }
	        return null;
	    }
	    
	    public static void removelocal() {
	        if (threadLocal.get().containsKey("LOCAL_TRANSACTION")) {
	             threadLocal.get().remove("LOCAL_TRANSACTION");
	        }
	    }

	    /**
	     * Rmids share the map with the default and local keys, so set(rmid) with an rmid equal to
	     * DEFAULT_RMID replaces what set(trmUserTransaction) stored.
	     */
	    public static void set(String rmid, TrmUserTransaction trmUserTransaction) {
	        threadLocal.get().put(rmid, trmUserTransaction);
	    }

	    public static TrmUserTransaction get(String rmid) {
	        if (threadLocal.get().containsKey(rmid)) {
	            return threadLocal.get().get(rmid);
	        }
	        return null;
	    }

	    public static void remove() {
	        threadLocal.remove();
	    }

}
