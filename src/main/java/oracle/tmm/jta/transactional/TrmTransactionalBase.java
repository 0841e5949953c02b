package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.Transactional;
import jakarta.transaction.UserTransaction;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base interceptor for the transaction types. It decides whether an exception from the business
 * method commits or rolls back a transaction that the subclass has already begun or found.
 */
@Interceptor
@Transactional
@Priority(200)
public class TrmTransactionalBase implements Serializable {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * The method's result is returned only after a successful commit. A checked exception that is
	 * not marked for rollback commits the transaction and is then rethrown to the caller.
	 */
	protected Object invokeTransactionalMethod(InvocationContext ic, UserTransaction tx) throws Exception {
		Object ret = null;

		try {
			logger.trace("{}", "TrmTransactionalInterceptor invoke the transactional method");
			ret = ic.proceed();
		} catch (Exception e) {
			logger.error("TrmTransactionalInterceptor exception: {} : {}", e.getClass(), e.getMessage());
			boolean needRollback = false;
			boolean foundDontRollbackOn = false;
			// The annotation on the method is read, else the one on its class. When neither names
			// the exception, a checked exception ends in a commit.
			Transactional txnAnnotation = ic.getMethod().isAnnotationPresent(Transactional.class)
					? ic.getMethod().getAnnotation(Transactional.class)
					: ic.getMethod().getDeclaringClass().getAnnotation(Transactional.class);
			// Unchecked exceptions roll back by default; dontRollbackOn, then rollbackOn, decide for
			// every exception.
			if (e instanceof java.lang.RuntimeException) {
				// default rollback on Runtime exceptions
				logger.error("TrmTransactionalInterceptor rolling back on Runtime Exception");
				needRollback = true;
			}

			if (txnAnnotation != null && txnAnnotation.dontRollbackOn() != null) {
				for (Class dontRollback : txnAnnotation.dontRollbackOn()) {
					if (dontRollback.isAssignableFrom(e.getClass())) {
						logger.debug(
								"TrmTransactionalInterceptor detected dontRollbackOn :{} . Transaction will not be rolled back",
								e.getClass());

						needRollback = false;
						// A dontRollbackOn match takes precedence, and the rollbackOn loop
						// below is skipped entirely.
						foundDontRollbackOn = true;
						break;
					}
				}
			}

			if (!foundDontRollbackOn && txnAnnotation != null && txnAnnotation.rollbackOn() != null) {
				for (Class rollback : txnAnnotation.rollbackOn()) {
					if (rollback.isAssignableFrom(e.getClass())) {
						logger.debug(
								"TrmTransactionalInterceptor detected rollbackOn : {}. Transaction will be marked for rolled back",
								e.getClass());
						needRollback = true;
					}
				}
			}

			if (!needRollback) {
				logger.debug(
						"TrmTransactionalInterceptor detected checked exception not marked for rollback. By default transaction will be committed: {}. Transaction will be marked for commit",
						e.getClass());
			}

			if (needRollback) {
				tx.rollback();
			} else {
				tx.commit();
				logger.debug("TrmTransactionalInterceptor commit done");
			}
			throw e;
		}
		// A failing commit reaches the caller as it is; the transaction is not completed again.
		logger.trace("{}", "TrmTransactionalInterceptor commit transaction");
		tx.commit();
		logger.info("TrmTransactionalInterceptor commit done");
		return ret;
	}

}
