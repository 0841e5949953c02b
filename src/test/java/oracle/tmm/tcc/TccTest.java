/*
 * Tests the host's TCC support. book() posts to /tcc/initiator and splits the space-separated
 * answer: word 0 is the outcome and words 2 and 3 are reservation ids whose state is read back.
 * Other tests call a TCC method on /echo/tcc with and without a Link header. The last test drives
 * TccClient and TrmTccTransaction directly to check their exceptions and final status.
 */
package oracle.tmm.tcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.TccParticipant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TccTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    private static String[] book(String query) throws Exception {
        HttpResponse<String> response = Host.send("POST", "/tcc/initiator?" + query, null);
        assertEquals(200, response.statusCode(), response.body());
        return response.body().split(" ");
    }

    @Test
    void everyParticipantCollectedDuringTheRequestIsConfirmedOrCancelled() throws Exception {
        // seats=2 answers four words, so two reservation ids follow the first two words; both read
        // back as confirmed. With cancel=true the answer starts with Cancelled and the reservation
        // reads cancelled.
        String[] confirmed = book("seats=2");
        assertEquals("Confirmed", confirmed[0]);
        assertEquals(4, confirmed.length);
        assertEquals("confirmed", Host.send("GET", "/tcc/reservations/" + confirmed[2], null).body());
        assertEquals("confirmed", Host.send("GET", "/tcc/reservations/" + confirmed[3], null).body());

        String[] cancelled = book("seats=1&cancel=true");
        assertEquals("Cancelled", cancelled[0]);
        assertEquals("cancelled", Host.send("GET", "/tcc/reservations/" + cancelled[2], null).body());
    }

    @Test
    void aTccMethodOfAClassWithoutTccStartsOrJoinsATransactionWithItsTimeLimit() throws Exception {
        // Without a Link header the method starts its own transaction, and the body ends with its
        // time limit, 5000. With a Link naming t1, it joins t1 instead and answers "t1 5000".
        HttpResponse<String> started = Host.send("POST", "/echo/tcc", null);
        assertEquals(200, started.statusCode(), started.body());
        assertTrue(started.body().endsWith(" 5000"), started.body());

        HttpRequest join = HttpRequest.newBuilder(URI.create("http://localhost:8080/echo/tcc")).POST(HttpRequest.BodyPublishers.noBody())
                .header("Link", "<http://localhost:9000/tcc-transaction/t1>; rel=\"https://otmm.oracle.com/tcc-transaction\"").build();
        assertEquals("t1 5000", HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(join, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void unknownTransactionsAndMixedOutcomesGiveTheirExceptions() throws Exception {
        // Without a transaction, confirm fails as unknown, and a fresh TrmTccTransaction(0) has no
        // state to report.
        assertThrows(TccUnknownTransactionException.class, TccClient::confirm);
        TrmTccTransaction transaction = new TrmTccTransaction(0);
        assertThrows(TccUnknownTransactionException.class, transaction::getTransactionState);
        // The participant URI names no existing reservation, so confirm fails for it. The
        // exception lists that participant, and the status becomes Heuristic.
        transaction.addTccParticipant(new TccParticipant("http://localhost:8080/tcc/reservations/none", 1000));
        TccHeuristicException mixed = assertThrows(TccHeuristicException.class, () -> transaction.confirm(new ConfirmRequest(new ArrayList<>())));
        assertEquals("http://localhost:8080/tcc/reservations/none", mixed.getParticipants().get(0).getUri());
        assertEquals(TccTransactionStatus.Heuristic, transaction.getTransactionState().getStatus());
    }
}
