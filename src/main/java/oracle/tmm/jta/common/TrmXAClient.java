package oracle.tmm.jta.common;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import oracle.tmm.jta.filter.TrmClientFilter;

/**
 * 
 * Class for provide common methods which are for get HttpClient 
 *
 */
public class TrmXAClient {

	  /* Registering TrmClientFilter on the HttpClient */
    public static Client getClient() { 
        // Each call builds a new client with TrmClientFilter registered, and the caller owns the
        // returned client.
        Client svcClient = ClientBuilder.newClient();
        svcClient.register (TrmClientFilter.class);  
        return svcClient;
       } 
}
