package example;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;

/**
 * The initiator: begins a global transaction, calls each participant named by call (the one
 * named by fail fails), and commits, or rolls back when a participant fails or when asked.
 * Answers "committed GTRID" or "rolled back GTRID".
 */
@Path("/initiator")
public class InitiatorResource {

    @Context
    UriInfo uriInfo;

    @POST
    public Response run(@QueryParam("call") List<String> calls, @QueryParam("fail") String fail,
                        @QueryParam("rollback") boolean rollback) throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        String gtrid = transaction.getTransactionID();
        Client client = TrmXAClientBuilder.newClient();
        try {
            for (String name : calls) {
                Response response = client.target(uriInfo.getBaseUri()).path("participant").path(name)
                        .queryParam("fail", name.equals(fail)).request().post(Entity.text(""));
                if (response.getStatus() != 200) {
                    transaction.rollback();
                    return Response.status(409).entity("rolled back " + gtrid).build();
                }
            }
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
