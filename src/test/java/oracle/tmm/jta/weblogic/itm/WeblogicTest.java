/*
 * Tests the path where this host takes part in a transaction through
 * weblogic.transaction.TxHelper. TxHelper's static branches map gives each branch's state under
 * the key "<gtrid>:<bqual>". participate() sends a request to /echo/itm with the transaction's two
 * Link headers, so the host joins it as a participant. The tests check branch states after
 * participation, commit and rollback, and send recover and rollback requests to the coordinator
 * endpoints. off() turns support off and clears the WebLogic context and the thread-local after
 * each test.
 */
package oracle.tmm.jta.weblogic.itm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import jakarta.transaction.SystemException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.naming.InitialContext;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.transaction.TxHelper;
import weblogic.transaction.TxHelper.BranchState;

class WeblogicTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    @AfterEach
    void off() {
        TrmConfig.tmmWeblogicTxnSupport = false;
        WeblogicItmXaResource.initWeblogicContext(null, null);
        TmsClientUtil.cleanThreadlocal();
    }

    /** A request of the participant in transaction: answers its branch's xid. */
    private static String participate(TrmUserTransaction transaction) throws Exception {
        // Both the internal and the external Link relations are built from the coordinator
        // endpoint and the gtrid; the client is pinned to HTTP/1.1.
        String url = TrmConfig.tmsEndpoint + "/xa-transaction/" + transaction.getTransactionID();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/echo/itm"))
                .header("Link", "<" + url + ">; rel=\"https://otmm.oracle.com/xa-transaction/internal\",<"
                        + url + ">; rel=\"https://otmm.oracle.com/xa-transaction/external\"").build();
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // The body is the branch's xid string, which the tests compare with "0:<gtrid>:tmm1-1".
        return response.body();
    }

    private static BranchState state(TrmUserTransaction transaction) {
        // The key uses bqual tmm1-1, the one shown in participate's answer.
        return TxHelper.branches.get(transaction.getTransactionID() + ":tmm1-1");
    }

    @Test
    void aParticipantsBranchIsStartedEndedAndCompletedOnTheServerTransactionManager() throws Exception {
        TrmConfig.tmmWeblogicTxnSupport = true;
        TrmUserTransaction committed = new TrmUserTransaction();
        committed.begin();
        // Two requests in the same transaction answer the same xid and leave the branch ENDED each
        // time, so the second reuses the first branch. Commit then moves it to COMMITTED, and
        // rollback moves the second transaction's branch to ROLLEDBACK.
        assertEquals("0:" + committed.getTransactionID() + ":tmm1-1", participate(committed));
        assertEquals(BranchState.ENDED, state(committed));
        assertEquals("0:" + committed.getTransactionID() + ":tmm1-1", participate(committed));
        assertEquals(BranchState.ENDED, state(committed));
        committed.commit();
        assertEquals(BranchState.COMMITTED, state(committed));

        TrmUserTransaction rolledBack = new TrmUserTransaction();
        rolledBack.begin();
        participate(rolledBack);
        participate(rolledBack);
        rolledBack.rollback();
        assertEquals(BranchState.ROLLEDBACK, state(rolledBack));
    }

    @Test
    void afterInitWeblogicServerContextTheClientTransactionManagerIsUsed() throws Exception {
        // Setting the context turns tmmWeblogicTxnSupport on by itself, as the next assert checks,
        // so the flag is not set by hand here.
        TrmConfig.initWeblogicServerContext(new InitialContext(), "managed1");
        assertTrue(TrmConfig.tmmWeblogicTxnSupport);
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        participate(transaction);
        transaction.commit();
        assertEquals(BranchState.COMMITTED, state(transaction));
    }

    @Test
    void recoverAnswersThePreparedXidsWhoseBqualHoldsTheTmmIdAndRollbackAnswersEachBranchsStatus() throws Exception {
        // Prepares two branches of one gtrid directly on the interposed manager's XAResource, with
        // bquals tmm1-9 and other-1. Support is switched on only afterwards, and recovery must
        // list tmm1-9's xid but not other-1.
        XAResource resource = TxHelper.getServerInterposedTransactionManager().getXAResource();
        TrmXid ours = new TrmXid("g-recover", 0, "tmm1-9");
        TrmXid others = new TrmXid("g-recover", 0, "other-1");
        for (TrmXid xid : new TrmXid[]{ours, others}) {
            resource.start(xid, XAResource.TMNOFLAGS);
            resource.end(xid, XAResource.TMSUCCESS);
            resource.prepare(xid);
        }
        TrmConfig.tmmWeblogicTxnSupport = true;
        HttpResponse<String> recovered = Host.send("GET", "/microtx/tmm1/recover?rmids=rm3", null);
        assertEquals(200, recovered.statusCode(), recovered.body());
        assertTrue(recovered.body().contains("\"xid\":\"" + ours.contextString() + "\""), recovered.body());
        assertFalse(recovered.body().contains("other-1"), recovered.body());

        // The rollback names branch tmm1-9, gets XA_OK for it, and leaves that branch ROLLEDBACK
        // in the map.
        HttpResponse<String> rolledBack = Host.send("PUT", "/microtx/g-recover/rollback",
                "{\"branches\":[{\"resourceManagerId\":\"rm3\",\"bqual\":\"tmm1-9\"}]}");
        assertEquals(200, rolledBack.statusCode(), rolledBack.body());
        assertTrue(rolledBack.body().contains("{\"bqual\":\"tmm1-9\",\"status\":\"XA_OK\"}"), rolledBack.body());
        assertEquals(BranchState.ROLLEDBACK, TxHelper.branches.get("g-recover:tmm1-9"));
    }

    @Test
    void withWeblogicSupportOffTheInterposedCallsFail() {
        // With support off, which is the state off() leaves, xaop throws XAException and
        // afterEnlist throws SystemException, even with one branch in the payload.
        assertThrows(XAException.class, () -> ItmXaResource.xaop("g", "b", XAOperation.PREPARE, null, false, null));
        TcsEnlistedResponsePayload enlisted = new TcsEnlistedResponsePayload();
        enlisted.branches.add(new TcsEnlistedResponsePayload.Branch());
        assertThrows(SystemException.class, () -> ItmXaResourceManager.afterEnlist("g", 201, enlisted, null));
    }
}
