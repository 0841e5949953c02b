/*
 * Keeps the current thread's TrmNonXAContext in a ThreadLocal, so later code on that thread can
 * find the connection or resource enlisted for it.
 */
package oracle.tmm.jta.nonxa.internal;

public class ThreadLocalNonXAContext {
	
	private static ThreadLocal<TrmNonXAContext> trmNonXaContextThreadLocal = new ThreadLocal<>();

	public static void set(TrmNonXAContext obj) {
		trmNonXaContextThreadLocal.set(obj);
	}

	public static TrmNonXAContext get() {
		return trmNonXaContextThreadLocal.get();
	}

	public static void remove() {
		trmNonXaContextThreadLocal.remove();
	}
}
