/*
 * Interceptor that lets a call through only when ThreadLocalUserTransaction already holds a
 * transaction for the current thread. It neither begins nor completes a transaction, so the commit
 * and rollback logic inherited from TrmTransactionalBase is not used here.
 */
package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.TransactionRequiredException;
import jakarta.transaction.Transactional;
import jakarta.transaction.TransactionalException;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.common.ThreadLocalUserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Interceptor
@Transactional( value= Transactional.TxType.MANDATORY)
@Priority(200)
public class TrmTransactionalMandatory extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalMandatoryInterceptor");
		UserTransaction tx = ThreadLocalUserTransaction.get();
		// Without a transaction the target method is never invoked; the caller gets a
		// TransactionalException wrapping TransactionRequiredException.
		if(null == tx) {
			throw new TransactionalException("Called outside of Transaction", new TransactionRequiredException());
		}
		return ic.proceed();
	}

}
