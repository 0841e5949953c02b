/*
 * Holds the TCC participants sent in a cancel request. The no-argument constructor starts with an
 * empty ArrayList that addParticipants can extend in batches. The list constructor stores the
 * caller's list itself, so later additions go into that same list.
 */
package oracle.tmm.tcc.vo;

import java.util.ArrayList;
import java.util.List;

public class CancelRequest {
    private List<TccParticipant> participants;

    public CancelRequest(List<TccParticipant> participants) {
        this.participants = participants;
    }

    public CancelRequest() { this.participants = new ArrayList<>(); }

    public List<TccParticipant> getParticipants() {
        return participants;
    }

    /**
     * Calls addAll on the held list, so a null argument throws NullPointerException. A list passed
     * to the other constructor is changed in place.
     */
    public void addParticipants(List<TccParticipant> participants) {
        this.participants.addAll(participants);
    }

    @Override
    public String toString() {
        return "CancelRequest{" +
                "participants=" + participants +
                '}';
    }
}
