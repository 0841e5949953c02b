package example;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

/** Test resource: answers the headers it got; /echo/forward calls /echo with a plain Jersey client. */
@Path("/echo")
public class EchoResource {

    @GET
    public String echo(@Context HttpHeaders headers) {
        StringBuilder seen = new StringBuilder();
        for (String name : new String[]{"Link", "oracle-tmm-txn-id", "traceparent", "authorization", "oracle-tmm-tx-token"}) {
            seen.append(name).append('=').append(headers.getRequestHeader(name)).append('\n');
        }
        return seen.toString();
    }

    /** The xid of the request's interposed (WebLogic mode) branch. */
    @GET
    @Path("itm")
    public String itm() {
        return oracle.tmm.jta.weblogic.itm.ThreadLocalItmXaContext.get().trmXid.contextString();
    }

    @GET
    @Path("forward")
    public String forward() {
        return ClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
    }
}
