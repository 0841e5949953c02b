/*
 * A request-scoped CDI producer that chooses the non-XA handling for a request. A configured data
 * source gives a JDBC-backed TrmNonXADsConnection; otherwise an injected NonXAResource is wrapped
 * in TrmNonXAResource; otherwise null is returned.
 */
package oracle.tmm.jta.nonxa.internal;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.lang.invoke.MethodHandles;
import java.util.function.Supplier;

import javax.sql.DataSource;

import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.NonXAResource;
import oracle.tmm.jta.nonxa.NonXa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
public class TrmNonXAInstanceFactory implements Supplier<TrmNonXAInstance> {

	@Inject
	@NonXa
	private Provider<NonXAResource> nonXAResInstance;

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Produces
	public TrmNonXAInstance getNonXAInstance() throws NonXAException {
		DataSource ds = TrmNonXAResourceManager.getNonXADs();
		if (ds != null) {
			return new TrmNonXADsConnection(ds);
		}

		NonXAResource nonXaRes = nonXAResInstance.get();
		if (nonXaRes != null) {
			return new TrmNonXAResource(nonXaRes);
		}

		return null;
	}

	@Override
	public TrmNonXAInstance get() {
		try {
			return getNonXAInstance();
		} catch (NonXAException e) {
			logger.error("Exception while getting Trm non XA instance: {}", e.getMessage());
			return null;
		}
	}
}
