/*
 * Static entry point to the TCC transaction bound to the current thread in
 * ThreadLocalTccTransaction. Each method looks up that transaction and delegates to it; if none is
 * bound, TccUnknownTransactionException is thrown before any other work. Confirm and cancel wrap
 * the given participants in a request, and the no-argument forms pass an empty list.
 */
package oracle.tmm.tcc;

import java.util.ArrayList;
import java.util.List;

import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;

public class TccClient {

    public static ConfirmResponse confirm() throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return confirm(new ArrayList<>());
    }

    public static ConfirmResponse confirm(List<TccParticipant> tccParticipants) throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return currentTccTransaction().confirm(new ConfirmRequest(tccParticipants));
    }

    public static CancelResponse cancel() throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return cancel(new ArrayList<>());
    }

    public static CancelResponse cancel(List<TccParticipant> tccParticipants) throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return currentTccTransaction().cancel(new CancelRequest(tccParticipants));
    }

    public static String getTransactionId() throws TccUnknownTransactionException {
        return currentTccTransaction().getTransactionId();
    }

    private static TccTransaction currentTccTransaction() throws TccUnknownTransactionException {
        TccTransaction tccTransaction = ThreadLocalTccTransaction.get();
        if (tccTransaction == null) {
            throw new TccUnknownTransactionException("TCC Transaction not found", null);
        }
        return tccTransaction;
    }

    public static void addTccParticipant(String participantUri) throws TccUnknownTransactionException {
        // The new participant takes the transaction's time limit as read at this moment, so
        // setTimeLimit must be called first to affect it.
        currentTccTransaction().addTccParticipant(new TccParticipant(participantUri, getTimeLimit()));
    }

    public static void setTimeLimit(long timeout) throws TccUnknownTransactionException {
        currentTccTransaction().setTimeLimit(timeout);
    }

    public static long getTimeLimit() throws TccUnknownTransactionException {
        return currentTccTransaction().getTimeLimit();
    }
}
