/*
 * Interceptor that runs the target method outside any transaction. If the thread holds one, it is
 * suspended for the call and resumed afterwards; otherwise the call proceeds directly.
 */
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

@Interceptor
@Transactional( value= Transactional.TxType.NOT_SUPPORTED)
@Priority(200)
public class TrmTransactionalNotSupported extends TrmTransactionalBase {

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@AroundInvoke
	public Object intercept(InvocationContext ic) throws Exception {
		logger.debug("TrmTransactionalNotSupportedInterceptor");
		TrmUserTransaction tx = ThreadLocalUserTransaction.get();
		if(null == tx) {
			return ic.proceed();
		}
		tx.suspend();
		// The finally block resumes the suspended transaction even when the method throws, so the
		// caller gets its transaction back on every path.
		try {
			return ic.proceed();
		} finally {
			tx.resume();
		}
	}

}
