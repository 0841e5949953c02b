/*
 * Exposes JAX-RS callbacks under /microtx that a transaction coordinator calls to drive two-phase
 * commit in this process: prepare, commit, rollback, recover and forget. Each mutating callback
 * parses a JSON list of branches and gives each branch its own try block and status entry. Commit
 * and rollback route a branch to ItmXaResource when TrmConfig.tmmWeblogicTxnSupport is set, to the
 * injected TrmNonXAInstance when its rmid matches TrmNonXAResourceManager's id, and otherwise to
 * the XA resource registered in TrmXAResourceManager. exceptionError turns each branch failure
 * into a status string, and the number of distinct strings picks the HTTP code: none gives 200,
 * one gives that string's mapped code, and several give 207.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.xa.XAException;

import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.InstrUtil;
import oracle.tmm.jta.common.TransactionNotFoundException;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.internal.TrmNonXAInstance;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.jta.pojo.TcsCommitRequestPayload;
import oracle.tmm.jta.pojo.TcsCommitResponsePayload;
import oracle.tmm.jta.pojo.TcsForgetRequestPayload;
import oracle.tmm.jta.pojo.TcsForgetResponsePayload;
import oracle.tmm.jta.pojo.TcsPrepareRequestPayload;
import oracle.tmm.jta.pojo.TcsPrepareResponsePayload;
import oracle.tmm.jta.pojo.TcsRecoveryResponse;
import oracle.tmm.jta.pojo.TcsRollBackRequestPayload;
import oracle.tmm.jta.pojo.TcsRollBackResponsePayload;
import oracle.tmm.jta.weblogic.itm.ItmXaResource;
import oracle.tmm.util.ObjectMapperUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/microtx")
@Produces("application/json")
@Consumes("application/json")

public class XAResourceCallbacks {

  /**
   * Resolved through the Provider at each non-XA commit, rollback or recover rather than at
   * construction, so the injector is asked for the instance only when a branch actually targets
   * the non-XA resource manager.
   */
  @Inject
  private Provider<TrmNonXAInstance> nonXAInstance;

  /**
   * The lookup class is the enclosing class, so the logger is named after XAResourceCallbacks
   * without a class literal.
   */
  static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * A fresh instance always starts at XA_OK, and the callbacks read that field as their success
   * status string; exceptionResponse also sends it as the JSON body for XA and non-XA errors.
   * Being an inner class, each instance holds a reference to the enclosing resource object.
   */
  public class XACallbackStatus {
    public String status = "XA_OK";
  }

  /**
   * Maps an exception to a complete HTTP response and is used by recover when serializing its
   * result fails. Matching compares simple class names, so only a class whose simple name equals
   * one listed takes that branch; a subclass with another name falls through to the cause check or
   * the generic 500.
   */
  private Response exceptionResponse(Exception e) {
    String exceptionClassname = e.getClass().getSimpleName();
    Throwable exceptionCause = e.getCause();
    // Payload parsing or mapping problems give 406 with the parser message as plain body.
    if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName()) || exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
      return Response.status(Response.Status.NOT_ACCEPTABLE).entity(e.getMessage()).build();
    } else if (exceptionClassname.equals(XAException.class.getSimpleName())) {
      XAException xaException = (XAException) e;
      String errorCodeString = TrmXAResourceManager.getXAErrCodeString(xaException.errorCode);
      logger.error("XA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " XAErr: " + xaException.errorCode + " XAErrString: " + errorCodeString);
      XACallbackStatus callbackStatus = new XACallbackStatus();
      callbackStatus.status = errorCodeString;
      return Response.status(Response.Status.PRECONDITION_FAILED).entity(
          callbackStatus).build();
    } else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
      logger.error("TransactionNotFoundException: " + Optional.ofNullable(
          e.getMessage()).orElse(""));
      return Response.status(Response.Status.NOT_FOUND).build();
    } else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
      SQLException sqlException = (SQLException) e;
      logger.error("SQLException: " + ExceptionUtils.getExceptionMetadata(e) + " Err: " + sqlException.getErrorCode() + "  SQLState: " + sqlException.getSQLState());
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();

    } else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
      NonXAException nonXAException = (NonXAException) e;
      String errorCodeString = TrmXAResourceManager.getXAErrCodeString(nonXAException.errorCode);
      logger.error("NonXA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " NonXAErr: " + nonXAException.errorCode + " NonXAErrString: " + errorCodeString);
      XACallbackStatus callbackStatus = new XACallbackStatus();
      callbackStatus.status = errorCodeString;
      return Response.status(Response.Status.PRECONDITION_FAILED).entity(
          callbackStatus).build();
    } else if (exceptionCause != null && exceptionCause instanceof SQLException) {
      logger.error("Sql Exception: " + ExceptionUtils.getExceptionMetadata(e));
      if (exceptionCause.getMessage().contains("ORA-24756")) {
        logger.error("ORA-24756. Throwing not found error: " + ExceptionUtils.getExceptionMetadata(e));
        return Response.status(Response.Status.NOT_FOUND).build();
      }
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    } else {
      logger.error("Exception: " + ExceptionUtils.getExceptionMetadata(e));
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }


  /**
   * Turns a per-branch exception into the status string stored on that branch and collected in
   * branchError, logging it with the rmid. When it is the only distinct error, the string is also
   * passed to XAConstants.httpErrorCode, so changing any returned literal can change the HTTP
   * status a callback sends.
   */
  private String exceptionError(Exception e, String rmid) {
    String exceptionClassname = e.getClass().getSimpleName();
    Throwable exceptionCause = e.getCause();
    if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName()) || exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
      return "PAYLOAD_PROCESSING_FAIL";
    } else if (exceptionClassname.equals(XAException.class.getSimpleName())) {
      XAException xaException = (XAException) e;
      String errorCodeString = TrmXAResourceManager.getXAErrCodeString(xaException.errorCode);
      logger.error("RMID : " + rmid + " XA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " XAErr: " + xaException.errorCode + " XAErrString: " + errorCodeString);
      return errorCodeString;
    } else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
      logger.error("RMID : " + rmid + " TransactionNotFoundException: " + Optional.ofNullable(
          e.getMessage()).orElse(""));
      return "TransactionNotFoundException";
    } else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
      SQLException sqlException = (SQLException) e;
      logger.error("RMID : " + rmid + " SQLException: " + ExceptionUtils.getExceptionMetadata(e) + " Err: " + sqlException.getErrorCode() + "  SQLState: " + sqlException.getSQLState());
      return "INTERNAL_SERVER_ERROR";
    } else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
      NonXAException nonXAException = (NonXAException) e;
      String errorCodeString = TrmXAResourceManager.getXAErrCodeString(nonXAException.errorCode);
      logger.error("RMID : " + rmid + " NonXA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " NonXAErr: " + nonXAException.errorCode + " NonXAErrString: " + errorCodeString);
      // Unlike exceptionResponse, every NonXAException collapses to one fixed status; its detailed
      // error code appears only in the log line.
      return "NonXA_Exception";
    } else if (e instanceof XAException) {
      int errorCode = ((XAException)e).errorCode;
      String errorMessage = XAConstants.XAErrorCode.getErrorMessage(errorCode);
      logger.error("RMID : " + rmid + " XaException message :"+ ExceptionUtils.getExceptionMetadata(e) +" error "+errorMessage);
      return errorMessage;
    } else if (exceptionCause != null && exceptionCause instanceof SQLException) {
      logger.error("RMID : {} Sql Exception: {}",rmid, ExceptionUtils.getExceptionMetadata(e));
      return "INTERNAL_SERVER_ERROR";
    } else {
      logger.error("RMID : {} , exception: {}",rmid, ExceptionUtils.getExceptionMetadata(e));
      return "INTERNAL_SERVER_ERROR";
    }
  }

  /*
   * Description: Callback function for prepare phase on Two-Phase Commit. 
   * Triggered by TMM Framework. 
   */
  @PUT
  @Path("{gtrid}/prepare")
  @Consumes("application/json")
  public Response prepare(@PathParam("gtrid") String gtrid, @HeaderParam("x-request-id") String requestId,
                          @HeaderParam("microtx-instr") String microTxInstr, String payload) {
    logger.debug("prepare callback received for transaction {}", gtrid);
    TcsPrepareResponsePayload responsePayload = new TcsPrepareResponsePayload();

    // Status of each branch part of the global transaction
    List<TcsPrepareResponsePayload.BranchStatus> branchStatuses = new ArrayList<>();
    // Stays true only while no branch has reached the catch block; every failure also adds its
    // status to branchError, so a false flag always comes with at least one entry.
    Boolean allParticipantsSuccessful = true;
    // A set, so duplicate errors collapse. Example: three branches, two failing with the same
    // status, give size 1, and the reply uses that status and its mapped code; two different
    // failure statuses give size 2 and a 207 reply with XA_HEURMIX.
    Set<String> branchError = new HashSet<>();

    // Instrumentation properties are parsed once from the microtx-instr header and reused by every
    // branch's before and after hooks.
    Map<String,String> instrProp = InstrUtil.getInstrProp(microTxInstr);
    try {
      // A parse failure or a null branches list reaches the outer catch and gives 500 with no
      // branch statuses; an empty branches list skips the loop and gives 200 with XA_OK.
      TcsPrepareRequestPayload preparePayload = ObjectMapperUtil.stringToObject(payload, TcsPrepareRequestPayload.class, false);
      for (TcsPrepareRequestPayload.Branch requestPayloadBranch : preparePayload.branches) {
        String rmid = requestPayloadBranch.resourceManagerId;
        String bqual = requestPayloadBranch.bqual;
        TcsPrepareResponsePayload.BranchStatus responsePayloadBranch = new TcsPrepareResponsePayload.BranchStatus();
        responsePayloadBranch.setBqual(bqual);
        // The per-branch try keeps one failing branch from stopping the rest; its finally records
        // the branch status on normal completion, on continue and on exception.
        try {
          // In this mode the rmid is ignored and the branch is prepared through ItmXaResource by
          // gtrid and bqual alone; continue skips the XA path below while the finally still
          // records the branch.
          if (TrmConfig.tmmWeblogicTxnSupport) {
            InstrUtil.execInstrItmBefore(instrProp, XAOperation.PREPARE);
            String status = ItmXaResource.xaop(gtrid, bqual, XAOperation.PREPARE,
                requestId, false, null);
            responsePayloadBranch.setStatus(status);
            InstrUtil.execInstrItmAfter(instrProp, XAOperation.PREPARE);
            continue;
          }
          // Only a registered XA resource can be prepared. An unknown rmid, including the non-XA
          // manager's own id, is rejected with a NonXAException, which exceptionError reports as
          // NonXA_Exception; the two messages differ only for the log.
          TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

          if (trmXAResource == null) {

            if ((TrmNonXAResourceManager.getResourceManagerId() != null ) && (TrmNonXAResourceManager.getResourceManagerId().equals(rmid))) {

              throw new NonXAException("For Rmid : " + rmid + " , prepare state is a not valid LLR/LRC ");
            }
            throw new NonXAException("The given Rmid : " + rmid + " , is not valid ");

          }

          // A registered resource flagged as an LLR or LRC branch is refused prepare as well.
          if (trmXAResource.isLLRBranch() || trmXAResource.isLRCBranch() ) {
            throw new NonXAException("Prepare is not allowed for LLR/LRC branch");
          }
          // The after hook runs only when xaop returns normally; an exception skips it and goes
          // straight to the catch.
          InstrUtil.execInstrBefore(instrProp, XAOperation.PREPARE);
          String  status  = trmXAResource.xaop(rmid, gtrid, bqual, XAOperation.PREPARE,
                requestId, false,null);

          responsePayloadBranch.setStatus(status);
          InstrUtil.execInstrAfter(instrProp, XAOperation.PREPARE);
        } catch (Exception e) {
          logger.error("prepare failed for branch {} rmid {}", requestPayloadBranch.bqual, requestPayloadBranch.resourceManagerId, e);
          allParticipantsSuccessful = false;
          String statusError = exceptionError(e,rmid);
          responsePayloadBranch.setStatus(statusError);
          branchError.add(statusError);

        } finally {
          branchStatuses.add(responsePayloadBranch);
        }
      }

      responsePayload.branchStatus = branchStatuses;
      // return response to TMM
      XACallbackStatus callbackStatus = new XACallbackStatus();

      // Whatever the HTTP code, the body is the serialized payload holding one status per branch
      // in request order.
      if (allParticipantsSuccessful) {
        responsePayload.status = callbackStatus.status;
        return Response.ok().entity(ObjectMapperUtil.objectToString(responsePayload, false)).build();
      } else {

        // Status codes here come from the distinct-error count in branchError, so the number of
        // failing branches alone does not decide between 207 and a single mapped code.
        if (branchError.size() > 1) {
          responsePayload.status = "XA_HEURMIX";
          return Response.status(207).entity(ObjectMapperUtil.objectToString(responsePayload, false)).build();
        } else {

          if (branchError.size() == 1) {
            String[] error = branchError.toArray(new String[branchError.size()]);
            responsePayload.status = error[0];
            return Response.status(XAConstants.httpErrorCode(error[0])).entity(ObjectMapperUtil.objectToString(responsePayload, false)).build();
          } else {
            responsePayload.status = "Failed in processing error in the branches";
            return Response.status(Response.Status.UNAUTHORIZED).entity(ObjectMapperUtil.objectToString(responsePayload, false)).build();
          }
        }
      }

    } catch (Exception e) {
      // Errors outside the per-branch handling, such as payload parsing or response serialization,
      // return 500 with a plain-text message naming the gtrid.
      String failMessage = String.format("Prepare operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
      logger.error(failMessage);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failMessage).build();
    }
  }


  /**
   * Description: Callback function for commit phase. Triggered by TMM Framework
   * for 2PC commit phase
   */
  @PUT
  @Path("{gtrid}/commit")
  @Consumes("application/json")
  public Response commit(@PathParam("gtrid") String gtrid,
                         @QueryParam("onePhase") boolean onePhase,
                         @HeaderParam("x-request-id") String requestId,
                         @HeaderParam("microtx-instr") String microTxInstr,
                         @QueryParam("finalRetry") boolean isFinalRetry,
                         String payload) {
    // onePhase and isFinalRetry come from query parameters and are false when absent, as JAX-RS
    // defaults missing primitive booleans.
    logger.debug("commit callback received for transaction {}", gtrid);
    TcsCommitResponsePayload tcsCommitResponsePayload = new TcsCommitResponsePayload();
    List<TcsCommitResponsePayload.BranchStatus> responseBranchPayloads = new ArrayList<>();
    Boolean allParticipantsSuccessful = true;
    Set<String> branchError = new HashSet<>();

    Map<String,String> instrProp = InstrUtil.getInstrProp(microTxInstr);

    try {
      TcsCommitRequestPayload tcsRequestPayload = ObjectMapperUtil.stringToObject(payload, TcsCommitRequestPayload.class, false);

      for (TcsCommitRequestPayload.Branch tcsCommitBranchRequestPayload : tcsRequestPayload.branches) {
        String rmid = tcsCommitBranchRequestPayload.resourceManagerId;
        String bqual = tcsCommitBranchRequestPayload.bqual;
        // Every path that completes normally overwrites this before setStatus, so the initial
        // value is never sent for commit.
        String status = TrmConfig.DEFAULT_RMID;
        // Format id 0 with the gtrid and bqual strings; this xid is used only for the non-XA
        // instance, while the XA and ItmXaResource paths take gtrid and bqual separately.
        TrmXid xid = new TrmXid(gtrid, 0, bqual);

        TcsCommitResponsePayload.BranchStatus responseBranch = new TcsCommitResponsePayload.BranchStatus();
        responseBranch.setBqual(bqual);
        try {
          // onePhase is forwarded here as on the XA path; the rmid plays no part in this mode.
          if (TrmConfig.tmmWeblogicTxnSupport) {
            InstrUtil.execInstrItmBefore(instrProp, XAOperation.COMMIT);
            status = ItmXaResource.xaop(gtrid,
                bqual, XAOperation.COMMIT, requestId, onePhase, null);
            responseBranch.setStatus(status);
            InstrUtil.execInstrItmAfter(instrProp, XAOperation.COMMIT);
            continue;
          }

          // The rmid is dereferenced here, so a branch without resourceManagerId throws inside the
          // per-branch try and is reported by exceptionError as INTERNAL_SERVER_ERROR. A null
          // manager id makes equals false and sends the branch to the XA path.
          if (rmid.equals(TrmNonXAResourceManager.getResourceManagerId())) {
            if (TrmNonXAResourceManager.isLLRBranch()) {
              // The commit record string is passed as UTF-8 bytes, or as an empty array when
              // absent, so the LLR commit always receives a non-null record.
              byte[] commitRecord = tcsCommitBranchRequestPayload.commitRecord != null
                  ? tcsCommitBranchRequestPayload.commitRecord.getBytes(StandardCharsets.UTF_8) : new byte[0];
              nonXAInstance.get().commit(xid, commitRecord, isFinalRetry);
            } else {
              // An LRC branch commits without a record; if the manager is neither LLR nor LRC no
              // commit is issued, yet the branch still reports XA_OK.
              if (TrmNonXAResourceManager.isLRCBranch() ) {
                nonXAInstance.get().commit(xid, null, isFinalRetry);
              }
            }

            XACallbackStatus callbackStatus = new XACallbackStatus();
            status = callbackStatus.status;
          } else {
            // Unlike prepare, registration is only checked here, and the commit goes through the
            // static TrmXAResourceManager.xaop with the rmid rather than through the resource
            // object.
            if (!TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {

              throw new NonXAException("The Rmid is not valid : " + rmid);
            }

            InstrUtil.execInstrBefore(instrProp, XAOperation.COMMIT);
            // onePhase from the query string is forwarded unchanged to the XA resource manager.
            status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.COMMIT, requestId, onePhase,null );
            InstrUtil.execInstrAfter(instrProp, XAOperation.COMMIT);
          }
          responseBranch.setStatus(status);
        } catch (Exception e) {
          logger.error("commit failed for branch {} rmid {}", tcsCommitBranchRequestPayload.bqual, tcsCommitBranchRequestPayload.resourceManagerId, e);
          allParticipantsSuccessful = false;
          String errorStatus = exceptionError(e,rmid);
          responseBranch.setStatus(errorStatus);
          branchError.add(errorStatus);
        } finally {
          responseBranchPayloads.add(responseBranch);
        }
      }

      tcsCommitResponsePayload.branchStatus = responseBranchPayloads;
      if (allParticipantsSuccessful) {
        XACallbackStatus callbackStatus = new XACallbackStatus();
        tcsCommitResponsePayload.status = callbackStatus.status;
        return Response.ok().entity(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false)).build();
      } else {
        if (branchError.size() > 1) {
          tcsCommitResponsePayload.status = "XA_HEURMIX";
          return Response.status(207).entity(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false)).build();
        } else {

          if (branchError.size() == 1) {
            String[] error = branchError.toArray(new String[branchError.size()]);
            tcsCommitResponsePayload.status = error[0];
            return Response.status(XAConstants.httpErrorCode(error[0])).entity(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false)).build();
          } else {
            tcsCommitResponsePayload.status = " Failed in processing error in the branches ";
            return Response.status(Response.Status.UNAUTHORIZED).entity(ObjectMapperUtil.objectToString(tcsCommitResponsePayload, false)).build();
          }
        }
      }

    } catch (Exception e) {
      String failMessage = String.format("Commit operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
      logger.error(failMessage);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failMessage).build();
    }
  }


  /*
   * Description: Callback function for rollback. Triggered by TMM Framework
   * for 2PC
   */
  @PUT
  @Path("{gtrid}/rollback")
  @Consumes("application/json")
  public Response rollback(@PathParam("gtrid") String gtrid,
                           @HeaderParam("x-request-id") String requestId,
                           @HeaderParam("microtx-instr") String microTxInstr,
                           @QueryParam("finalRetry") boolean isFinalRetry,
                           String payload) {
    logger.debug("rollback callback received for transaction {}", gtrid);

    TcsRollBackResponsePayload tcsRollBackResponsePayload = new TcsRollBackResponsePayload();
    List<TcsRollBackResponsePayload.BranchStatus> tcsRollBackResponseBranches = new ArrayList<>();

    Boolean allParticipantsSuccessful = true;
    Set<String> branchError = new HashSet<>();

    Map<String,String> instrProp = InstrUtil.getInstrProp(microTxInstr);

    try {
      TcsRollBackRequestPayload tcsRollBackRequestPayloads = ObjectMapperUtil.stringToObject(payload, TcsRollBackRequestPayload.class, false);
      for (TcsRollBackRequestPayload.Branch tcsRollBackRequestBranch : tcsRollBackRequestPayloads.branches) {
        String rmid = tcsRollBackRequestBranch.resourceManagerId;
        String bqual = tcsRollBackRequestBranch.bqual;
        String status = TrmConfig.DEFAULT_RMID;
        TcsRollBackResponsePayload.BranchStatus branchResponse = new TcsRollBackResponsePayload.BranchStatus();
        branchResponse.setBqual(bqual);

        try {
          // Unlike prepare and commit, this path runs no instrumentation hooks around
          // ItmXaResource.
          if (TrmConfig.tmmWeblogicTxnSupport) {
            status = ItmXaResource.xaop(gtrid,
                bqual, XAOperation.ROLLBACK, requestId, false, null);
            branchResponse.setStatus(status);
            continue;
          }
          // Every rollback on the non-XA manager's rmid goes to the instance whether it is LLR or
          // LRC, with isFinalRetry passed on; only the XA path checks registration in the map.
          if (rmid.equals(TrmNonXAResourceManager.getResourceManagerId())) {

            nonXAInstance.get().rollback(new TrmXid(gtrid, 0, bqual), isFinalRetry);
            XACallbackStatus callbackStatus = new XACallbackStatus();
            status = callbackStatus.status;
          } else {
            if (!TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {
              throw new NonXAException("The Rmid :" + rmid + " is not valid");
            }

            InstrUtil.execInstrBefore(instrProp, XAOperation.ROLLBACK);
            status  = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.ROLLBACK,
                requestId, false,null);
            InstrUtil.execInstrAfter(instrProp, XAOperation.ROLLBACK);

          }

          branchResponse.setStatus(status);
        } catch (Exception e) {
          logger.error("rollback failed for branch {} rmid {}", tcsRollBackRequestBranch.bqual, tcsRollBackRequestBranch.resourceManagerId, e);
          allParticipantsSuccessful = false;
          String errorStatus = exceptionError(e,rmid);
          branchResponse.setStatus(errorStatus);
          branchError.add(errorStatus);

        } finally {
          tcsRollBackResponseBranches.add(branchResponse);
        }
      }

      tcsRollBackResponsePayload.branchStatus = tcsRollBackResponseBranches;

      if (allParticipantsSuccessful) {
        XACallbackStatus callbackStatus = new XACallbackStatus();
        tcsRollBackResponsePayload.status = callbackStatus.status;
        return Response.ok().entity(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false)).build();
      } else {
        if (branchError.size() > 1) {
          tcsRollBackResponsePayload.status = "XA_HEURMIX";
          return Response.status(207).entity(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false)).build();
        } else {

          if (branchError.size() == 1) {
            String[] error = branchError.toArray(new String[branchError.size()]);
            tcsRollBackResponsePayload.status = error[0];
            return Response.status(XAConstants.httpErrorCode(error[0])).entity(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false)).build();
          } else {
            tcsRollBackResponsePayload.status = "Failed in processing error in the branches";
            return Response.status(Response.Status.UNAUTHORIZED).entity(ObjectMapperUtil.objectToString(tcsRollBackResponsePayload, false)).build();
          }
        }
      }

    } catch (Exception e) {
      String failMessage = String.format("Rollback operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
      logger.error(failMessage);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failMessage).build();
    }
  }

  /**
   * Splits a comma-separated xid list into TransactionStatus entries, one per piece, with only xid
   * set. Null or empty input gives an empty list. String.split drops trailing empty pieces, so
   * "a,b" gives two entries and "a," gives one, while ",a" gives an empty first xid followed by a.
   */
  List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> recoverListOfTransactions(String inputString) {
    List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> result = new ArrayList<>();
    if ((inputString == null) || inputString.length() == 0) return result;
    String[] xids = inputString.split(",");
    for (String xid : xids) {
      TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBranch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
      transactionStatusBranch.xid = xid;
      result.add(transactionStatusBranch);
    }
    return result;
  }



  /**
   * Description: Fetch the list of XIDs that this XA resource manager is aware of
   */
  @GET
  @Path("{tmmid}/recover")
  @Consumes("application/json")
  public Response recover(
      @PathParam("tmmid") String tmmId,
      @QueryParam("rmids") String rmidParameter,
      @QueryParam("gtrid") String gtrid,
      @QueryParam("bqual") String bqual,
      @HeaderParam("x-request-id") String requestId) {

    // Declared once for the whole request, so a later rmid can still see the xaop result stored
    // for an earlier one; it starts as an empty string, which recoverListOfTransactions turns into
    // an empty list.
    String resp = "";
    XACallbackStatus okcallBackStatus = new XACallbackStatus();
    // Distinct error statuses across all rmids, mapped to an HTTP code by the recover-specific
    // rules further down.
    Set<String> branchError = new HashSet<>();
    // Without an rmids query parameter the call returns 500 with no body.
    if (rmidParameter != null) {
      // Each comma-separated rmid yields exactly one RecoveredTransaction in the response, in the
      // given order, whether it succeeds or fails.
      String[] rmids = rmidParameter.split(",");
      TcsRecoveryResponse response = new TcsRecoveryResponse();
      List<TcsRecoveryResponse.RecoveredTransaction> recoveredTransactionList = new ArrayList<>();
      for (String rmid : rmids) {
        TcsRecoveryResponse.RecoveredTransaction recoveredTransaction = new TcsRecoveryResponse.RecoveredTransaction();
        recoveredTransaction.resourceManagerId = rmid;
        TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatus = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
        try

        {
          // In this mode the gtrid, bqual and tmmId from the request go to ItmXaResource for each
          // listed rmid, and the rmid itself is not passed.
          if (TrmConfig.tmmWeblogicTxnSupport) {
            resp = ItmXaResource.xaop(gtrid, bqual, XAOperation.RECOVER, requestId,
                false, tmmId);
            recoveredTransaction.transactions = recoverListOfTransactions(resp);
            recoveredTransaction.status = okcallBackStatus.status;
          }
          else if (rmid.equals(TrmNonXAResourceManager.resourceManagerId)) {
            // LRC recovery is refused and reported through exceptionError as NonXA_Exception; an
            // LLR manager returns its stored commit records instead of xids.
            if ( TrmNonXAResourceManager.isLRCBranch()){
              throw new NonXAException("Xa Recovery is not allowed for LRC branch");
            }
            else {
            // A manager that is neither LRC nor LLR leaves this entry's transactions and status
            // unset and adds no error.
            if (TrmNonXAResourceManager.isLLRBranch()) {
              // Each returned commit record becomes its own entry with xid set to null; with no
              // records the entry list is built from resp, which holds an earlier rmid's result or
              // the empty start value.
              String[] commitRecords = nonXAInstance.get().recover(new TrmXid(gtrid, 0,  bqual));
              if (!(commitRecords == null || commitRecords.length <= 0)) {
                List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> result = new ArrayList<>();
                for (String commitRecord: commitRecords) {
                  TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBranch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
                  transactionStatusBranch.commitRecord = commitRecord;
                  transactionStatusBranch.xid = null;
                  result.add(transactionStatusBranch);
                }
                recoveredTransaction.transactions = result;
              }
              else {
                recoveredTransaction.transactions = recoverListOfTransactions(resp);
              }
              recoveredTransaction.status = okcallBackStatus.status;
             }
            }

          } else {
            if (TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.containsKey(rmid)) {

              resp = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.RECOVER, requestId,false, tmmId);
              recoveredTransaction.transactions = recoverListOfTransactions(resp);
              recoveredTransaction.status = okcallBackStatus.status;
            } else {
              // An unregistered rmid that is not among ThreadLocalEnlistedXid's keys is reported
              // as XAER_NOTA with one empty status entry; one that is among those keys gets no
              // status here and adds no error.
              if (!ThreadLocalEnlistedXid.getAllkeys().contains(rmid)) {

                recoveredTransaction.transactions.add(transactionStatus);
                recoveredTransaction.status = XAConstants.XAErrorCode.XAER_NOTA.getMessage();
                branchError.add(recoveredTransaction.status);
              }
            }
          }
        } catch (Exception e) {
          // The second exceptionError call only supplies the text for this log line, and
          // exceptionError itself logs the exception again.
          recoveredTransaction.status = exceptionError(e,rmid);
          branchError.add(recoveredTransaction.status);
          logger.error(exceptionError(e,rmid));
        }
        recoveredTransactionList.add(recoveredTransaction);
      }
      response.recoveredTransactions = recoveredTransactionList;
      String stringResponse = null;

      // The response is serialized once before the status is chosen, so every return below sends
      // the same body.
      try {

        stringResponse = ObjectMapperUtil.objectToString(response, false);

        if (!branchError.isEmpty()) {
          // Several distinct errors give 207; a single one gives 404 for XAER_NOTA, 412 when
          // listed in XAConstants.recoverHttp412Errors, and 207 otherwise. Example: two unknown
          // rmids both report XAER_NOTA, the set holds one entry, and the reply is 404.
          if (branchError.size() > 1) {
            return Response.status(207).entity(stringResponse).build();
          } else {
            if (branchError.size() == 1) {
              String[] error = branchError.toArray(new String[branchError.size()]);
              String status = error[0];
              if (status.equals(XAConstants.XAErrorCode.XAER_NOTA.getMessage())) {
                return Response.status(Response.Status.NOT_FOUND).entity(stringResponse).build();
              }
              else {
                if (XAConstants.recoverHttp412Errors.contains(status) ) {
                  return Response.status(Response.Status.PRECONDITION_FAILED).entity(
                      stringResponse).build();
                }
                else {
                return Response.status(207).entity(stringResponse).build();
                }

              }
            }

          }
        }
        return Response.ok().entity(stringResponse).build();

      } catch (Exception e) {
        // A serialization failure is mapped through exceptionResponse, so a
        // JsonProcessingException, for example, gives 406.
        return exceptionResponse(e);
      }
    }
    else {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

  }

  /*
   * Description: Callback function for forgetting the branches of a transaction.
   */

  @DELETE
  @Path("{gtrid}")
  @Consumes("application/json")
  public Response forget(@PathParam("gtrid") String gtrid,
                         @HeaderParam("x-request-id") String requestId,
                         String payload) {
    logger.debug("forget callback received for transaction {}", gtrid);
    Boolean allParticipantsSuccessful =true;
    Set<String> branchError = new HashSet<>();
    TcsForgetResponsePayload tcsForgetResponsePayload = new TcsForgetResponsePayload();
    try {
      TcsForgetRequestPayload tcsForgetRequestPayload = ObjectMapperUtil.stringToObject(payload, TcsForgetRequestPayload.class, false);

      for (TcsForgetRequestPayload.Branch tcsForgetRequestBranch : tcsForgetRequestPayload.branches) {
        String rmid = tcsForgetRequestBranch.resourceManagerId;
        String bqual = tcsForgetRequestBranch.bqual;
        // When the forget call below is skipped, this initial value is what the branch reports as
        // its status.
        String status = TrmConfig.DEFAULT_RMID;
        TcsForgetResponsePayload.BranchStatus branchResponse = new TcsForgetResponsePayload.BranchStatus();
        branchResponse.setBqual(bqual);

        try {
          // Forget reaches the XA resource manager only when TmsClientUtil reports neither LLR nor
          // LRC and tmmWeblogicTxnSupport is off. Unlike the other callbacks, the rmid is not
          // checked against the registered map and no instrumentation hooks run.
          if ((!TmsClientUtil.isLLRBranch()) && (!TmsClientUtil.isLRCBranch()) && (!TrmConfig.tmmWeblogicTxnSupport) ) {
            status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.FORGET, requestId,false,  null);
          }
          branchResponse.setStatus(status);
        } catch (Exception e) {
          logger.error("forget operation failed for branch {} rmid {}", tcsForgetRequestBranch.bqual, tcsForgetRequestBranch.resourceManagerId, e);
          allParticipantsSuccessful = false;
          String errorStatus = exceptionError(e,rmid);
          branchResponse.setStatus(errorStatus);
          branchError.add(errorStatus);

        } finally {
          // Appends to the payload's own branchStatus list rather than to a local list assigned
          // afterwards, as the other callbacks do.
          tcsForgetResponsePayload.branchStatus.add(branchResponse);
        }
      }

      if (allParticipantsSuccessful) {
        XACallbackStatus callbackStatus = new XACallbackStatus();
        tcsForgetResponsePayload.status = callbackStatus.status;
        return Response.ok().entity(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false)).build();
      } else {
        if (branchError.size() > 1) {
          tcsForgetResponsePayload.status = "XA_HEURMIX";
          // Here the entity is the payload object itself, left to the JAX-RS JSON writer, while
          // every other return in this method serializes through ObjectMapperUtil first.
          return Response.status(207).entity(tcsForgetResponsePayload).build();
        } else {

          if (branchError.size() == 1) {
            String[] error = branchError.toArray(new String[branchError.size()]);
            tcsForgetResponsePayload.status = error[0];
            return Response.status(XAConstants.httpErrorCode(error[0])).entity(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false)).build();
          } else {
            tcsForgetResponsePayload.status = "Failed in processing error in the branches";
            return Response.status(Response.Status.UNAUTHORIZED).entity(ObjectMapperUtil.objectToString(tcsForgetResponsePayload, false)).build();
          }
        }
      }
    } catch (Exception e) {
      // Parse failures and a null branches list end here with 500 and a plain-text message naming
      // the gtrid.
      String failMessage = String.format("Forget operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
      logger.error(failMessage);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(failMessage).build();
    }
  }

}
