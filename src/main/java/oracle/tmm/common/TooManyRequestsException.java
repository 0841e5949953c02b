/*
 * SystemException subclass whose only constructor passes the message to its parent.
 */
package oracle.tmm.common;

import jakarta.transaction.SystemException;

@SuppressWarnings("serial")
public class TooManyRequestsException extends SystemException {

    public TooManyRequestsException (String message) {
        super(message);
    }
}
