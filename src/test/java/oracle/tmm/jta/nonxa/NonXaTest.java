/*
 * Tests the non-XA participant path of this host, where participant llr1 writes to schema db3
 * either as an LLR branch or as an LRC branch. An LLR branch leaves a row in LLR_COMMIT_RECORD
 * keyed by gtrid, and an LRC branch leaves none. host() starts the shared Host once and creates
 * that table from a SQL resource. Each test then switches the static TrmConfig flags through
 * nonXa, drives transactions over HTTP or through a TrmUserTransaction, and checks the rows, the
 * commit records and the coordinator's recover and prepare answers. xaAgain puts the XA defaults
 * back after every test, because those TrmConfig fields are static and outlive the test that set
 * them.
 */
package oracle.tmm.jta.nonxa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleApp;
import example.Host;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** This host's participant llr1 (schema db3) as an LLR or LRC branch. */
class NonXaTest {
    /**
     * One data source serves every query in these tests; host() sets its current schema to db3, so
     * unqualified names such as LLR_COMMIT_RECORD resolve there.
     */
    static PGSimpleDataSource dataSource = new PGSimpleDataSource();

    @BeforeAll
    static void host() throws Exception {
        Host.start();
        dataSource.setUrl(ExampleApp.DB_URL);
        dataSource.setUser(ExampleApp.DB_USER);
        dataSource.setPassword(ExampleApp.DB_PASSWORD);
        dataSource.setCurrentSchema("db3");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Runs the whole SQL resource as one statement, decoding its bytes with the platform
            // default charset; it must run before any test calls commitRecord, whose query needs
            // the table.
            statement.execute(new String(NonXaTest.class.getResourceAsStream("/sql/llr_commit_record.sql").readAllBytes()));
        }
    }

    @AfterEach
    void xaAgain() {
        // Restores what the other test classes expect: XA on, LLR and LRC off, resource manager
        // rm3 and the longer record interval. It then registers a null data source and clears the
        // thread-local state, so the next test does not inherit this one's non-XA data source or
        // transaction.
        TrmConfig.xaTxXASupport = true;
        TrmConfig.xaTxLLRSupport = false;
        TrmConfig.xaTxLRCSupport = false;
        TrmConfig.resourceManagerId = "rm3";
        TrmConfig.LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL = 7_200_000;
        TrmNonXAResourceManager.registerNonXaDataSource(null);
        TmsClientUtil.cleanThreadlocal();
    }

    /**
     * Makes this host participant llr1 in non-XA mode; llr picks LLR and otherwise LRC, so exactly
     * one of the two flags is true. With withDataSource false, initNonXaDataSource is skipped, and
     * the third test then reads the calls recorded by RecordingNonXAResource instead.
     */
    private static void nonXa(boolean llr, boolean withDataSource) throws Exception {
        TrmConfig.xaTxXASupport = false;
        TrmConfig.xaTxLLRSupport = llr;
        TrmConfig.xaTxLRCSupport = !llr;
        TrmConfig.resourceManagerId = "llr1";
        if (withDataSource) {
            TrmConfig.initNonXaDataSource(dataSource);
        }
    }

    private static String commitRecord(String gtrid) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT RECORDSTR FROM LLR_COMMIT_RECORD WHERE GTRID = '" + gtrid + "'")) {
            // Answers null when no row exists for gtrid; if there are several rows, only the first
            // one is read.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    /** Sessions of the database left idle in a transaction. */
    private static int idleInTransaction() throws Exception {
        // pg_stat_activity counts sessions of the whole server, not just this schema, so callers
        // compare counts taken before and after rather than expect zero.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE state = 'idle in transaction'")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /** Waits for the asynchronous deletion of gtrid's commit record. */
    private static void assertDeleted(String gtrid) throws Exception {
        // Polls at most 50 times, 100 ms apart, which is about five seconds, and stops as soon as
        // the record is gone; the final assert fails only if the record is still there.
        for (int i = 0; i < 50 && commitRecord(gtrid) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(commitRecord(gtrid));
    }

    /**
     * Two llr calls in one transaction write two db3 rows and one commit record whose RECORDSTR
     * equals the gtrid. The unchanged idle count shows that no session was left idle in a
     * transaction.
     */
    @Test
    void anLlrBranchCommitsLastWithItsCommitRecordAndRollsBackWithTheXaBranch() throws Exception {
        nonXa(true, true);
        int idle = idleInTransaction();
        HttpResponse<String> committed = Host.send("POST", "/initiator?call=db1&call=llr&call=llr", null);
        assertEquals(200, committed.statusCode(), committed.body());
        assertEquals(2, Host.rows("db3", Host.id(committed)));
        assertEquals(idle, idleInTransaction());
        assertEquals(1, Host.rows("db1", Host.id(committed)));
        assertEquals(Host.id(committed), commitRecord(Host.id(committed)));

        // Recovery of llr1 must list that commit record, while a prepare naming an llr1 branch is
        // refused with 412.
        HttpResponse<String> recovered = Host.send("GET", "/microtx/tmm1/recover?rmids=llr1", null);
        assertEquals(200, recovered.statusCode());
        assertTrue(recovered.body().contains("\"commitRecord\":\"" + Host.id(committed) + "\""), recovered.body());
        HttpResponse<String> prepared = Host.send("PUT", "/microtx/g/prepare", "{\"branches\":[{\"resourceManagerId\":\"llr1\",\"bqual\":\"b\"}]}");
        assertEquals(412, prepared.statusCode());

        // With rollback=true, neither the db1 XA branch nor the db3 LLR branch keeps a row for
        // that gtrid.
        HttpResponse<String> rolledBack = Host.send("POST", "/initiator?call=db1&call=llr&rollback=true", null);
        assertEquals(0, Host.rows("db3", Host.id(rolledBack)));
        assertEquals(0, Host.rows("db1", Host.id(rolledBack)));

        // with records expiring at once, the next commit's sweep deletes the one committed before
        // the last sweep, and recover the rest
        TrmConfig.LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL = 1;
        String first = Host.id(Host.send("POST", "/initiator?call=llr", null));
        String second = Host.id(Host.send("POST", "/initiator?call=llr", null));
        assertDeleted(first);
        // Deletion is asynchronous, so both checks poll through assertDeleted instead of reading
        // once.
        assertEquals(200, Host.send("GET", "/microtx/tmm1/recover?rmids=llr1", null).statusCode());
        assertDeleted(second);
    }

    /**
     * The same two writes under LRC leave two db3 rows and no commit record. Recovering llr1 is
     * then refused, with a body naming NonXA_Exception.
     */
    @Test
    void anLrcBranchCommitsWithoutACommitRecordAndRefusesRecovery() throws Exception {
        nonXa(false, true);
        HttpResponse<String> committed = Host.send("POST", "/initiator?call=lrc&call=lrc", null);
        assertEquals(2, Host.rows("db3", Host.id(committed)));
        assertEquals(null, commitRecord(Host.id(committed)));
        HttpResponse<String> rolledBack = Host.send("POST", "/initiator?call=lrc&rollback=true", null);
        assertEquals(0, Host.rows("db3", Host.id(rolledBack)));
        HttpResponse<String> recovered = Host.send("GET", "/microtx/tmm1/recover?rmids=llr1", null);
        assertNotEquals(200, recovered.statusCode());
        assertTrue(recovered.body().contains("NonXA_Exception"), recovered.body());
    }

    @Test
    void theApplicationsNonXaResourceIsBegunCommittedAndRolledBackWithTheXid() throws Exception {
        nonXa(true, false);
        // Runs once committing and once rolling back. Only the last two entries are checked,
        // because calls is static and keeps entries from earlier runs. On commit the gtrid appears
        // twice, because RecordingNonXAResource records "commit <gtrid> <record>" and the record
        // here is the gtrid.
        for (boolean commit : new boolean[]{true, false}) {
            TrmUserTransaction transaction = new TrmUserTransaction();
            transaction.begin();
            String gtrid = transaction.getTransactionID();
            // An outgoing call made while the transaction is active; the expected list then begins
            // with begin for this gtrid.
            TrmXAClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
            if (commit) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
            List<String> calls = RecordingNonXAResource.calls;
            assertEquals(List.of("begin " + gtrid, commit ? "commit " + gtrid + " " + gtrid : "rollback " + gtrid),
                    calls.subList(calls.size() - 2, calls.size()));
        }
    }
}
