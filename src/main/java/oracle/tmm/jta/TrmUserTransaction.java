package oracle.tmm.jta;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.BadRequestException;
import oracle.tmm.common.ThreadLocalTransactionRequestHeaders;
import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.common.TooManyRequestsException;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.ThreadLocalUrl;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TRM implementation of JTA UserTransaction.
 * After the global transaction ends (with rollback or commit), a new global transaction has to be created to enlist more XA resources.
 */

public class TrmUserTransaction implements UserTransaction {

	/**
	 * Thread-local state set by this class is cleared in commit and rollback; an empty gtrid
	 * stands for "no transaction" throughout.
	 */
	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	public String gtrid = "";
	public String txnUrl = "";
	public String txnInternalUrl = "";
	public String txnExternalUrl = "";
	/**
	 * Zero means "use TrmConfig.transactionTimeout", which is applied when the global transaction
	 * is started.
	 */
	public int timeout = 0;
	public boolean rollbackOnly = false;
	public boolean suspended = false;
	/**
	 * Shared by getStatus only, and ignores response fields it has no mapping for.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static String NO_TX_CUR_THREAD = "No transaction associated with current thread";
	/**
	 * Sent to the coordinator once, in startTCSGlobalTransaction, so only entries added before
	 * that call reach it.
	 */
	public Map<String, Object> insProperties = new HashMap<>();
	
   /**
    * Builds a TrmUserTransaction from the internal and external transaction URLs.
    */
	public static class TrmUserTransactionBuilder {
	  
    private final String txnInternalUrl;
    private final String txnExternalUrl;
		public TrmUserTransactionBuilder(String txnInternalUrl, String txnExternalUrl) {
      this.txnInternalUrl = txnInternalUrl;
			this.txnExternalUrl = txnExternalUrl;
		}

		public TrmUserTransaction build() throws IllegalStateException, SystemException {
			return new TrmUserTransaction(this);
		}
	}

   /**
    * Empty constructor
   */
	public TrmUserTransaction() {}
	
   /**
    * Constructor with TrmUserTransactionBuilder .
    * @param builder
    */
	TrmUserTransaction(TrmUserTransactionBuilder builder) {
		this.txnInternalUrl = builder.txnInternalUrl;
		this.txnExternalUrl = builder.txnExternalUrl;
		// The internal URL is preferred and the external one is used only when the internal host
		// is not reachable.
		this.txnUrl = TmsHostCache.checkTmsHostReachable(txnInternalUrl) ? txnInternalUrl : txnExternalUrl;
		// The gtrid is the text after the last '/', e.g. ".../xa-transaction/abc" gives "abc"; a
		// URL without '/' yields the whole string.
		this.gtrid = txnInternalUrl.substring(txnInternalUrl.lastIndexOf('/') + 1);
		logger.info("begin {}", this.txnUrl);
		// This registers the instance on the current thread before any begin call, and it sets a
		// non-empty gtrid, so setTransactionTimeout is refused afterwards.
		ThreadLocalUserTransaction.set(this);	
		// This overrides any timeout set earlier, since it runs last in the constructor.
		this.timeout = TrmConfig.transactionTimeout;
	}

   /**
    * Begins a transaction without enlisting the initiator as a participant.
    * @throws IllegalStateException
    * @throws SystemException
    */
	@Override
	public void begin() throws IllegalStateException, SystemException {
		begin(false);
	}
	
   /**
    * Begins a transaction. The global transaction is started at the coordinator right away unless the transaction is promotable.
    * @throws IllegalStateException
    * @throws SystemException
    */
	public void begin(Boolean enlist) throws IllegalStateException, SystemException {
		// cannot participate in an already started transaction
		if (ThreadLocalUserTransaction.get() != null) {
			throw new IllegalStateException("There is already a transaction associated with the thread");
		}
		// Local-transaction availability mirrors the promotable setting, and commit and rollback
		// branch on it.
		ThreadLocalUserTransaction.setIsPromotable(TrmConfig.isPromotable);
		ThreadLocalXaContext.setIsLocalTransactionAvailable(TrmConfig.isPromotable);
		ThreadLocalUserTransaction.setLocal(this); 
		if (enlist) {
			ThreadLocalUrl.setIsInitiatorAsParticipant();
		}
		// A non-promotable transaction is created at the coordinator immediately.
		if (!ThreadLocalUserTransaction.isPromotable()) {
			startTCSGlobalTransaction();
		}
	}
	
