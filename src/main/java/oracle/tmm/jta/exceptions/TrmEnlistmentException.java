package oracle.tmm.jta.exceptions;

import java.io.IOException;

/**
 * Thrown when an enlistment fails: by the request filter for a non-XA one, carrying the parsed
 * error field or the raw failure message, and by ConnectionEnlistment, whose callers take it as
 * the IOException it declares.
 */
public class TrmEnlistmentException extends IOException {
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
