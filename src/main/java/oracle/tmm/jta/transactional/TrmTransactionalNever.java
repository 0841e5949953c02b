/*
 * Interceptor that runs the target method only when ThreadLocalUserTransaction holds no
 * transaction for the current thread. The method then runs with no transaction begun, committed or
 * rolled back.
 */
package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.Transactional;
import jakarta.transaction.TransactionalException;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.common.ThreadLocalUserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Interceptor
@Transactional( value= Transactional.TxType.NEVER)
@Priority(200)
public class TrmTransactionalNever extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalNeverInterceptor");
		UserTransaction tx = ThreadLocalUserTransaction.get();
		// When a transaction is present, the call is refused before it proceeds, as a
		// TransactionalException wrapping InvalidTransactionException, and that transaction is
		// left untouched.
		if(null == tx) {
			return ic.proceed();
		}
		throw new TransactionalException("Called inside Transaction context",new InvalidTransactionException());
	}

}
