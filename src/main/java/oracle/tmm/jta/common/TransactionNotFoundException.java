package oracle.tmm.jta.common;

import java.io.IOException;

public class TransactionNotFoundException extends IOException {

    /**
     * Default Constructor
     */
    public TransactionNotFoundException() {
    }

    /**
     * Exception with the error message
     * 
     * @param message the error message
     */
    public TransactionNotFoundException(String message) {
        super(message);
    }
}
