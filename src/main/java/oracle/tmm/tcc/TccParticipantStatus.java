/*
 * Lists the states a TCC participant moves through, from Active through confirming or cancelling
 * to a final or failed outcome; each constant holds its own name as its value.
 */
package oracle.tmm.tcc;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * The OBJECT shape makes Jackson write the constant as an object of its properties, such as
 * {"value":"Active"}, rather than as a bare string.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TccParticipantStatus {
    Active("Active"),
    Confirming("Confirming"),
    Confirmed("Confirmed"),
    FailedToConfirm("FailedToConfirm"),
    Cancelling("Cancelling"),
    Cancelled("Cancelled"),
    FailedToCancel("FailedToCancel");

    private final String value;

    TccParticipantStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
