/*
 * Builds two Hibernate factories whose connections come from EnlistedConnectionProvider. One is
 * registered as "jpa" under rmid rmJ on the pool from the URL setting, and the other as "jpa-pg"
 * under rmid rmP on db3 with PostgreSQL declared. The tests check that entities written in
 * participants or by a promotable initiator commit or roll back with the transaction. Results are
 * counted directly in db3's item table.
 */
package oracle.tmm.jta.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleApp;
import example.Host;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.sql.XADataSource;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;
import oracle.tmm.jta.common.TrmEntityManagerFactory;
import oracle.tmm.jta.common.TrmXAResourceType;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JpaTest {
    static SessionFactory entityManagerFactory;

    @BeforeAll
    static void host() throws Exception {
        Host.start();
        entityManagerFactory = factory("rmJ", TrmConfig.initXaDataSource());
        TrmConfig.initEntityManagerFactory(entityManagerFactory, "jpa", "rmJ");
        // The PostgreSQL type is passed explicitly because this factory wraps a bare db3 data
        // source rather than a pool.
        TrmConfig.initEntityManagerFactory(factory("rmP", ExampleApp.dataSource("db3")), "jpa-pg", "rmP", TrmXAResourceType.PostgreSQL);
    }

    private static SessionFactory factory(String rmid, XADataSource dataSource) {
        // Metadata access is turned off so that building the factory opens no connection. The
        // provider only returns a connection for a branch already enlisted on the current thread.
        Configuration configuration = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
                .setProperty("hibernate.boot.allow_jdbc_metadata_access", "false")
                .setProperty("example.rmid", rmid)
                .setProperty("hibernate.connection.provider_class", EnlistedConnectionProvider.class.getName());
        // The data source is put in as an object because setProperty only accepts strings.
        configuration.getProperties().put("hibernate.connection.datasource", dataSource);
        return configuration.buildSessionFactory();
    }

    /** Items whose value starts with prefix. */
    private static int items(String prefix) throws Exception {
        try (Connection connection = ExampleApp.dataSource("db3").getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM item WHERE value LIKE ?")) {
            // The prefix g/ matches all four rows g/1/0 to g/2/1 of one transaction.
            statement.setString(1, prefix + "%");
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }

    @AfterEach
    void clean() {
        TmsClientUtil.cleanThreadlocal();
    }

    @Test
    void entitiesPersistedByAParticipantCommitAndRollBackWithTheGlobalTransaction() throws Exception {
        assertSame(entityManagerFactory, TrmConfig.getEntityManagerFactory("jpa"));
        // Each pass writes one row through the JPA participant and one through the plain db1
        // participant. Both count 1 after commit and 0 after rollback.
        for (boolean commit : new boolean[]{true, false}) {
            TrmUserTransaction transaction = new TrmUserTransaction();
            transaction.begin();
            String gtrid = transaction.getTransactionID();
            Client client = TrmXAClientBuilder.newClient();
            client.target("http://localhost:8080/jpa-participant").request().post(Entity.text(""), String.class);
            client.target("http://localhost:8080/participant/db1").request().post(Entity.text(""), String.class);
            if (commit) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
            assertEquals(commit ? 1 : 0, Host.rows("db3", gtrid));
            assertEquals(commit ? 1 : 0, Host.rows("db1", gtrid));
        }
    }

    @Test
    void aPostgreSqlParticipantCalledTwiceCommitsOrRollsBackAllItsEntitiesAndClosesItsEntityManagers() throws Exception {
        for (boolean commit : new boolean[]{true, false}) {
            TrmUserTransaction transaction = new TrmUserTransaction();
            transaction.begin();
            String gtrid = transaction.getTransactionID();
            Client client = TrmXAClientBuilder.newClient();
            // Two calls each persist two items through their own EntityManager, so a commit leaves
            // 4 rows. The recorded list grows across both passes, and none of its EntityManagers
            // may still be open.
            for (int call = 1; call <= 2; call++) {
                client.target("http://localhost:8080/jpa-participant/pg").queryParam("call", call).request().post(Entity.text(""), String.class);
            }
            if (commit) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
            assertEquals(commit ? 4 : 0, items(gtrid + "/"));
            assertTrue(JpaParticipantResource.postgresEntityManagers.stream().noneMatch(EntityManager::isOpen));
        }
    }

    @Test
    void aPromotableInitiatorsEntityManagerRollsBackItsLocalTransaction() throws Exception {
        TrmConfig.isPromotable = true;
        try {
            TrmUserTransaction transaction = new TrmUserTransaction();
            // With promotion enabled, the EntityManager obtained on the initiator's own thread
            // runs a local transaction. Rolling back must end that transaction and discard the
            // flushed row.
            transaction.begin(true);
            EntityManager em = new TrmEntityManagerFactory().getEntityManagerByName("jpa");
            EntityTransaction local = em.getTransaction();
            Item item = new Item();
            item.value = "local/" + UUID.randomUUID();
            em.persist(item);
            em.flush();
            transaction.rollback();
            assertFalse(local.isActive());
            assertEquals(0, items(item.value));
        } finally {
            TrmConfig.isPromotable = false;
        }
    }

    @Test
    void anUnknownDataSourceNameGivesNoEntityManager() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        // The unregistered name yields no EntityManager, which the participant answers as "null".
        assertEquals("null", TrmXAClientBuilder.newClient().target("http://localhost:8080/jpa-participant").request().get(String.class));
        transaction.rollback();
    }
}
