/*
 * Client request filter that copies headers saved for the current thread onto each outgoing
 * request. Trace headers are copied only when TrmConfig enables it, and authorization headers
 * always, both through TmsClientUtil.
 */
package oracle.tmm.common;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmmDefaultClientFilter implements ClientRequestFilter {

    final static Logger logger   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        logger.debug("TmmDefaultClientFilter called");

        // The static flag is checked on every request, so the value it holds at call time decides.
        if(TrmConfig.propagateTraceHeaders){
        	TmsClientUtil.propagateTraceHeaders(requestContext);
        }
        TmsClientUtil.propagateAuthzHeaders(requestContext);
    }
}
