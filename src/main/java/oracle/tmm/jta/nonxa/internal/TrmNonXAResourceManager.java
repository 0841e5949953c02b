package oracle.tmm.jta.nonxa.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.transaction.SystemException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.common.TmsClientPool;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request-scoped bean, but the datasource, RMID, name and LLR/LRC flags are static, so every
 * request and thread shares them and the last registration wins.
 */
@RequestScoped
public class TrmNonXAResourceManager {
  @Inject
  private Provider<TrmNonXAInstance> trmNonXAInstance;

  /**
   * Set only through the static register and set methods; null until a datasource is registered.
   */
  private static DataSource nonXADataSource;
  private static String dataSourceName;
  private static boolean LLRBranch;
  private static boolean LRCBranch;

  final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public static String resourceManagerId;

  /**
   * Registers the non XA datasource, takes its RMID, LLR/LRC support and name from the
   * datasource info and loads the LLR commit records.
   * @param dataSource the non XA datasource
   * @param dataSourceInfo information about the datasource
   * @throws SQLException
   */
  public static void registerNonXaDataSource(final DataSource dataSource, DataSourceInfo dataSourceInfo)
    throws SQLException{
    // Fields are assigned before the commit records load, so if loadLlrCommitRecord throws
    // SQLException the new datasource, RMID and flags stay in place.
    TrmNonXAResourceManager.nonXADataSource = dataSource;
    TrmNonXAResourceManager.resourceManagerId = dataSourceInfo.getResourceManagerId();
    LLRBranch = dataSourceInfo.isLLRSupport();
    LRCBranch = dataSourceInfo.isLRCSupport();
    dataSourceName = dataSourceInfo.getDataSourceName();
    TrmNonXADsConnection.loadLlrCommitRecord(TrmNonXAResourceManager.nonXADataSource);
  }

  /**
   * Gives the application information if current non XA datasource is LLR enabled.
   * @return true if the datasource is LLR enabled
   */
  public static boolean isLLRBranch() {
    return LLRBranch;
  }

  /**
   * Gives the application information if current non XA datasource is LRC enabled.
   * @return true if the datasource is LRC enabled
   */
  public static boolean isLRCBranch() {
    return LRCBranch;
  }

  /**
   * Sets the LLR branch status for TRM framework.
   * @param llrBranch receives true/false
   */
  public static void setLLRBranch(final boolean llrBranch) {
    TrmNonXAResourceManager.LLRBranch = llrBranch;
  }

  /**
   * Sets the LRC branch status for TRM framework.
   * @param lrcBranch receives true/false
   */
  public static void setLRCBranch(final boolean lrcBranch) {
    TrmNonXAResourceManager.LRCBranch = lrcBranch;
  }

  /**
   * Sets the non XA datasource.
   * @param dataSource the non XA datasource
   */
  public static void registerNonXaDataSource(final DataSource dataSource) {
    // Replaces only the datasource; RMID, name and LLR/LRC flags keep their earlier values and no
    // commit records are loaded.
    TrmNonXAResourceManager.nonXADataSource = dataSource;
  }

  /**
   * Returns Non XA datasource
   * @return the non XA datasource
   */
  public static DataSource getNonXADs() {
    return TrmNonXAResourceManager.nonXADataSource;
  }

  /**
   * Returns RMID of a current Non XA resource
   * @return the resource manager id
   */
  public static String getResourceManagerId() {
    return resourceManagerId;
  }

  /**
   * @param resourceManagerId the resourceManagerId to set
   */
  public static void setResourceManagerId(final String resourceManagerId) {
    TrmNonXAResourceManager.resourceManagerId = resourceManagerId;
  }

  /**
   * Enlists the current Non XA resource to TRM framework using HTTP call and gets XID
   * for participant branch.
   * @param rmid
   * @param internalTransactionUrl
   * @param externalTransactionUrl
   * @param requestId
   * @return the XID of the participant branch
   * @throws Exception
   */
  public TrmXid enlist(final String rmid, final String internalTransactionUrl, final String externalTransactionUrl,
      final String requestId) throws Exception {

    // The internal URL is preferred whenever its host is reachable; the external URL is only a
    // fallback.
    String transactionUrl = TmsHostCache.checkTmsHostReachable(internalTransactionUrl)
      ? internalTransactionUrl
      : externalTransactionUrl;

    final ObjectMapper objectMapper = new ObjectMapper();
    final String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf("/") + 1);

