/*
 * Shows a try-confirm-cancel flow built from three JAX-RS resources that share one in-memory
 * reservation map. Initiator posts once per seat to Seats, whose try step stores a new id as
 * reserved and registers a reservation URI with TccClient. Initiator then calls TccClient.confirm
 * or cancel. Reservation answers PUT and DELETE on those URIs by moving the stored state to
 * confirmed or cancelled.
 */
package example;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tmm.tcc.TccClient;
import oracle.tmm.tcc.ThreadLocalTccTransaction;
import oracle.tmm.tcc.annotation.TCC;

/**
 * TCC in the example: the initiator reserves seats at the seats participant (its try step) and
 * confirms the transaction, or cancels it when asked; each reservation is confirmed or cancelled
 * at its URI. Answers "STATUS TXID RESERVATION...".
 */
public class TccResources {
    /**
     * Static, so every resource instance sees the same entries; ids are random UUIDs, and the
     * entries live only as long as the process.
     */
    static final Map<String, String> reservations = new ConcurrentHashMap<>();

    @Path("/tcc/initiator")
    @TCC(timeLimit = 60)
    public static class Initiator {
        @Context
        UriInfo uriInfo;

        @POST
        public String book(@QueryParam("seats") int seats, @QueryParam("cancel") boolean cancel) throws Exception {
            StringBuilder reserved = new StringBuilder();
            // One try call per seat: seats=3 gives three reservations, while 0 or a negative count
            // gives none.
            for (int i = 0; i < seats; i++) {
                // Each id returned is appended after a space, so the answer ends in " id1 id2 …".
                reserved.append(' ').append(ClientBuilder.newClient().target(uriInfo.getBaseUri()).path("tcc/seats")
                        .request().post(Entity.text(""), String.class));
            }
            if (cancel) {
                TccClient.cancel();
            } else {
                TccClient.confirm();
            }
            // The status is read after confirm or cancel, so it reflects the outcome of that call.
            return ThreadLocalTccTransaction.get().getTransactionState().getStatus() + " " + TccClient.getTransactionId() + reserved;
        }
    }

    @Path("/tcc/seats")
    @TCC
    public static class Seats {
        @Context
        UriInfo uriInfo;

        /** The try step: reserves a seat, and registers the reservation as a participant. */
        @POST
        public String reserve() throws Exception {
            String id = UUID.randomUUID().toString();
            reservations.put(id, "reserved");
            // The registered URI is the base URI plus tcc/reservations/ and the id, the path that
            // Reservation's PUT and DELETE answer to.
            TccClient.addTccParticipant(uriInfo.getBaseUriBuilder().path("tcc/reservations").path(id).build().toString());
            return id;
        }
    }

    @Path("/tcc/reservations/{id}")
    public static class Reservation {
        @PUT
        public Response confirm(@PathParam("id") String id) {
            return complete(id, "confirmed");
        }

        @DELETE
        public Response cancel(@PathParam("id") String id) {
            return complete(id, "cancelled");
        }

        @GET
        public String state(@PathParam("id") String id) {
            // An unknown id gives a null body.
            return reservations.get(id);
        }

        private static Response complete(String id, String state) {
            // replace changes only an existing key, so an unknown id gives 404; a repeated call,
            // or a cancel after a confirm, overwrites the state and answers 200.
            return reservations.replace(id, state) == null ? Response.status(404).build() : Response.ok(state).build();
        }
    }
}
