/*
 * Registers three client request filters with each Jersey client that runs forced auto-discovery.
 * Outgoing requests therefore pass through these filters without every client registering them
 * itself.
 */
package oracle.tmm.common;

import jakarta.ws.rs.core.FeatureContext;

import oracle.tmm.jta.filter.TrmClientFilter;
import oracle.tmm.tcc.filter.TccClientFilter;

import org.glassfish.jersey.internal.spi.ForcedAutoDiscoverable;

public class ReqForcedAutoDiscoverable implements ForcedAutoDiscoverable {
    @SuppressWarnings("rawtypes")
	@Override
    public void configure(FeatureContext featureContext) {
    	
            featureContext.register(TrmClientFilter.class);
            featureContext.register(TccClientFilter.class);
            featureContext.register(TmmDefaultClientFilter.class);

    }

}
