/*
 * Checked error thrown when the coordinator answers 404 for the transaction URL.
 */
package oracle.tmm.tcc.exception;

public class TccUnknownTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TccUnknownTransactionException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

}
