/*
 * Keeps a per-thread map from a resource-manager id string to a TrmXid, so code on the same thread
 * can record an xid per id and look it up later. The overloads without an id use one fixed default
 * key taken from TrmConfig.
 */
package oracle.tmm.common;

import java.util.HashMap;
import java.util.Set;

import oracle.tmm.jta.common.TrmXid;

public class ThreadLocalEnlistedXid {

    /**
     * withInitial gives each thread its own empty HashMap on first access, so the map itself is
     * never null. After remove, the next access creates a fresh one.
     */
    private static ThreadLocal<HashMap<String, TrmXid>> enlistedXidThreadLocal = ThreadLocal.withInitial(HashMap::new);
    private static String defaultkey = TrmConfig.DEFAULT_RMID;

    public static void set(TrmXid xid) {
        enlistedXidThreadLocal.get().put(defaultkey,xid);
    }

    public static TrmXid get() {
        return enlistedXidThreadLocal.get().get(defaultkey);
    }

    public static void set(String rmid, TrmXid xid) {
        enlistedXidThreadLocal.get().put(rmid,xid);
    }

    public static TrmXid get(String rmid) {
        return enlistedXidThreadLocal.get().get(rmid);
    }

    public static void remove() {
        enlistedXidThreadLocal.remove();
    }

	/**
	 * Returns the live key set of this thread's map, not a copy, so later puts and removals show
	 * through it.
	 */
	public static Set<String> getAllkeys() {
		
		return (enlistedXidThreadLocal.get().keySet());
	}
}
