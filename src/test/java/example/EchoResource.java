package example;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

import java.sql.Connection;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmSQLConnection;
import oracle.tmm.jta.common.TrmXAConnection;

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

    @Inject
    @TrmSQLConnection
    Instance<Connection> own;

    @Inject
    @TrmXAConnection
    Instance<XAConnection> xaConnection;

    /** Whether @TrmXAConnection is the XA connection of the branch @TrmSQLConnection enlisted. */
    @GET
    @Path("xa")
    public String xa() throws Exception {
        own.get();
        return String.valueOf(xaConnection.get().getXAResource() == ThreadLocalXaContext.get().xaRes);
    }

    @GET
    @Path("forward")
    public String forward() {
        return ClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
    }
}
