/*
 * Represents one TCC transaction on the client side and drives it against the coordinator over
 * REST: confirm sends PUT, cancel sends DELETE with a body, and getTransactionState sends GET, all
 * to txnUrl. Participants collected through addTccParticipant are kept in one list and passed to
 * each confirm or cancel request through addParticipants, so they have to be added before either
 * call. Each call maps the HTTP status to the same family of exceptions and parses the JSON body
 * with a mapper that ignores unknown fields. Instances are created either fresh, with a random
 * UUID id, or through Builder from the URI of an existing transaction.
 */
package oracle.tmm.tcc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.tcc.exception.TccClientException;
import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;
import oracle.tmm.tcc.vo.TccTransactionState;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmTccTransaction implements TccTransaction {
    final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Both constructors configure it to skip unknown JSON properties, so extra fields in
     * coordinator replies do not make parsing fail.
     */
    private ObjectMapper objectMapper;
    private String txnId;
    private String txnUrl;
    /**
     * Participants gathered during the transaction; getTccParticipants returns this same list
     * rather than a copy, so changes made through it reach confirm and cancel.
     */
    private List<TccParticipant> tccParticipants;
    /**
     * Stored as given; when TccTransactionRequestFilter creates the transaction, the value is
     * already in milliseconds.
     */
    private long timeLimit;

    /**
     * Starts a new transaction: the id is a random UUID and the URL is the coordinator endpoint
     * plus /tcc-transaction/ plus that id, so endpoint E and id u give E/tcc-transaction/u.
     */
    public TrmTccTransaction(long timeLimit) throws TccException {
        objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        txnId = UUID.randomUUID().toString();
        txnUrl = TrmConfig.tmsEndpoint + "/tcc-transaction/" + txnId;
        tccParticipants = new ArrayList<>();
        this.timeLimit = timeLimit;

    }
    /**
     * Joins an existing transaction whose id and URL Builder has already parsed; the participant
     * list starts empty even though the transaction already exists.
     */
    TrmTccTransaction(Builder txnBuilder) {
        this.txnId = txnBuilder.txnId;
        this.txnUrl = txnBuilder.transactionUrl;
        this.timeLimit = txnBuilder.timeLimit;
        this.tccParticipants = new ArrayList<>();
        this.objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        logger.info("{}", new TrmLog(MessageFormat.format("Transaction initialized with txtId:{0}, txnUrl:{1}", txnId, txnUrl)));
    }

    @Override
    public String getTransactionUrl() {
        return this.txnUrl;
    }

    @Override
    public String getTransactionId() {
        return this.txnId;
    }

    @Override
    public ConfirmResponse confirm(ConfirmRequest request)
            throws TccException, TccUnknownTransactionException, TccHeuristicException {
        logger.info("{}", new TrmLog(MessageFormat.format("confirm transaction:{0}", txnId)));
        // The participants gathered so far go into the request body; any added after this call are
        // not part of it.
        request.addParticipants(tccParticipants);
        Client tmsClient = null;
        try {
            // An InterruptedException while getting a pooled client is rethrown as the unchecked
            // TccClientException below.
            tmsClient = TmsClientPool.get();
            Response resp = tmsClient
                    .target(this.txnUrl)
                    .request(MediaType.APPLICATION_JSON)
                    .put(Entity.json(request));
            // Status mapping: 404 gives TccUnknownTransactionException, 409 gives
            // TccHeuristicException carrying the participant list parsed from the reply, and any
            // other non-200 status gives TccException whose message is the raw reply body.
            if(resp.getStatus() != Response.Status.OK.getStatusCode()) {
                // handle exception and return appropriate exception
                if(resp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    resp.close();
                    throw new TccUnknownTransactionException("Transaction not found", null);
                } else if(resp.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                    // A 409 body is read as a ConfirmResponse; if it does not parse, the
                    // JsonProcessingException becomes a TccClientException instead of the
                    // heuristic exception.
                    ConfirmResponse response = objectMapper.readValue(resp.readEntity(String.class),
                            ConfirmResponse.class);
                    throw new TccHeuristicException(response.getParticipants(), "Conflict. Participants are in mixed state", null);
                } else {
                    String respString = resp.readEntity(String.class);
                    throw new TccException(respString, null);
                }
            }
            logger.info("{}", new TrmLog(MessageFormat.format("Successfully Confirmed the transaction:{0}", txnId)));
            // Only a 200 reaches this point; the body is read as a string and mapped to
            // ConfirmResponse.
            return objectMapper.readValue(resp.readEntity(String.class),
                    ConfirmResponse.class);
        } catch (InterruptedException e) {
            throw new TccClientException("Error while initializing the tms client pool", e);
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }

    @Override
    public CancelResponse cancel(CancelRequest request)
            throws TccException, TccUnknownTransactionException, TccHeuristicException {
        logger.info("{}", new TrmLog(MessageFormat.format("cancel transaction:{0}", txnId)));
        request.addParticipants(tccParticipants);
        Client tmsClient = null;
        try {
            tmsClient = TmsClientPool.get();
            Response resp = tmsClient
                    .target(this.txnUrl)
                    .request(MediaType.APPLICATION_JSON)
                    .build(HttpMethod.DELETE, Entity.json(request))
                    .invoke();
            if(resp.getStatus() != Response.Status.OK.getStatusCode()) {
                // handle exception and return appropriate exception
                if(resp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    resp.close();
                    throw new TccUnknownTransactionException("Transaction not found", null);
                } else if(resp.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                    CancelResponse response = objectMapper.readValue(resp.readEntity(String.class),
                            CancelResponse.class);
                    throw new TccHeuristicException(response.getParticipants(), "Conflict. Participants are in mixed state", null);
                } else {
                    String respString = resp.readEntity(String.class);
                    throw new TccException(respString, null);
                }
            }
            logger.info("{}", new TrmLog(MessageFormat.format("Successfully Canceled the transaction:{0}", txnId)));
            return objectMapper.readValue(resp.readEntity(String.class),
                    CancelResponse.class);
        } catch (InterruptedException e) {
            throw new TccClientException("Error while initializing the tms client pool", e);
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }

    @Override
    public TccTransactionState getTransactionState() throws TccException, TccUnknownTransactionException {
        logger.info("{}", new TrmLog(MessageFormat.format("get  transaction:{0} status", txnId)));
        Client tmsClient = null;
        try {
            tmsClient = TmsClientPool.get();
            Response resp = tmsClient
                    .target(this.txnUrl)
                    .request(MediaType.APPLICATION_JSON)
                    .get();
            if(resp.getStatus() != Response.Status.OK.getStatusCode()) {
                // handle exception and return appropriate exception
                if(resp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    resp.close();
                    throw new TccUnknownTransactionException("Transaction not found", null);
                } else {
                   String respString = resp.readEntity(String.class);
                    throw new TccException(respString, null);
                }
            }
            return objectMapper.readValue(resp.readEntity(String.class),
                    TccTransactionState.class);
        } catch (InterruptedException e) {
            throw new TccClientException("Error while initializing the tms client pool", e);
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }

    @Override
    public void addTccParticipant(TccParticipant tccParticipant) {
        // Duplicates are not filtered, so adding the same participant twice leaves two entries in
        // the list.
        this.tccParticipants.add(tccParticipant);
    }

    @Override
    public List<TccParticipant> getTccParticipants() {
        return this.tccParticipants;
    }

    @Override
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Derives the id and URL from the URI of an already existing transaction, such as the one
     * TccTransactionRequestFilter reads from a Link header.
     */
    public static class Builder {
        private final String txnId;

        private final String transactionUrl;
        private final long timeLimit;

        public Builder(URI txnUri, long timeLimit) {
            String path =  txnUri.getPath();
            // The id is the last path segment: the path /tcc-transaction/abc gives abc, and a path
            // ending in a slash gives an empty id.
            txnId = path.substring(path.lastIndexOf("/") + 1 );
            // The full URI, including scheme and host, becomes the URL used by confirm, cancel and
            // the status call.
            transactionUrl = txnUri.toString();
            this.timeLimit = timeLimit;
        }

        public TrmTccTransaction build() throws IllegalStateException {
            return new TrmTccTransaction(this);
        }

    }
}
