/*
 * Supplies JAX-RS clients and client builders that have TrmClientFilter registered, so requests
 * they send pass through that filter.
 */
package oracle.tmm.jta;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Configuration;

import oracle.tmm.jta.filter.TrmClientFilter;

/*
 * Creates JAX-RS clients with the TRM client filter registered.
 */

public class TrmXAClientBuilder {

  /**
   * The filter is registered on the builder, so each client it builds carries it.
   */
  public static ClientBuilder newBuilder() {
    return ClientBuilder.newBuilder().register(TrmClientFilter.class);
  }

  public static Client newClient() {
    Client client = ClientBuilder.newClient();
    client.register(TrmClientFilter.class);
    return client;
  }

  public static Client newClient(Configuration configuration) {
    Client client = ClientBuilder.newClient(configuration);
    client.register(TrmClientFilter.class);
    return client;
  }
}
