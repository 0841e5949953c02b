package oracle.tmm.jta.exceptions;

/**
 * Unchecked, so it can be thrown without a throws clause and callers are not forced to catch it.
 */
public class TrmPromoteException extends RuntimeException {
    /**
     * Construct a new exception with {@code null} as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public TrmPromoteException() {
    }

    /**
     * Construct a new exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     * later retrieval by the {@link #getMessage()} method.
     */
    public TrmPromoteException(String message) {
        super(message);
    }
}
