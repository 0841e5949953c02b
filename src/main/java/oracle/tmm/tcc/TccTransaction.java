/*
 * Defines a TCC transaction: its URL and id, confirm and cancel with a request listing
 * participants, a state lookup, participant registration and a time limit that TccClient copies
 * into each participant it adds.
 */
package oracle.tmm.tcc;

import java.util.List;

import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;
import oracle.tmm.tcc.vo.TccTransactionState;

public interface TccTransaction {
    String HEADER_TCC_TIME_LIMIT_PARAM_VAL = "timeLimit";
    /**
     * TCC payloads use plain JSON; there is no separate TCC media type.
     */
    String APPLICATION_TCC_JSON = "application/json";
    String HEADER_TCC_LINK_REL_VAL = "https://otmm.oracle.com/tcc-transaction";
    String HEADER_TCC_PARTICIPANT_REL_VAL = "https://otmm.oracle.com/tcc-participant";

    String getTransactionUrl();

    String getTransactionId();

    ConfirmResponse confirm(ConfirmRequest confirmRequest) throws TccException, TccUnknownTransactionException, TccHeuristicException;

    CancelResponse cancel(CancelRequest cancelRequest) throws TccException, TccUnknownTransactionException, TccHeuristicException;

    TccTransactionState getTransactionState() throws TccException, TccUnknownTransactionException;

    void addTccParticipant(TccParticipant tccParticipant);

    List<TccParticipant> getTccParticipants();

    void setTimeLimit(long timeout);

    long getTimeLimit();
}
