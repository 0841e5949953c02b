/*
 * Holds a TCC transaction's status and its participants. Both are exposed only through getters,
 * and toString prints them both.
 */
package oracle.tmm.tcc.vo;

import java.util.List;

import oracle.tmm.tcc.TccTransactionStatus;

/**
 * State of a TCC transaction as the coordinator reports it.
 */
public class TccTransactionState {
    private TccTransactionStatus status;
    private List<TccParticipant> participants;

    public TccTransactionStatus getStatus() {
        return status;
    }

    public List<TccParticipant> getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        // A null status or participant list prints as "null".
        return "TccTransactionState{" +
                "status=" + status +
                ", participants=" + participants +
                '}';
    }
}
