/*
 * Builds one shared JAX-RS Client when the class loads, configured with an Apache pooling
 * connection manager. Its total limit, default per-route limit and limit for the configured
 * endpoint route all equal TrmConfig.tmsConnPoolSize. Callers obtain that single client through
 * get.
 */
package oracle.tmm.common;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;

public class TmsClientPool  {

    private static int poolSize = TrmConfig.tmsConnPoolSize ;
    private static ArrayBlockingQueue<Client> pool = new ArrayBlockingQueue<Client>(poolSize);
    private static PoolingHttpClientConnectionManager tcsConnectionManager = new PoolingHttpClientConnectionManager();
    private static ClientConfig tcsClientConfig = new ClientConfig();
    private static Client tcsClient = null;

    static {
        tcsConnectionManager.setMaxTotal(poolSize);
        tcsConnectionManager.setDefaultMaxPerRoute(poolSize);
        // HttpHost takes the endpoint string as a host name here, and the route built from it gets
        // the same limit as every other route.
        tcsConnectionManager.setMaxPerRoute(new HttpRoute(new HttpHost(TrmConfig.tmsEndpoint)), poolSize);
        // Jersey's Apache connector reads the connection manager from this property, so the
        // manager only takes effect when the ApacheConnectorProvider below is installed.
        tcsClientConfig.property("jersey.config.apache.client.connectionManager", tcsConnectionManager);
        tcsClientConfig.property("jersey.config.client.suppressHttpComplianceValidation", true);

        if(TrmConfig.useApacheConnectorProvider) {
            tcsClientConfig.connectorProvider(new ApacheConnectorProvider());
        }
        tcsClient  = ClientBuilder.newClient(tcsClientConfig);
    }

    /**
     * Returns the same Client instance on each call, so all callers share its connection pool.
     */
    public static Client get() throws InterruptedException {
        return tcsClient;
    }
}
