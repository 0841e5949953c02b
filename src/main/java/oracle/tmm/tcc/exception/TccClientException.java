/*
 * Unchecked error for local client failures, such as an interrupted wait for a pooled client or a
 * reply that is not valid JSON.
 */
package oracle.tmm.tcc.exception;

public class TccClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TccClientException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

    public TccClientException(String errorMessage) {
        super(errorMessage);
    }

}
