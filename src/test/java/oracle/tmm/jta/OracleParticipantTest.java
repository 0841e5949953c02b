/*
 * Runs transactions in which the participant configured only by the URL setting (rm3) takes part
 * alongside db1. The tests cover a branch resumed by a later call, leaked sessions after
 * database-type checks, the injected XA connection, and instance names in enlist payloads. They
 * also cover promotable transactions that stay local until an outgoing call or a second resource
 * forces a global one. TrmConfig.isPromotable and tmsEndpoint are static, so each test that
 * changes them restores them in finally.
 */
package oracle.tmm.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleApp;
import example.Host;

import jakarta.ws.rs.ProcessingException;

import java.net.http.HttpResponse;
import java.util.UUID;

import javax.sql.XADataSource;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.util.TmmDBUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The participant configured only by the URL setting (rm3) is of the Oracle type: the stand-in. */
class OracleParticipantTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    @AfterEach
    void clean() {
        TmsClientUtil.cleanThreadlocal();
    }

    @Test
    void theConfiguredPoolsBranchIsResumedByALaterRequestAndCompletesWithTheOthers() throws Exception {
        // In one transaction db3 is called, then db1, then db3 again. The second db3 call resumes
        // the first branch, so db3 holds 2 rows and db1 holds 1, each keyed by the gtrid that
        // Host.id takes from the last word of the body.
        HttpResponse<String> committed = Host.send("POST", "/initiator?call=db3&call=db1&call=db3", null);
        assertEquals(200, committed.statusCode(), committed.body());
        assertEquals(2, Host.rows("db3", Host.id(committed)));
        assertEquals(1, Host.rows("db1", Host.id(committed)));

        // The same three calls with rollback=true leave 0 rows under that gtrid in both schemas.
        HttpResponse<String> rolledBack = Host.send("POST", "/initiator?call=db3&call=db1&call=db3&rollback=true", null);
        assertEquals(0, Host.rows("db3", Host.id(rolledBack)));
        assertEquals(0, Host.rows("db1", Host.id(rolledBack)));
    }

    @Test
    void checkingWhetherADataSourceIsOracleLeavesNoSessionOpen() throws Exception {
        // The session count is taken before and after three checks. A count that grows would mean
        // each isOracleDatabase call leaves its connection open.
        int sessions = Host.sessions();
        for (int i = 0; i < 3; i++) {
            assertFalse(TmmDBUtils.isOracleDatabase(ExampleApp.dataSource("db1")));
        }
        assertTrue(Host.sessions() <= sessions);
    }

    @Test
    void theXaConnectionProducedForTheRequestIsTheEnlistedOne() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        // /echo/xa first obtains the enlisted connection, then compares XAResources. "true" means
        // the injected XA connection belongs to the branch this request enlisted.
        assertEquals("true", TrmXAClientBuilder.newClient().target("http://localhost:8080/echo/xa").request().get(String.class));
        transaction.rollback();
    }

    @Test
    void aRacResourceEnlistsWithItsInstanceName() throws Exception {
        // The pool built from the URL setting is registered a second time under rmid rac, marked
        // as RAC.
        XADataSource pool = TrmConfig.initXaDataSource();
        DataSourceInfo info = new DataSourceInfo("rac");
        info.setRAC();
        TrmConfig.initXaDataSource(pool, info);
        String instanceName = CoordinatorPayloadBuilder.getRmInstanceName("rac", pool.getXAConnection());
        assertEquals("15/main".isEmpty(), instanceName == null || instanceName.isEmpty());
        // The enlist payload for rac carries the instance name it was given. For rm3, which is not
        // marked RAC, the payload's instance name is null even though a name was passed.
        assertEquals(instanceName, CoordinatorPayloadBuilder.buildEnlistPayload("cb", "rac", instanceName).resourceManagers.get(0).getInstanceName());
        assertEquals(null, CoordinatorPayloadBuilder.buildEnlistPayload("cb", "rm3", instanceName).resourceManagers.get(0).getInstanceName());
    }

    @Test
    void aPromotableTransactionStaysLocalUntilACallOrASecondResourceJoinsIt() throws Exception {
        TrmConfig.isPromotable = true;
        try {
            int transactions = Host.coordinator.transactionCount();
            String local = UUID.randomUUID().toString();
            // With only own set, the initiator writes to db3 in a local transaction and answers
            // "committed -" with no gtrid. The unchanged transaction count checked later shows
            // that the coordinator was never asked.
            HttpResponse<String> committed = Host.send("POST", "/initiator?own=" + local, null);
            assertEquals("committed -", committed.body());
            assertEquals(1, Host.rows("db3", local));
            String localRollback = UUID.randomUUID().toString();
            // Three local rollbacks must leave no row and no extra sessions, so each rollback
            // releases its connection.
            int sessions = Host.sessions();
            for (int i = 0; i < 3; i++) {
                assertEquals("rolled back -", Host.send("POST", "/initiator?rollback=true&own=" + localRollback, null).body());
            }
            assertEquals(0, Host.rows("db3", localRollback));
            assertTrue(Host.sessions() <= sessions);
            for (boolean commit : new boolean[]{true, false}) {
                TrmUserTransaction empty = new TrmUserTransaction();
                empty.begin();
                if (commit) {
                    empty.commit();
                } else {
                    empty.rollback();
                }
            }
            assertEquals(transactions, Host.coordinator.transactionCount());

            String promoted = UUID.randomUUID().toString();
            // An outgoing call to db1 promotes the transaction. The coordinator records the gtrid
            // as Committed, and the row written before promotion commits with it.
            HttpResponse<String> withCall = Host.send("POST", "/initiator?call=db1&own=" + promoted, null);
            assertEquals(200, withCall.statusCode(), withCall.body());
            assertEquals(1, Host.rows("db3", promoted));
            assertEquals(1, Host.rows("db1", Host.id(withCall)));
            assertEquals("Committed", Host.coordinator.transaction(Host.id(withCall)).status);

            String secondResource = UUID.randomUUID().toString();
            // A second local resource joining the transaction also forces promotion, and both the
            // db3 and db1 rows commit.
            HttpResponse<String> withDb1 = Host.send("POST", "/initiator?ownDb1=true&own=" + secondResource, null);
            assertEquals(200, withDb1.statusCode(), withDb1.body());
            assertEquals(1, Host.rows("db3", secondResource));
            assertEquals(1, Host.rows("db1", secondResource));

            String failed = UUID.randomUUID().toString();
            // When db1 fails after promotion, the db3 row written before the promotion is rolled
            // back as well.
            Host.send("POST", "/initiator?call=db1&fail=db1&own=" + failed, null);
            assertEquals(0, Host.rows("db3", failed));
        } finally {
            TrmConfig.isPromotable = false;
        }
    }

    @Test
    void aPromotionThatCannotReachTheCoordinatorFailsTheCallAndKeepsTheTransaction() throws Exception {
        TrmConfig.isPromotable = true;
        String coordinator = TrmConfig.tmsEndpoint;
        try {
            TrmUserTransaction transaction = new TrmUserTransaction();
            transaction.begin();
            // Port 1 has no coordinator, so promotion on the first outgoing call fails with
            // ProcessingException. The transaction stays on the thread, and after the endpoint is
            // restored the next call carries the same gtrid.
            TrmConfig.tmsEndpoint = "http://localhost:1";
            assertThrows(ProcessingException.class, () -> TrmXAClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class));
            TrmConfig.tmsEndpoint = coordinator;
            String seen = TrmXAClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
            assertTrue(seen.contains("oracle-tmm-txn-id=[" + transaction.getTransactionID() + "]"), seen);
            transaction.rollback();
        } finally {
            TrmConfig.tmsEndpoint = coordinator;
            TrmConfig.isPromotable = false;
        }
    }
}
