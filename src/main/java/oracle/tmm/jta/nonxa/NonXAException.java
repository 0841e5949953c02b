package oracle.tmm.jta.nonxa;

/**
 * Failure of a non-XA (LLR/LRC) branch. errorCode holds an XA error code, as XAException does.
 */
public class NonXAException extends Exception {

    public int errorCode;

    public NonXAException(String message) {
        super(message);
    }
}
