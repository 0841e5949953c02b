package oracle.tmm.jta.weblogic.itm;

/**
 * Per-thread holder for the ITM XA context. Pooled threads keep the value until remove() is
 * called.
 */
public class ThreadLocalItmXaContext {
    private static ThreadLocal<ItmXaContext> jmsXaContextThreadLocal = new ThreadLocal<>();

    public static void set(ItmXaContext obj) {
        jmsXaContextThreadLocal.set(obj);
    }

    public static ItmXaContext get() {
        return jmsXaContextThreadLocal.get();
    }

    public static void remove() {
        jmsXaContextThreadLocal.remove();
    }

}
