package oracle.tmm.jta.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import example.Host;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;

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
        Configuration configuration = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect")
                .setProperty("hibernate.boot.allow_jdbc_metadata_access", "false")
                .setProperty("hibernate.connection.provider_class", EnlistedConnectionProvider.class.getName());
        configuration.getProperties().put("hibernate.connection.datasource", TrmConfig.initXaDataSource());
        entityManagerFactory = configuration.buildSessionFactory();
        TrmConfig.initEntityManagerFactory(entityManagerFactory, "jpa", "rmJ");
    }

    @AfterEach
    void clean() {
        TmsClientUtil.cleanThreadlocal();
    }

    @Test
    void entitiesPersistedByAParticipantCommitAndRollBackWithTheGlobalTransaction() throws Exception {
        assertSame(entityManagerFactory, TrmConfig.getEntityManagerFactory("jpa"));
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
    void anUnknownDataSourceNameGivesNoEntityManager() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        assertEquals("null", TrmXAClientBuilder.newClient().target("http://localhost:8080/jpa-participant").request().get(String.class));
        transaction.rollback();
    }
}
