package oracle.tmm.jta.transactional;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;
import jakarta.transaction.Transactional;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the method in the thread's transaction if there is one, plainly otherwise. Completing that
 * transaction is left to whoever began it.
 */
@Interceptor
@Transactional( value= Transactional.TxType.SUPPORTS)
@Priority(200)
public class TrmTransactionalSupports extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalSupportsInterceptor");
		return ic.proceed();
	}

}
