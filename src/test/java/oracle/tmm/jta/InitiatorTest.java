/*
 * Exercises TrmUserTransaction as an initiator against the hosts that Host starts. It checks
 * status changes, suspend and resume, rollback-only, and the IllegalStateException each call
 * throws when no transaction exists. It also checks the headers TrmXAClientBuilder and the echo
 * forwarding add to outgoing calls, the exceptions raised for refusals from the coordinator, and
 * registering a synchronization. The current transaction lives in a thread-local, so every test
 * clears it afterwards, and the no-transaction test runs on a new thread.
 */
package oracle.tmm.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import example.Host;

import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.FutureTask;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TooManyRequestsException;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InitiatorTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    /**
     * JUnit runs these tests on one thread by default. A transaction left over in the thread-local
     * would make the next test's begin throw IllegalStateException, as the first test shows.
     */
    @AfterEach
    void clean() {
        TmsClientUtil.cleanThreadlocal();
    }

    @Test
    void statusRollbackOnlyAndSuspendResumeOfAGlobalTransaction() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        String gtrid = transaction.getTransactionID();
        assertEquals(Status.STATUS_ACTIVE, transaction.getStatus());
        // The thread already holds an active transaction, so a second begin on it throws. Changing
        // the timeout of a transaction that is already active is refused in the same way.
        assertThrows(IllegalStateException.class, () -> new TrmUserTransaction().begin());
        assertThrows(IllegalStateException.class, () -> transaction.setTransactionTimeout(5));

        // Suspend empties the thread-local and resume puts the very same object back. A second
        // resume throws because the thread already holds that transaction again.
        transaction.suspend();
        assertNull(ThreadLocalUserTransaction.get());
        transaction.resume();
        assertSame(transaction, ThreadLocalUserTransaction.get());
        assertThrows(IllegalStateException.class, transaction::resume);

        // Once marked rollback-only, commit throws RollbackException, and the coordinator records
        // the gtrid as Rolledback instead of committing it.
        transaction.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, transaction.getStatus());
        assertThrows(RollbackException.class, transaction::commit);
        assertEquals("Rolledback", Host.coordinator.transaction(gtrid).status);
    }

    @Test
    void withoutATransactionTheCallsFailAsTheInterfaceSaysOnAThreadThatNeverBeganOne() throws Exception {
        // The calls run on a new thread, whose thread-local has never held a transaction.
        // calls.get() rethrows any failed assertion from that thread wrapped in an
        // ExecutionException, so the test still fails.
        FutureTask<Void> calls = new FutureTask<>(() -> {
            TrmUserTransaction transaction = new TrmUserTransaction();
            assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
            assertThrows(IllegalStateException.class, transaction::commit);
            assertThrows(IllegalStateException.class, transaction::rollback);
            assertThrows(IllegalStateException.class, transaction::setRollbackOnly);
            assertThrows(IllegalStateException.class, transaction::suspend);
            assertThrows(IllegalStateException.class, transaction::getTransactionID);
            return null;
        });
        new Thread(calls).start();
        calls.get();
    }

    @Test
    void anOutgoingCallCarriesTheTransactionAndTheInboundTraceAndAuthorization() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        // The echo resource answers the headers it received. With an active transaction the client
        // adds two Link headers to the coordinator's transaction URL, one with rel internal and
        // one with rel external, and also adds the transaction id header.
        String seen = TrmXAClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
        String url = TrmConfig.tmsEndpoint + "/xa-transaction/" + transaction.getTransactionID();
        assertTrue(seen.contains("<" + url + ">; rel=\"https://otmm.oracle.com/xa-transaction/internal\""), seen);
        assertTrue(seen.contains("<" + url + ">; rel=\"https://otmm.oracle.com/xa-transaction/external\""), seen);
        assertTrue(seen.contains("oracle-tmm-txn-id=[" + transaction.getTransactionID() + "]"), seen);
        transaction.rollback();

        // This request carries no transaction. /echo/forward calls /echo with its own Jersey
        // client, and the traceparent, authorization and tx-token headers of this inbound request
        // still reach /echo.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/echo/forward"))
                .header("traceparent", "00-abc-01").header("authorization", "Bearer t1").header("oracle-tmm-tx-token", "tok").build();
        String forwarded = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(forwarded.contains("traceparent=[00-abc-01]"), forwarded);
        assertTrue(forwarded.contains("authorization=[Bearer t1]"), forwarded);
        assertTrue(forwarded.contains("oracle-tmm-tx-token=[tok]"), forwarded);

        // on a call with a transaction id, the saved authz token is the authorization
        HttpRequest withToken = HttpRequest.newBuilder(URI.create("http://localhost:8080/echo/forward/g1"))
                .header("authorization", "Bearer t1").header("oracle-tmm-authz-token", "Bearer t2").build();
        // Because forward/g1 sets a transaction id, /echo sees the authorization Bearer t2, taken
        // from the authz token header, instead of the inbound Bearer t1.
        String withTokenForwarded = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(withToken, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(withTokenForwarded.contains("authorization=[Bearer t2]"), withTokenForwarded);
    }

    @Test
    void theCoordinatorsRefusalsGiveTheirOwnExceptions() throws Exception {
        // A coordinator answer holding only a txid, and the JSON literal null, both map to
        // SystemException.
        assertInstanceOf(SystemException.class, TrmTCSResponse.getException("{\"txid\":\"t\"}"));
        assertInstanceOf(SystemException.class, TrmTCSResponse.getException("null"));

        // A local server on a free port answers 429 with no body to every request, so begin
        // against it must throw TooManyRequestsException.
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        busy.start();
        // tmsEndpoint is static and shared by every test in the JVM, so it is restored in finally
        // before the server stops, even when the assertion fails.
        String coordinator = TrmConfig.tmsEndpoint;
        TrmConfig.tmsEndpoint = "http://localhost:" + busy.getAddress().getPort();
        try {
            assertThrows(TooManyRequestsException.class, () -> new TrmUserTransaction().begin());
        } finally {
            TrmConfig.tmsEndpoint = coordinator;
            busy.stop(0);
        }
    }

    @Test
    void aSynchronizationIsRegisteredWithTheCoordinator() throws Exception {
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        // The coordinator's first sync link for the transaction must begin with the configured
        // callback URL plus the registered path /sync, in angle brackets.
        TrmRegisterSynchronization.register(new TrmXid(transaction.getTransactionID(), 0, "b"), "/sync");
        assertTrue(Host.coordinator.transaction(transaction.getTransactionID()).syncLinks.get(0)
                .startsWith("<" + TrmConfig.callbackUrl + "/sync>"));
        transaction.rollback();
        // A null xid makes register fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> TrmRegisterSynchronization.register((TrmXid) null, "/sync"));
    }
}
