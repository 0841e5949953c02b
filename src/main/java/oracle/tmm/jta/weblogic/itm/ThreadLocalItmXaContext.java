/*
 * Keeps one ItmXaContext per thread; afterEnlist sets it after enlisting, and get returns null on
 * a thread with nothing set or after remove.
 */
package oracle.tmm.jta.weblogic.itm;

public class ThreadLocalItmXaContext {
    private static ThreadLocal<ItmXaContext> itmXaContextThreadLocal = new ThreadLocal<>();

    public static void set(ItmXaContext obj) {
        itmXaContextThreadLocal.set(obj);
    }

    public static ItmXaContext get() {
        return itmXaContextThreadLocal.get();
    }

    public static void remove() {
        itmXaContextThreadLocal.remove();
    }

}
