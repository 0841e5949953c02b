/*
 * Lists the states of a whole TCC transaction: the participant states plus Heuristic. Each
 * constant holds its own name as its value, and Jackson writes it as an object, such as
 * {"value":"Heuristic"}.
 */
package oracle.tmm.tcc;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TccTransactionStatus {

    Active("Active"),
    Confirming("Confirming"),
    Confirmed("Confirmed"),
    FailedToConfirm("FailedToConfirm"),
    Cancelling("Cancelling"),
    Cancelled("Cancelled"),
    FailedToCancel("FailedToCancel"),
    Heuristic("Heuristic");

    private final String value;

    TccTransactionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
