/*
 * Participant endpoints that persist Item rows through EntityManagers injected by data source
 * name: "jpa", "jpa-pg", and "nope", which is never registered. The gtrid comes from the
 * transaction id header that the initiator's client sets. Each write is flushed before the method
 * returns, so its SQL runs while the request's branch is still enlisted.
 */
package oracle.tmm.jta.jpa;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.tmm.jta.common.TrmEntityManager;

/** A JPA participant: persists an Item holding the gtrid through the produced EntityManager. */
@Path("/jpa-participant")
public class JpaParticipantResource {

    @Inject
    @TrmEntityManager(name = "jpa")
    Instance<EntityManager> entityManager;

    @Inject
    @TrmEntityManager(name = "jpa-pg")
    Instance<EntityManager> postgres;

    /** The EntityManagers the PostgreSQL participant was given. */
    static final List<EntityManager> postgresEntityManagers = new CopyOnWriteArrayList<>();

    /**
     * JpaTest expects get() on this instance to give null, which the GET endpoint answers as the
     * text "null".
     */
    @Inject
    @TrmEntityManager(name = "nope")
    Instance<EntityManager> unknown;

    /** Persists two Items, gtrid/call/0 and gtrid/call/1, through the PostgreSQL-type factory. */
    @POST
    @Path("pg")
    public String persistTwo(@HeaderParam("oracle-tmm-txn-id") String gtrid, @QueryParam("call") int call) {
        // Every EntityManager handed out is recorded, so JpaTest can check that none of them is
        // still open after the transaction ends.
        EntityManager em = postgres.get();
        postgresEntityManagers.add(em);
        for (int i = 0; i < 2; i++) {
            Item item = new Item();
            // For gtrid g and call 2 the values are g/2/0 and g/2/1. value is the @Id, so two
            // calls in one transaction never collide.
            item.value = gtrid + "/" + call + "/" + i;
            em.persist(item);
        }
        // flush sends the inserts now, inside this request's branch, instead of leaving them for a
        // later flush.
        em.flush();
        return "persisted";
    }

    @POST
    public String persist(@HeaderParam("oracle-tmm-txn-id") String gtrid) {
        Item item = new Item();
        item.value = gtrid;
        EntityManager em = entityManager.get();
        em.persist(item);
        em.flush();
        return "persisted";
    }

    @GET
    public String unknownName() {
        return String.valueOf(unknown.get());
    }
}
