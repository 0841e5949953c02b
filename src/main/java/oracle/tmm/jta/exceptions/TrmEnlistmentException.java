package oracle.tmm.jta.exceptions;

/**
 * Thrown by the request filter when non-XA enlistment fails. It carries the parsed error field or
 * the raw failure message.
 */
public class TrmEnlistmentException extends RuntimeException {
    /**
     * Construct a new exception with {@code null} as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public TrmEnlistmentException() {
    }

    /**
     * Construct a new exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     * later retrieval by the {@link #getMessage()} method.
     */
    public TrmEnlistmentException(String message) {
        super(message);
    }
}
