/*
 * Opens or joins a TCC transaction for incoming requests to resources marked with @TCC and binds
 * it to the handling thread. An incoming Link header with the tcc-transaction relation means the
 * filter joins that existing transaction through Builder; without one, it starts a new transaction
 * with a fresh id. The time limit comes from the effective @TCC and is converted to milliseconds.
 * TccClientFilter later reads the bound transaction on outgoing calls, and
 * TccTransactionResponseFilter clears it.
 */
package oracle.tmm.tcc.filter;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;

import oracle.tmm.tcc.TccTransaction;
import oracle.tmm.tcc.ThreadLocalTccTransaction;
import oracle.tmm.tcc.TrmTccTransaction;
import oracle.tmm.tcc.annotation.TCC;
import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Priority(3)
@Provider
@TCC
public class TccTransactionRequestFilter implements ContainerRequestFilter {
    final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Context
    protected ResourceInfo resourceInfo;
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        // Parse and log the HttpRequestContext
        TrmLog logRec = TrmFilterUtils.initTrmLogWithRequestHeaders(requestContext);
        URI tccTransactionUrl = TrmFilterUtils.parseLinkHeaderRelUri(requestContext.getHeaders(),
                                                                "https://otmm.oracle.com/tcc-transaction");
        Method resourceMethod = resourceInfo.getResourceMethod();
        // A @TCC on the method wins over the one on its class.
        TCC tcc = resourceMethod.isAnnotationPresent(TCC.class) ? resourceMethod.getAnnotation(TCC.class)
                : resourceMethod.getDeclaringClass().getDeclaredAnnotation(TCC.class);
        // With neither a transaction link nor a @TCC, the request continues without a
        // transaction.
        if(null == tccTransactionUrl && null == tcc) {
            return;
        }

        long timeInMilliSeconds = 0;
        if(null != tcc) {
            // Zero stays zero; any other amount is converted, so timeLimit 5 with MINUTES gives
            // 300000 ms and 30 with the default SECONDS gives 30000.
            timeInMilliSeconds = (tcc.timeLimit() != 0)
                    ?  Duration.of(tcc.timeLimit(), tcc.timeUnit()).toMillis()
                    : tcc.timeLimit();
        }
        TccTransaction tccTransaction = startTccTransaction(tccTransactionUrl, timeInMilliSeconds);
        // On failure the request is not aborted; it goes on with no transaction bound to the
        // thread.
        if (tccTransaction == null) {
            logRec.setMessage("Unable to start TccTransaction");
            return;
        }
    }

    /**
     * The thread-local is set only when construction succeeds; on TccException the error is logged
     * and null is returned.
     */
    private static TccTransaction startTccTransaction(URI transactionUrl, long timeLimit) {
        TccTransaction tccTransaction = null;
        try {
            if(null != transactionUrl) {
                tccTransaction = new TrmTccTransaction.Builder(transactionUrl, timeLimit).build();
            } else {
                tccTransaction = new TrmTccTransaction(timeLimit);
            }
            ThreadLocalTccTransaction.set(tccTransaction);
        } catch(TccException e) {
            logger.error("Exception occurred while initializing TCC transaction: {}", e);
        }
        return tccTransaction;
    }
}
