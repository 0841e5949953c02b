/*
 * Drives the participant's callback endpoints under /microtx over HTTP. Branches are addressed by
 * gtrid in the path and by a JSON list of rmid and bqual in the body. One test prepares a db1
 * branch directly through XA, so it is left in doubt. It then sees recover list that branch and a
 * commit callback complete it. The others check the status codes and XA status names given for
 * unknown rmids and unknown branches, and check that a body on a microtx path arrives byte for
 * byte.
 */
package oracle.tmm.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleApp;
import example.Host;

import java.net.http.HttpResponse;
import java.sql.Statement;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallbacksTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    /**
     * For example, branch("rm1", "tmm1-7") gives
     * {"branches":[{"resourceManagerId":"rm1","bqual":"tmm1-7"}]}. Values are pasted in unescaped,
     * so they must not contain quotes.
     */
    private static String branch(String rmid, String bqual) {
        return "{\"branches\":[{\"resourceManagerId\":\"" + rmid + "\",\"bqual\":\"" + bqual + "\"}]}";
    }

    @Test
    void aBranchOfAnUnknownRmidIsRefusedWith412() throws Exception {
        // No resource manager is registered as nope, so prepare, commit and rollback each answer
        // 412 with status NonXA_Exception.
        HttpResponse<String> response = Host.send("PUT", "/microtx/g1/prepare", branch("nope", "b1"));
        assertEquals(412, response.statusCode());
        assertTrue(response.body().contains("\"status\":\"NonXA_Exception\""), response.body());
        assertEquals(412, Host.send("PUT", "/microtx/g1/commit", branch("nope", "b1")).statusCode());
        assertEquals(412, Host.send("PUT", "/microtx/g1/rollback", branch("nope", "b1")).statusCode());
    }

    @Test
    void recoverListsAPreparedBranchUntilItIsCommitted() throws Exception {
        String gtrid = UUID.randomUUID().toString();
        // A random gtrid keeps this test's row apart from other runs. The recover calls below show
        // that path segment tmm1 lists this branch, whose bqual is tmm1-7, while segment other
        // does not.
        TrmXid xid = new TrmXid(gtrid, 0, "tmm1-7");
        XAConnection xaConnection = ExampleApp.dataSource("db1").getXAConnection();
        XAResource xaResource = xaConnection.getXAResource();
        xaResource.start(xid, XAResource.TMNOFLAGS);
        try (Statement statement = xaConnection.getConnection().createStatement()) {
            statement.executeUpdate("INSERT INTO item (value) VALUES ('" + gtrid + "')");
        }
        xaResource.end(xid, XAResource.TMSUCCESS);
        // Preparing and then closing the XA connection leaves the branch prepared in db1 and held
        // by no session, so only XA recover can find it.
        xaResource.prepare(xid);
        xaConnection.close();

        HttpResponse<String> recovered = Host.send("GET", "/microtx/tmm1/recover?rmids=rm1", null);
        assertEquals(200, recovered.statusCode());
        assertTrue(recovered.body().contains("\"xid\":\"" + xid.contextString() + "\""), recovered.body());
        assertFalse(Host.send("GET", "/microtx/other/recover?rmids=rm1", null).body().contains(gtrid));

        // The commit callback names the same rmid and bqual as the prepared branch. Afterwards db1
        // holds the row once and recover no longer lists the gtrid.
        HttpResponse<String> committed = Host.send("PUT", "/microtx/" + gtrid + "/commit", branch("rm1", "tmm1-7"));
        assertEquals(200, committed.statusCode());
        assertTrue(committed.body().contains("\"status\":\"XA_OK\""), committed.body());
        assertEquals(1, Host.rows("db1", gtrid));
        assertFalse(Host.send("GET", "/microtx/tmm1/recover?rmids=rm1", null).body().contains(gtrid));

        // Committing the finished branch again answers 404. Recover with an unknown rmid answers
        // 404 with XAER_NOTA, and recover with no rmids parameter answers 500.
        assertEquals(404, Host.send("PUT", "/microtx/" + gtrid + "/commit", branch("rm1", "tmm1-7")).statusCode());
        HttpResponse<String> unknownRmid = Host.send("GET", "/microtx/tmm1/recover?rmids=nope", null);
        assertEquals(404, unknownRmid.statusCode());
        assertTrue(unknownRmid.body().contains("XAER_NOTA"), unknownRmid.body());
        assertEquals(500, Host.send("GET", "/microtx/tmm1/recover", null).statusCode());
    }

    @Test
    void theBodyOfAMicrotxRequestReachesTheResourceAsItWasSent() throws Exception {
        // A CRLF, a non-ASCII character and a trailing newline would show any re-encoding or
        // trimming of the body on its way to the resource.
        String body = "{\"branches\":[]}\r\n\u00e9\n";
        assertEquals(body, Host.send("POST", "/echo/microtx/body", body).body());
    }

    @Test
    void forgetAnswersAsTheResourceManagerDoes() throws Exception {
        // A fresh random gtrid has no branch in rm1, so forget answers 404 with XAER_NOTA.
        HttpResponse<String> forgotten = Host.send("DELETE", "/microtx/" + UUID.randomUUID(), branch("rm1", "tmm1-1"));
        assertEquals(404, forgotten.statusCode());
        assertTrue(forgotten.body().contains("\"status\":\"XAER_NOTA\""), forgotten.body());
    }
}
