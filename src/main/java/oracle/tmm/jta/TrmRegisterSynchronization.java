/*
 * Registers a callback with the transaction coordinator for synchronization events of a global
 * transaction. Every register overload ends in the gtrid version, which POSTs an empty JSON body
 * to the coordinator's registersync endpoint with the callback in a Link header. The other two
 * overloads get the gtrid from a TrmXid or from the current thread's XA context and throw a
 * RuntimeException when that is null. A non-200 reply or any client error is logged and rethrown
 * to the caller.
 */
package oracle.tmm.jta;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Objects;

import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmRegisterSynchronization {
  final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static void register(String gtrid, String callbackUri) throws Exception {

    // The gtrid is joined into the path as given, giving tmsEndpoint followed by
    // /xa-transaction/{gtrid}/registersync.
    String transactionUrl = TrmConfig.tmsEndpoint + "/xa-transaction/" + gtrid + "/registersync";
    Client tmsClient = null;
    try {
      tmsClient = TmsClientPool.get();
      // The callback URI is appended to the configured callbackUrl and wrapped as a Link value:
      // with base B and callbackUri /sync, the header reads <B/sync> followed by the rel
      // parameter.
      String callbackLink = String.format("<%s>; rel=\"%s\"", TrmConfig.callbackUrl + callbackUri,
        "https://otmm.oracle.com/xa-transaction/registersync");

      Response resp = tmsClient.target(transactionUrl)
        .request(MediaType.APPLICATION_JSON)
        .header("Link", callbackLink)
        .post(Entity.json(""));

      int respStatus = resp.getStatus();

      // The body is read before the status check so the failure message can include it.
      String respString = resp.readEntity(String.class);
      logger.info("registerSync response: {}", respString);
      // Only 200 counts as success; any other code, including other 2xx codes, leads to the
      // IOException.
      if ( !(resp.getStatus() == Response.Status.OK.getStatusCode()) ) {
        throw new IOException("registerSync failed : " + respString  + " " + respStatus);
      }
      logger.info("registerSync status: {}", respStatus);

    } catch ( Exception e) {
      logger.error("exception while executing registerSync: {}", e.getMessage());
      logger.trace("registerSync failed", e);
      throw e;
    } 
  }

   public static void register(TrmXid trmXid, String callbackUri) throws Exception {
      if(Objects.nonNull(trmXid)) {
         // The gtrid bytes are decoded with the platform default charset.
         register(new String(trmXid.getGlobalTransactionId()), callbackUri);
      } else {
         throw new RuntimeException("Failed to register transaction events. Current thread is not within transaction context.");
      }
   }

   public static void register(String callbackUri) throws Exception {
      // The XA context is bound to the current thread, so this overload works only on a thread
      // that is inside a transaction context.
      TrmXaContext trmXaContext = ThreadLocalXaContext.get();
      if(Objects.nonNull(trmXaContext)) {
         register(new String(trmXaContext.trmXid.getGlobalTransactionId()), callbackUri);
      } else {
         throw new RuntimeException("Failed to register transaction events. Current thread is not within transaction context.");
      }
   }
}