	/**
	 * Creates the global transaction at the coordinator. The thread is bound to this instance only
	 * after a 201 response has been parsed, so on any failure the binding set by begin is the only
	 * thread-local state.
	 */
	public void startTCSGlobalTransaction() throws IllegalStateException, SystemException {
		// This mapper keeps Jackson's default of failing on unknown response properties, and such
		// a failure surfaces as SystemException.
		ObjectMapper jsonobjectMapper = new ObjectMapper();
		logger.info("XA Start");
    Client tmsClient = null;
		try {
      if(this.timeout == 0) {
        this.timeout = TrmConfig.transactionTimeout;
      }
			tmsClient = TmsClientPool.get();
			// A fresh UUID is sent as header and body, but the gtrid kept afterwards is taken from
			// the returned internal URL.
			String newGtrid = UUID.randomUUID().toString();
			EnlistInfo enlistTransactionEntity = new EnlistInfo();
			enlistTransactionEntity.setTimeout(this.timeout);
			enlistTransactionEntity.setGtrid(newGtrid);
			enlistTransactionEntity.setInsProperties(this.insProperties);
        // The body is JSON text but goes out as a text entity.
        Response resp = tmsClient.target(TrmConfig.tmsEndpoint + "/xa-transaction")
				.request(MediaType.APPLICATION_JSON)
        		.header("oracle-tmm-txn-id", newGtrid)
        		.post(Entity.text(jsonobjectMapper.writeValueAsString(enlistTransactionEntity)));

      int respStatus = resp.getStatus();
      // anything other than 201 means the transaction was not created
      if (respStatus != Status.CREATED.getStatusCode()) {
    	String respString = resp.readEntity(String.class);
				logger.info("begin response status code from TCS: {}", respStatus);
    		logger.debug("begin response from TCS: {} ", respString);

				// 429 and 400 get their own exception types, and every other non-201 status
				// becomes a SystemException carrying body and status.
				if (respStatus == Status.TOO_MANY_REQUESTS.getStatusCode()) {
					throw new TooManyRequestsException(respString);
    		}
				if (respStatus == Status.BAD_REQUEST.getStatusCode()) {
					throw new BadRequestException(respString);
				}
    		throw new SystemException(respString +" "+ respStatus);
      }

		// The thread-local id is set from the UUID sent, before the response body is parsed.
		JaxRsTransactionUtils.setTxIdToThreadLocal(enlistTransactionEntity.getGtrid());

        String responseAsString = resp.readEntity(String.class);
        TcsEnlistedResponsePayload xaTransactionResponse  = jsonobjectMapper.readValue(responseAsString, TcsEnlistedResponsePayload.class);

					logger.info("begin response from TCS: {} --- {}", xaTransactionResponse, respStatus);        
        txnInternalUrl = xaTransactionResponse.internal;
				txnExternalUrl = xaTransactionResponse.external;
				ThreadLocalUrl.setInternalURI(txnInternalUrl);
				ThreadLocalUrl.setExternalURI(txnExternalUrl);

				this.txnUrl = TmsHostCache.checkTmsHostReachable(this.txnInternalUrl) ? this.txnInternalUrl
						: this.txnExternalUrl; 
				// the gtrid is the last path segment of the internal URL
				String[] pathSegments = txnInternalUrl.split("/");
				this.gtrid = pathSegments[pathSegments.length-1];
				ThreadLocalXaContext.setGlobalTransactionId(gtrid);
				logger.debug("begin  {}",xaTransactionResponse);

      // set the ThreadLocal
      ThreadLocalUserTransaction.set(this); 	
      // Copies the transaction token header from the coordinator response into thread state for
      // later requests.
      TrmFilterUtils.setTransactionTokenHeader(resp.getHeaders());
					} catch (ProcessingException e) {
			// A connection failure gets a message naming the configured coordinator endpoint.
			if (e.getCause() instanceof ConnectException) {
				throw new SystemException("Not able to reach the MicroTx Coordinator instance with the provided url "
						+ TrmConfig.tmsEndpoint);
			}
			throw new SystemException(e.getMessage());
      } catch (SystemException e) {
  	  throw e;
      } catch (Exception e) {
  	  throw new SystemException(e.getMessage());
      }
	}
	/**
    * Commits a global transaction. 
    * @throws IllegalStateException If no global transaction is associated with current thread.
    * @throws RollbackException If the transaction cannot be committed.
    * @throws HeuristicMixedException If a heuristic condition has encountered (some branches committed but others rollbacked) or a resource could not be committed. 
    * @throws HeuristicRollbackException If a heuristic condition occurred in the resources and everything has been rollbacked. 
    * @throws SystemException 
    */
	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException {

		// Promotable path: the commit goes to the local EntityManager or JDBC connection, no
		// coordinator call is made, and the method returns early.
		if (ThreadLocalXaContext.getIsLocalTransactionAvailable()) {

			logger.info("Commit the Local Transaction Rmid {}" ,ThreadLocalXaContext.getLocalTransactionRmid());
			TrmXaContext localtransactionContext = ThreadLocalXaContext.getLocalTransactionContext();
			// A local transaction that did no database work has nothing to commit.
			if (localtransactionContext == null) {
				return;
			}

			try {
				if (localtransactionContext.entityManager!= null) {
					localtransactionContext.entityManager.getTransaction().commit();
				} else {
					// A closed connection is only logged, and the commit is still attempted.
					if (localtransactionContext.connection.isClosed()) {
						logger.debug("The Local Connection is Closed");
					}
					localtransactionContext.connection.commit();
				}
				localtransactionContext.close();
			} catch (SQLException e) {
				logger.error("The local connection commit failed {}", e.getMessage());

				//Even if commit fails we are trying to release the connection to connection pool
				throw new RollbackException(
						"The local connection commit failed");

			} finally {
	
				try {
					// Runs on both success and failure; a close error is only logged so it does
					// not mask the commit outcome.
					localtransactionContext.xaCon.close();
				} catch (SQLException e) {
					logger.error("The XA connection connection closed failed {}", e.getMessage());
				}
			}
			return;
		}
    
		// end XA branch
		Set<String> allRmids = ThreadLocalXaContext.getAllRmids();
		for (String rmid : allRmids) {
			TrmXaContext ctx = ThreadLocalXaContext.get(rmid);
			if (ctx!= null) {
				try {
					ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
					ctx.close();
					logger.debug("XA CTX close for XID {}", ctx.trmXid.contextString());
				} catch (XAException e) {
					ThreadLocalXaContext.remove();
					throw new IllegalStateException(e.getMessage());
				}
			}
		}
		ThreadLocalXaContext.remove();

		// commit TCS txn
		if (this.gtrid.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		
    Client tmsClient = null;
    
		try {
			// rollback() clears the thread state itself, and its own SystemException would replace
			// the RollbackException.
			if (this.rollbackOnly) {
				this.rollback();
				throw new RollbackException("Transaction marked as rollback only");
			}
			tmsClient = TmsClientPool.get();
			// A PUT with an empty JSON body commits; any status other than 200 is mapped to an
			// exception from the response body.
			Response resp = tmsClient.target(txnUrl).request(MediaType.APPLICATION_JSON)
					.put(Entity.json(""));
			int respStatus = resp.getStatus();
			String respString = resp.readEntity(String.class);
			logger.info("commit response status code : {}", respStatus);	
			logger.debug("commit response: {}", respString);

      if (resp.getStatus() != Status.OK.getStatusCode()) {
        throw TrmTCSResponse.getException(respString);
      }
		} catch (RollbackException e) {
			throw e;
		} catch (HeuristicMixedException e) {
			throw e;
		} catch (IllegalStateException e) {
			throw e;
		} catch (SystemException e) {
			throw e;
		} catch (HeuristicRollbackException e) {
			throw e;
		} catch (Exception e) {
			logger.trace("commit failed", e);
			throw new SystemException(e.getMessage());
		} finally {
			// Runs on every outcome, so after a failed commit the thread has no associated
			// transaction.
			ThreadLocalUserTransaction.remove();			
      ThreadLocalTransactionRequestHeaders.remove();
      ThreadLocalXaContext.remove();
      clearThreadLocalUrl();
		}
		
	}

	/**
    * Rollbacks a global transaction. 
    * @throws IllegalStateException If no global transaction is associated with current thread or the local rollback fails.
    * @throws SystemException 
    */
	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		logger.info("rollback");

		// Promotable path: only the local connection is rolled back and the coordinator is not
		// called.
		if (ThreadLocalXaContext.getIsLocalTransactionAvailable()) {

			logger.info("RollBack the Local Transaction , Rmid :" + ThreadLocalXaContext.getLocalTransactionRmid());
			TrmXaContext localtransactionContext = ThreadLocalXaContext.getLocalTransactionContext();
			// A local transaction that did no database work has nothing to roll back.
			if (localtransactionContext == null) {
				return;
			}
			try {
				if (localtransactionContext.entityManager != null) {
					localtransactionContext.entityManager.getTransaction().rollback();
				} else {
					localtransactionContext.connection.rollback();
				}
				localtransactionContext.close();
			} catch (SQLException e) {
				logger.error("The local connection RollBack failed {}", e.getMessage());
				logger.trace("rollback failed", e);
				// Thrown without a message; the SQL error text is only in the log.
				throw new IllegalStateException();

			} finally {
				// As in commit, the XA connection is closed whatever the rollback's outcome.
				try {
					localtransactionContext.xaCon.close();
				} catch (SQLException e) {
					logger.error("The XA connection connection closed failed {}", e.getMessage());
				}
			}
			return;
		}

		// Unlike commit, the gtrid is checked before the XA branches are ended.
		if (this.gtrid.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}

		// end the associated XA txns first
		Set<String> allRmids = ThreadLocalXaContext.getAllRmids();
		for (String rmid : allRmids) {
			TrmXaContext ctx = ThreadLocalXaContext.get(rmid);
			if (ctx != null) {
				try {
					ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
					ctx.close();
					logger.info("XA CTX close for XID {}", ctx.trmXid.contextString());
				} catch (XAException e) {
					logger.trace("rollback failed", e);
					throw new IllegalStateException(e.getMessage());
				}
			}
		}
		ThreadLocalXaContext.remove();
// now end the tcs transaction
    Client tmsClient = null;
		try {
			tmsClient = TmsClientPool.get();
			// A DELETE on the transaction URL rolls back at the coordinator, and only 200 counts
			// as success.
			Response resp = tmsClient.target(txnUrl).request(MediaType.APPLICATION_JSON).delete();
			int respStatus = resp.getStatus();
			String respString = resp.readEntity(String.class);
			logger.info("rollback response: {} : {}", respStatus, respString);
			if (resp.getStatus() != Status.OK.getStatusCode()) {
				throw new SystemException(respString);
			}
		} catch (SystemException e) {
			throw e;
		} catch (Exception e) {
			logger.error("{}", e.getMessage());
			// Failures other than a non-200 status lose their message here; the detail is only
			// logged.
			throw new SystemException();
		} finally {	
			ThreadLocalUserTransaction.remove();
			ThreadLocalTransactionRequestHeaders.remove();
			clearThreadLocalUrl();
		}

	}

