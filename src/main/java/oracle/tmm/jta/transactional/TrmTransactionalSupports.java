package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.Transactional;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.common.ThreadLocalUserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With no transaction, the method runs plainly. With one, it goes through
 * invokeTransactionalMethod, which commits or rolls back that transaction.
 */
@Interceptor
@Transactional( value= Transactional.TxType.SUPPORTS)
@Priority(200)
public class TrmTransactionalSupports extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalSupportsInterceptor");
		UserTransaction tx = ThreadLocalUserTransaction.get();
		if(null == tx) {
			return ic.proceed();
		}else {
			return super.invokeTransactionalMethod(ic, tx);
		}
	}

}
