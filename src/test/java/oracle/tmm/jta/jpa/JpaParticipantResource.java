package oracle.tmm.jta.jpa;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import oracle.tmm.jta.common.TrmEntityManager;

/** A JPA participant: persists an Item holding the gtrid through the produced EntityManager. */
@Path("/jpa-participant")
public class JpaParticipantResource {

    @Inject
    @TrmEntityManager(name = "jpa")
    Instance<EntityManager> entityManager;

    @Inject
    @TrmEntityManager(name = "nope")
    Instance<EntityManager> unknown;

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