	/**
	 * Clears the transaction links and the initiator flag that begin set, so an outgoing call
	 * carries no transaction; the request's id stays.
	 */
	private static void clearThreadLocalUrl() {
		String requestId = ThreadLocalUrl.getRequestId();
		ThreadLocalUrl.remove();
		ThreadLocalUrl.setRequestId(requestId);
	}

	/**
    * Suspends a global transaction.
    * @throws IllegalStateException If no global transaction is
    * associated with the current thread.
    */
	public void suspend() throws IllegalStateException {
		if (this.gtrid.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		// The gtrid and URLs are kept, so resume can re-attach this instance; outgoing calls carry
		// no transaction meanwhile.
		this.suspended = true;
		ThreadLocalUserTransaction.remove();
		ThreadLocalUrl.setInternalURI(null);
		ThreadLocalUrl.setExternalURI(null);
	}
	
	/**
    * Resumes a suspended global transaction.
    * @throws IllegalStateException If the transaction is not suspended.
    */
	public void resume() throws IllegalStateException {
		if (!this.suspended) {
			throw new IllegalStateException("Transaction not in suspended state");
		}
		this.suspended = false;
		// Binds to the calling thread, which need not be the one that suspended.
		ThreadLocalUserTransaction.set(this);
		ThreadLocalUrl.setInternalURI(this.txnInternalUrl);
		ThreadLocalUrl.setExternalURI(this.txnExternalUrl);
	}
	
   /**
    * Retrieves the transaction ID of this transaction.
    * @return The transaction ID.
    * @throws IllegalStateException If no global transaction is
    * associated with the current thread.
    */
	public String getTransactionID() throws IllegalStateException {
		if (this.gtrid.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		return gtrid;
	}
	
   /**
    * Marks the transaction for rollback on commit.
    * @throws IllegalStateException If no global transaction is associated with the current thread.
    */
	public void setRollbackOnly() throws IllegalStateException {
		if (this.gtrid.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		this.rollbackOnly = true;
	}
	
	public int getStatus() throws SystemException {
		if (this.gtrid.isEmpty()) {
			return jakarta.transaction.Status.STATUS_NO_TRANSACTION;
		}
		// A local rollback-only mark wins without asking the coordinator.
		if (this.rollbackOnly) {
			return jakarta.transaction.Status.STATUS_MARKED_ROLLBACK;
		}
		Client tmsClient = null;
		Response resp = null;
		String stat = null;
		try {
			tmsClient = TmsClientPool.get();
			resp = tmsClient.target(txnUrl).request().get();
			int respStatus = resp.getStatus();
			String respString = resp.readEntity(String.class);
			logger.info("get Tx response from TCS: {} --- {}", respString, respStatus);
      if (resp.getStatus() != Status.OK.getStatusCode()) {
        throw new SystemException(respString +" "+ respStatus);
      }
			JsonNode node = objectMapper.readTree(respString);
			// A missing "status" field makes get return null, and the resulting exception becomes
			// a SystemException.
			stat = node.get("status").asText();
		} catch (Exception e) {
			throw new SystemException(e.getMessage());
    } 

		switch (stat) {
		case "Created":
			return jakarta.transaction.Status.STATUS_ACTIVE;
		case "MarkedRollback":
			return jakarta.transaction.Status.STATUS_MARKED_ROLLBACK;
		case "Preparing":
			return jakarta.transaction.Status.STATUS_PREPARING;
		case "Prepared":
			return jakarta.transaction.Status.STATUS_PREPARED;
		case "Committing":
			return jakarta.transaction.Status.STATUS_COMMITTING;
		case "Committed":
			return jakarta.transaction.Status.STATUS_COMMITTED;
		case "Rollingback":
			return jakarta.transaction.Status.STATUS_ROLLING_BACK;
		case "Rolledback":
			return jakarta.transaction.Status.STATUS_ROLLEDBACK;
		// Heuristic completion and any unrecognised status both map to STATUS_UNKNOWN.
		case "HeuristicallyCompleted":
			return jakarta.transaction.Status.STATUS_UNKNOWN;
		default:
			return jakarta.transaction.Status.STATUS_UNKNOWN;
		}
	}
	
	/**
    * Sets the transaction timeout in seconds. Has to be called before the transaction begins.
    * @param timeout the timeout value in seconds. 
    */
	public void setTransactionTimeout(int timeout) {
		// Refused once a gtrid exists, and that includes any instance made by the builder.
		if (!this.gtrid.isEmpty()) {
			throw new IllegalStateException("TransactionTimeout has to be set before beginning the transaction.");
		}
		this.timeout = timeout;
	}
	
   /**
    * Method invoked by the garbage collector to clean the thread locals used by the TRM UserTransaction.
    */
	@Override
	protected void finalize() {
		ThreadLocalUserTransaction.remove();
		ThreadLocalTransactionRequestHeaders.remove();
  }
  
  /**
   * Guarded by txnUrl rather than txnInternalUrl, which is set at the same time when begin
   * succeeds.
   */
  public String getTxnInternalUrl() throws IllegalStateException {
    if (this.txnUrl.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		return this.txnInternalUrl;
  }

  public String getTxnExternalUrl() throws IllegalStateException {
    if (this.txnExternalUrl.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		return this.txnExternalUrl;
  }

  public String getTxnUrl() throws IllegalStateException {
    if (this.txnUrl.isEmpty()) {
			throw new IllegalStateException(NO_TX_CUR_THREAD);
		}
		return this.txnUrl;
  }

  
   /**
    * To set a property that will be passed on to the transaction manager when a global transaction is initiated
    * @param propertyName the name of the property to be set
    * @param propertyValue its value
    */
	public void setProperty(String propertyName, Object propertyValue) {		
    // Repeating a name replaces its earlier value.
    this.insProperties.put(propertyName, propertyValue);
  }
}
