/*
 * Runs the /initiator flow across db1 and db2 and counts rows by gtrid. A commit keeps every row,
 * while a rollback, or a participant that fails with 409, leaves none in either schema.
 */
package oracle.tmm.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.Host;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XaTransactionTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    @Test
    void commitLeavesTheRowsOfBothParticipantsAndAJoinedBranchCommitsBothRows() throws Exception {
        // db1 is called twice, so the second call joins the first branch: 2 rows in db1 and 1 in
        // db2.
        HttpResponse<String> response = Host.send("POST", "/initiator?call=db1&call=db2&call=db1", null);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(2, Host.rows("db1", Host.id(response)));
        assertEquals(1, Host.rows("db2", Host.id(response)));
    }

    @Test
    void rollbackAndAFailedParticipantLeaveNoRows() throws Exception {
        HttpResponse<String> rolledBack = Host.send("POST", "/initiator?call=db1&call=db2&rollback=true", null);
        assertEquals(200, rolledBack.statusCode(), rolledBack.body());
        assertEquals(0, Host.rows("db1", Host.id(rolledBack)));
        assertEquals(0, Host.rows("db2", Host.id(rolledBack)));

        // db2 is told to fail, so the initiator answers 409 and db1's row from the earlier call is
        // rolled back too.
        HttpResponse<String> failed = Host.send("POST", "/initiator?call=db1&call=db2&fail=db2", null);
        assertEquals(409, failed.statusCode(), failed.body());
        assertEquals(0, Host.rows("db1", Host.id(failed)));
        assertEquals(0, Host.rows("db2", Host.id(failed)));
    }
}
