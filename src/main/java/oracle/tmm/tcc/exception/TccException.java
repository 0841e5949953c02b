/*
 * Checked error for failed coordinator calls; TrmTccTransaction puts the coordinator's reply body
 * into its message.
 */
package oracle.tmm.tcc.exception;

public class TccException extends Exception {
    private static final long serialVersionUID = 1L;

    public TccException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

    public TccException(String errorMessage) {
        super(errorMessage);
    }
}
