/*
 * Unchecked exception for a failed library start-up; the message constructor puts the fixed
 * failure text first, joined by one space.
 */
package oracle.tmm.jta.exceptions;

public class MicroTxInitilizationException extends RuntimeException {

    private static String prefix_message = "MicroTx library initilization failed.";

    public MicroTxInitilizationException(){
    }

    public MicroTxInitilizationException(String message){
        super(String.format("%s %s", prefix_message, message));
    }
}
