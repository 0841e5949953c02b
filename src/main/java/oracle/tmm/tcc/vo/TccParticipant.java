/*
 * Describes one TCC participant by its URI, an optional status and a time limit. Both the
 * two-argument constructor and setTimeLimit take a duration in milliseconds and add the current
 * clock to it. getTimeLimit therefore returns an absolute epoch-millisecond deadline, not the
 * duration that was given.
 */
package oracle.tmm.tcc.vo;

import java.util.Date;

import oracle.tmm.tcc.TccParticipantStatus;

public class TccParticipant {

    private String uri;
    /**
     * Stays 0 unless the two-argument constructor or setTimeLimit sets it.
     */
    private long timeLimit = 0L;
    private TccParticipantStatus status;

    public TccParticipant() {
    }

    public TccParticipant(String uri) {
        this.uri = uri;
    }

    public TccParticipant(String uri, long timeLimitInMilliSeconds) {
        this.uri = uri;
        this.timeLimit = new Date().getTime() + timeLimitInMilliSeconds;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        // Example: with the clock at 1,000,000 ms, setTimeLimit(30000) stores 1,030,000. Passing
        // getTimeLimit() back in would add the clock a second time.
        this.timeLimit = new Date().getTime() + timeLimit;
    }

    public TccParticipantStatus getStatus() {
        return status;
    }

    public void setStatus(TccParticipantStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "TccParticipant{" +
                "uri='" + uri + '\'' +
                ", timeLimit=" + timeLimit +
                ", status=" + status +
                '}';
    }
}
