package example;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.sql.Connection;
import java.util.List;

import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;
import oracle.tmm.jta.common.TrmSQLConnection;

/**
 * The initiator: begins a global transaction, calls each participant named by call (the one
 * named by fail fails), and commits, or rolls back when a participant fails or when asked.
 * With own (a value), the initiator takes part too: it begins with begin(true) and first writes
 * own through the default data source (and through db1 with ownDb1), locally while the
 * transaction is promotable (ORACLE_TMM_XA_PROMOTABLE). Answers "committed GTRID" or "rolled
 * back GTRID" ("-" for a transaction that stayed local).
 */
@Path("/initiator")
public class InitiatorResource {

    @Context
    UriInfo uriInfo;

    @Inject
    @TrmSQLConnection
    Instance<Connection> own;

    @Inject
    @TrmSQLConnection(name = "db1")
    Instance<Connection> db1;

    @POST
    public Response run(@QueryParam("call") List<String> calls, @QueryParam("fail") String fail,
                        @QueryParam("rollback") boolean rollback, @QueryParam("own") String ownValue,
                        @QueryParam("ownDb1") boolean ownDb1) throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin(ownValue != null);
        if (ownValue != null) {
            ExampleApp.insert(own.get(), ownValue);
            if (ownDb1) {
                ExampleApp.insert(db1.get(), ownValue);
            }
        }
        Client client = TrmXAClientBuilder.newClient();
        try {
            for (String name : calls) {
                Response response = client.target(uriInfo.getBaseUri()).path("participant").path(name)
                        .queryParam("fail", name.equals(fail)).request().post(Entity.text(""));
                if (response.getStatus() != 200) {
                    String gtrid = transaction.gtrid.isEmpty() ? "-" : transaction.gtrid;
                    transaction.rollback();
                    return Response.status(409).entity("rolled back " + gtrid).build();
                }
            }
            String gtrid = transaction.gtrid.isEmpty() ? "-" : transaction.gtrid;
            if (rollback) {
                transaction.rollback();
                return Response.ok("rolled back " + gtrid).build();
            }
            transaction.commit();
            return Response.ok("committed " + gtrid).build();
        } finally {
            client.close();
        }
    }
}
