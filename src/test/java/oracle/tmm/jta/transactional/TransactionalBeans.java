/*
 * Gives TransactionalTest one bean method per transaction type. Each method only calls the given
 * Callable, so any effect on the transaction comes from the @Transactional interceptor around the
 * call. The tests expect the work's own exception to reach the caller as it was thrown. The
 * methods are generic so that work can return a gtrid, a transaction or a string.
 */
package oracle.tmm.jta.transactional;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.transaction.Transactional;
import jakarta.transaction.Transactional.TxType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

/** A CDI bean whose methods run the given work under each transaction type. */
@ApplicationScoped
public class TransactionalBeans {

    @Transactional
    public <T> T required(Callable<T> work) throws Exception {
        return work.call();
    }

    /**
     * Method-level rules: IOException rolls back, but its subclass FileNotFoundException does not,
     * since dontRollbackOn is the more specific match.
     */
    @Transactional(rollbackOn = IOException.class, dontRollbackOn = FileNotFoundException.class)
    public <T> T requiredRollingBackOnIo(Callable<T> work) throws Exception {
        return work.call();
    }

    @Transactional(TxType.REQUIRES_NEW)
    public <T> T requiresNew(Callable<T> work) throws Exception {
        return work.call();
    }

    @Transactional(TxType.MANDATORY)
    public <T> T mandatory(Callable<T> work) throws Exception {
        return work.call();
    }

    @Transactional(TxType.NEVER)
    public <T> T never(Callable<T> work) throws Exception {
        return work.call();
    }

    @Transactional(TxType.NOT_SUPPORTED)
    public <T> T notSupported(Callable<T> work) throws Exception {
        return work.call();
    }

    @Transactional(TxType.SUPPORTS)
    public <T> T supports(Callable<T> work) throws Exception {
        return work.call();
    }

    /** A bean whose class declares which exceptions roll back. */
    @ApplicationScoped
    @Transactional(rollbackOn = IOException.class, dontRollbackOn = IllegalArgumentException.class)
    public static class RollingBackOnIo {
        /**
         * Carries no annotation of its own, so the class-level rules apply: IOException rolls back
         * and IllegalArgumentException commits.
         */
        public <T> T required(Callable<T> work) throws Exception {
            return work.call();
        }
    }
}
