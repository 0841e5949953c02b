/*
 * Carries the result of a confirm call: the overall transaction status and the participants. With
 * no setters, both fields stay null unless something fills them without using this class's
 * methods.
 */
package oracle.tmm.tcc.vo;

import java.util.List;

import oracle.tmm.tcc.TccTransactionStatus;

public class ConfirmResponse {
    private TccTransactionStatus status;
    private List<TccParticipant> participants;

    public ConfirmResponse() {
    }

    public TccTransactionStatus getStatus() {
        return status;
    }

    public List<TccParticipant> getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        return "ConfirmResponse{" +
                "status=" + status +
                ", participants=" + participants +
                '}';
    }
}
