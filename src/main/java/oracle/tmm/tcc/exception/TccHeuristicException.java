/*
 * Checked error for a 409 from the coordinator, reported as participants in a mixed state; it
 * carries the participant list parsed from that reply.
 */
package oracle.tmm.tcc.exception;

import java.util.List;

import oracle.tmm.tcc.vo.TccParticipant;

public class TccHeuristicException extends Exception {
    private static final long serialVersionUID = 1L;
    private final List<TccParticipant> participants;


    public TccHeuristicException(List<TccParticipant> participants, String errorMessage, Throwable err) {
        super(errorMessage, err);
        this.participants = participants;
    }

    public List<TccParticipant> getParticipants() {
        return participants;
    }
}
