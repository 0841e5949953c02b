package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.Transactional;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Always runs the method in a fresh transaction. Any transaction already on the thread is
 * suspended first and resumed after completion.
 */
@Interceptor
@Transactional( value= Transactional.TxType.REQUIRES_NEW)
@Priority(200)
public class TrmTransactionalRequiresNew extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalRequiresNewInterceptor");
		TrmUserTransaction tx = ThreadLocalUserTransaction.get();
		TrmUserTransaction prev = null;
		if(null != tx) {
			// The previous transaction is kept so that it can be resumed once the new one has
			// completed, whatever the method or the completion throws.
			prev = tx;
			prev.suspend();
		}
		try {
			tx = new TrmUserTransaction();
			tx.begin();
			return super.invokeTransactionalMethod(ic, tx);
		} finally {
			if(null != prev) {
				prev.resume();
			}
		}
	}

}
