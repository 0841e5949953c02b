/*
 * Checks how @Transactional on TransactionalBeans drives the library's global transactions. In
 * most tests the work calls participant db1 over HTTP, and the test then reads the coordinator's
 * status for that gtrid and the rows db1 wrote. The current transaction is read from
 * ThreadLocalUserTransaction, which shows whether a method began, joined, suspended or resumed
 * one. clean() clears that thread-local after each test, so a test that fails midway does not hand
 * its transaction to the next.
 */
package oracle.tmm.jta.transactional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.TransactionRequiredException;
import jakarta.transaction.TransactionalException;
import jakarta.ws.rs.client.Entity;

import java.io.FileNotFoundException;
import java.io.IOException;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.TrmXAClientBuilder;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.nonxa.RecordingNonXAResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransactionalTest {
    static TransactionalBeans beans;

    @BeforeAll
    static void host() throws Exception {
        Host.start();
        beans = CDI.current().select(TransactionalBeans.class).get();
    }

    @AfterEach
    void clean() {
        TmsClientUtil.cleanThreadlocal();
    }

    /** Calls participant db1, which writes the gtrid, and answers the gtrid. */
    private static String callParticipant() {
        // The post through TrmXAClientBuilder carries the current transaction to db1. The gtrid
        // then comes from ThreadLocalUserTransaction.get(), which the tests call only while a
        // transaction is active.
        TrmXAClientBuilder.newClient().target("http://localhost:8080/participant/db1").request().post(Entity.text(""), String.class);
        return ThreadLocalUserTransaction.get().getTransactionID();
    }

    /** The transaction headers an outgoing call carries. */
    private static String echo() {
        // The body lists the outgoing headers; the tests look for "Link=null" as proof that no
        // transaction was propagated.
        return TrmXAClientBuilder.newClient().target("http://localhost:8080/echo").request().get(String.class);
    }

    private static String status(String gtrid) {
        // Reads the status from the host's coordinator; the values these tests expect are Created,
        // Committed and Rolledback.
        return Host.coordinator.transaction(gtrid).status;
    }

    @Test
    void requiredBeginsAndCommitsAGlobalTransactionOrJoinsTheCallersOne() throws Exception {
        String gtrid = beans.required(TransactionalTest::callParticipant);
        assertEquals("Committed", status(gtrid));
        assertEquals(1, Host.rows("db1", gtrid));

        // A one-element array lets the lambda pass the inner gtrid out, since a captured local
        // must be effectively final.
        String[] inner = new String[1];
        String outer = beans.required(() -> {
            // The nested required call joins the outer transaction, so its gtrid equals the outer
            // one. It stays Created until the outer method returns and commits, after which the
            // thread holds no transaction.
            inner[0] = beans.required(TransactionalTest::callParticipant);
            assertEquals("Created", status(inner[0]));
            return ThreadLocalUserTransaction.get().getTransactionID();
        });
        assertEquals(outer, inner[0]);
        assertEquals("Committed", status(outer));
        assertNull(ThreadLocalUserTransaction.get());
    }

    @Test
    void requiresNewAndNotSupportedGiveTheCallersTransactionBackWhateverTheMethodDoes() throws Exception {
        String outerGtrid = beans.required(() -> {
            TrmUserTransaction outer = ThreadLocalUserTransaction.get();
            // requiresNew runs a separate transaction, which is committed on return; afterwards
            // the very same outer object is back on the thread.
            String inner = beans.requiresNew(TransactionalTest::callParticipant);
            assertNotEquals(outer.getTransactionID(), inner);
            assertEquals("Committed", status(inner));
            assertSame(outer, ThreadLocalUserTransaction.get());
            // notSupported suspends the outer transaction, so the work sees none and its outgoing
            // calls carry no Link header.
            assertNull(beans.notSupported(ThreadLocalUserTransaction::get));
            assertSame(outer, ThreadLocalUserTransaction.get());
            assertTrue(beans.notSupported(TransactionalTest::echo).contains("Link=null"));

            String[] failed = new String[1];
            // A requiresNew whose work throws rolls back only its own transaction and still
            // restores the outer one. A throwing notSupported restores it too.
            assertThrows(IllegalStateException.class, () -> beans.requiresNew(() -> {
                failed[0] = callParticipant();
                throw new IllegalStateException("inner fails");
            }));
            assertEquals("Rolledback", status(failed[0]));
            assertSame(outer, ThreadLocalUserTransaction.get());
            assertThrows(IllegalStateException.class, () -> beans.notSupported(() -> {
                throw new IllegalStateException("fails");
            }));
            assertSame(outer, ThreadLocalUserTransaction.get());
            // After all the inner calls, the outer transaction's own participant call commits with
            // exactly one db1 row.
            return callParticipant();
        });
        assertEquals("Committed", status(outerGtrid));
        assertEquals(1, Host.rows("db1", outerGtrid));
    }

    @Test
    void supportsMandatoryAndNeverFollowTheThreadsTransaction() throws Exception {
        // With no transaction on the thread, supports runs without one, never just runs, and
        // mandatory fails with a TransactionalException caused by TransactionRequiredException.
        assertNull(beans.supports(ThreadLocalUserTransaction::get));
        TransactionalException mandatory = assertThrows(TransactionalException.class, () -> beans.mandatory(() -> null));
        assertInstanceOf(TransactionRequiredException.class, mandatory.getCause());
        assertEquals("ran", beans.never(() -> "ran"));

        // Once a TrmUserTransaction is begun by hand, mandatory sees that same object and never
        // fails with InvalidTransactionException as the cause. The rollback then clears the
        // thread.
        TrmUserTransaction transaction = new TrmUserTransaction();
        transaction.begin();
        assertSame(transaction, beans.mandatory(ThreadLocalUserTransaction::get));
        TransactionalException never = assertThrows(TransactionalException.class, () -> beans.never(() -> null));
        assertInstanceOf(InvalidTransactionException.class, never.getCause());
        transaction.rollback();

        String gtrid = beans.required(() -> {
            // Inside required, supports joins the outer transaction, so the status is still
            // Created here; the two calls give two db1 rows under one gtrid.
            assertEquals("Created", status(beans.supports(TransactionalTest::callParticipant)));
            return callParticipant();
        });
        assertEquals("Committed", status(gtrid));
        assertEquals(2, Host.rows("db1", gtrid));
        assertTrue(beans.supports(TransactionalTest::echo).contains("Link=null"));
    }

    @Test
    void runtimeAndRollbackOnExceptionsRollBackOtherCheckedOnesCommit() throws Exception {
        String[] gtrid = new String[1];
        // IllegalStateException is unchecked, so the transaction rolls back and db1 keeps no row.
        assertThrows(IllegalStateException.class, () -> beans.required(() -> {
            gtrid[0] = callParticipant();
            throw new IllegalStateException("fails");
        }));
        assertEquals("Rolledback", status(gtrid[0]));
        assertEquals(0, Host.rows("db1", gtrid[0]));

        assertThrows(IOException.class, () -> beans.requiredRollingBackOnIo(() -> {
            gtrid[0] = callParticipant();
            throw new IOException("fails");
        }));
        assertEquals("Rolledback", status(gtrid[0]));

        // FileNotFoundException matches both rollbackOn through IOException and dontRollbackOn;
        // the commit shows that dontRollbackOn wins.
        assertThrows(FileNotFoundException.class, () -> beans.requiredRollingBackOnIo(() -> {
            gtrid[0] = callParticipant();
            throw new FileNotFoundException("dontRollbackOn wins");
        }));
        assertEquals("Committed", status(gtrid[0]));
        assertEquals(1, Host.rows("db1", gtrid[0]));

        // A plain checked Exception not named in rollbackOn commits, and it still reaches the
        // caller with its message.
        assertEquals("checked", assertThrows(Exception.class, () -> beans.required(() -> {
            gtrid[0] = callParticipant();
            throw new Exception("checked");
        })).getMessage());
        assertEquals("Committed", status(gtrid[0]));

        // The class-level rules behave as the method-level ones do: IOException rolls back and
        // IllegalArgumentException, although unchecked, commits.
        TransactionalBeans.RollingBackOnIo classLevel = CDI.current().select(TransactionalBeans.RollingBackOnIo.class).get();
        assertThrows(IOException.class, () -> classLevel.required(() -> {
            gtrid[0] = callParticipant();
            throw new IOException("fails");
        }));
        assertEquals("Rolledback", status(gtrid[0]));
        assertThrows(IllegalArgumentException.class, () -> classLevel.required(() -> {
            gtrid[0] = callParticipant();
            throw new IllegalArgumentException("dontRollbackOn");
        }));
        assertEquals("Committed", status(gtrid[0]));
        assertEquals(1, Host.rows("db1", gtrid[0]));
    }

    @Test
    void aCommitThatFailsReachesTheCallerAsItFailed() throws Exception {
        // Makes this host an LLR participant, and failCommit makes the recording resource refuse
        // the commit, which reaches the caller as HeuristicRollbackException.
        TrmConfig.xaTxXASupport = false;
        TrmConfig.xaTxLLRSupport = true;
        TrmConfig.resourceManagerId = "llr1";
        RecordingNonXAResource.failCommit = true;
        try {
            assertThrows(HeuristicRollbackException.class, () -> beans.required(TransactionalTest::echo));
        } finally {
            // Runs even if the assert fails, so later tests find XA on, LLR off, rm3 and a
            // resource that commits.
            RecordingNonXAResource.failCommit = false;
            TrmConfig.xaTxXASupport = true;
            TrmConfig.xaTxLLRSupport = false;
            TrmConfig.resourceManagerId = "rm3";
        }
    }
}
