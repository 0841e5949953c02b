/*
 * SystemException subclass that only passes its message to the parent constructor.
 */
package oracle.tmm.common;

import jakarta.transaction.SystemException;

@SuppressWarnings("serial")
public class BadRequestException extends SystemException {
    public BadRequestException (String message) {
      super(message);
    }
}
