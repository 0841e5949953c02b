/*
 * Interceptor that joins the thread's current transaction when there is one and otherwise begins
 * its own. A transaction it began is passed to TrmTransactionalBase.invokeTransactionalMethod,
 * which commits or rolls it back according to the outcome.
 */
package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.Transactional;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Interceptor
@Transactional( value= Transactional.TxType.REQUIRED)
@Priority(200)
public class TrmTransactionalRequired extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalRequiredInterceptor");
		UserTransaction tx = ThreadLocalUserTransaction.get();
		// Only a transaction begun here is completed by this interceptor. A joined transaction
		// goes through the plain proceed below and is neither committed nor rolled back here.
		if(null == tx) {
			tx = new TrmUserTransaction();
			tx.begin();
			return super.invokeTransactionalMethod(ic, tx);
		}
		return ic.proceed();
	}

}
