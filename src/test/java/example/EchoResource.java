package example;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

import java.sql.Connection;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmSQLConnection;
import oracle.tmm.jta.common.TrmXAConnection;
import oracle.tmm.tcc.ThreadLocalTccTransaction;
import oracle.tmm.tcc.annotation.TCC;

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

    /** Answers the body as the resource read it, on a path of the microtx kind. */
    @POST
    @Path("microtx/body")
    public String body(String body) {
        return body;
    }

    /** A @TCC method of a class without @TCC: answers its transaction's id and time limit. */
    @POST
    @Path("tcc")
    @TCC(timeLimit = 5)
    public String tcc() {
        return ThreadLocalTccTransaction.get().getTransactionId() + " " + ThreadLocalTccTransaction.get().getTimeLimit();
    }

    @GET
    @Path("forward")
    public String forward() {
        return ClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
    }

    /** As forward, with the transaction id header set by the caller. */
    @GET
    @Path("forward/{gtrid}")
    public String forwardIn(@PathParam("gtrid") String gtrid) {
        return ClientBuilder.newClient().target("http://localhost:8080/echo").request().header("oracle-tmm-txn-id", gtrid).get(String.class);
    }
}