    TcsEnlistedResponsePayload tcsEnlistedResponsePayload = null;
    Client tmsClient = null;
    try {
      tmsClient = TmsClientPool.get();
      final TcsEnlistRequestPayload enlistTransactionEntity = new TcsEnlistRequestPayload();
      enlistTransactionEntity.setCallbackUrl(TrmConfig.callbackUrl);
      // Exactly one resource manager entry is sent per enlist.
      enlistTransactionEntity.resourceManagers = new ArrayList<>();

      final TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
      participantsEntity.setResourceManagerId(rmid);
      // Flags are only ever raised here; when the branch type is off they stay at the default
      // false.
      if (isLLRBranch()) {
        participantsEntity.setLlrSupport(true);
      }
      if (isLRCBranch()) {
        participantsEntity.setLrcSupport(true);
      }
      enlistTransactionEntity.resourceManagers.add(participantsEntity);
      // The JSON text is posted with Entity.text, so the request body is sent as plain text while
      // the reply is requested as JSON.
      final Response resp = tmsClient.target(transactionUrl)
        .request(MediaType.APPLICATION_JSON)
        .post(Entity.text(objectMapper.writeValueAsString(enlistTransactionEntity)));

      final int respStatus = resp.getStatus();
      // Only 201 and 200 count as success; any other status throws IOException carrying the
      // response body.
      if ((respStatus != Status.CREATED.getStatusCode()) && (respStatus != Status.OK.getStatusCode())) {
        final String respString = resp.readEntity(String.class);
        throw new IOException(respString);
      } else {
        final String responseAsString = resp.readEntity(String.class);
        tcsEnlistedResponsePayload =
          objectMapper.readValue(responseAsString, TcsEnlistedResponsePayload.class);
      }
      logger.debug("Enlist response: {}", tcsEnlistedResponsePayload.toString());
      // afterEnlist runs inside the try, so its failures are logged and rethrown like HTTP
      // failures.
      return afterEnlist(tcsEnlistedResponsePayload, requestId, gtrid, rmid);
    } catch (Exception e) {
      // Only the message is logged; the original exception is rethrown unchanged to the caller.
      logger.error("Exception while enlisting the nonxa resource: {}", e.getMessage());
      throw e;
    }
  }

  /**
   * After enlisting the nonxa resource in TRM framework associate XID to current thread context
   * @param tcsEnlistedResponsePayload
   * @param requestId
   * @param gtrid
   * @param rmid
   * @return the XID of the participant branch
   * @throws NonXAException
   * @throws SystemException
   */
  public TrmXid afterEnlist(final TcsEnlistedResponsePayload tcsEnlistedResponsePayload, final String requestId,
    final String gtrid, final String rmid) throws NonXAException, SystemException{

    // Only the first branch is used; an empty list throws IndexOutOfBoundsException, and a JSON
    // null list throws NullPointerException.
    final List<TcsEnlistedResponsePayload.Branch> branchList = tcsEnlistedResponsePayload.branches;
    final String bqual = branchList.get(0).bqual;
    // The XID uses format id 0 with the gtrid taken from the transaction URL.
    final TrmXid xid = new TrmXid(gtrid, 0, bqual);
    final TrmUserTransaction userTransaction = new TrmUserTransaction.
                                                 TrmUserTransactionBuilder(
        tcsEnlistedResponsePayload.getInternal(),
        tcsEnlistedResponsePayload.getExternal())
    .build();

    // Thread-locals are set before the instance is initialised; if init throws, they stay set on
    // this thread.
    ThreadLocalUserTransaction.set(userTransaction);
    ThreadLocalEnlistedXid.set(rmid, xid);

    logger.info("LLR/LRC participant XID: {}", xid.contextString());

    // The Provider resolves the TrmNonXAInstance on each call rather than at injection.
    trmNonXAInstance.get().init(xid, requestId);

   return xid;
  }
}
