/*
 * Builds the coordinator request body for enlisting one resource manager, and looks up the
 * database instance name to put in it. Both methods find the rmid in
 * TrmXAResourceManager.AvailableRmidToTrmXaResourceMap and throw a RuntimeException if it is
 * absent. The instance name is used only when that resource reports isRAC(), so getRmInstanceName
 * produces the value passed as rmInstanceName to buildEnlistPayload.
 */
package oracle.tmm.jta;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.util.TmmDBUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Umbrella class to share common functions like enlist and others
 */
public class CoordinatorPayloadBuilder {

  private static final Logger logger = LoggerFactory.getLogger(CoordinatorPayloadBuilder.class);

  /**
   * Build enlist request
   */
  public static TcsEnlistRequestPayload buildEnlistPayload(String callbackUrl, String rmid,
    String rmInstanceName) {
    TcsEnlistRequestPayload enlistTransactionEntity = new TcsEnlistRequestPayload();

    enlistTransactionEntity.setCallbackUrl(callbackUrl);
    enlistTransactionEntity.resourceManagers = new ArrayList<TcsEnlistRequestPayload.ResourceManager>();
    TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
    // The rmid must already be in the shared map; an unknown rmid throws here, after the payload
    // objects are created but before any of them is returned.
    TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

    if(trmXAResource == null){
      throw new RuntimeException("The given Rmid is not available in local storage : Rmid " + rmid);
    }

    // Exactly one support flag is set: LRC wins over LLR, and plain XA is the fallback, so a
    // resource flagged for both LRC and LLR is enlisted as LRC only.
    if(trmXAResource.LRCSupport){
      participantsEntity.setLrcSupport(true);
    } else if (trmXAResource.LLRSupport) {
      participantsEntity.setLlrSupport(true);
    } else {
      participantsEntity.setXaSupport(true);
    }

    // For a resource that is not RAC, any instance name passed in is dropped.
    if (trmXAResource.isRAC()) {
      logger.info("Enlist : Identified connection instance name : " + rmInstanceName);
      participantsEntity.setInstanceName(rmInstanceName);
    }
    participantsEntity.setResourceManagerId(rmid);
    enlistTransactionEntity.resourceManagers.add(participantsEntity);
    return enlistTransactionEntity;
  }

  public static String getRmInstanceName(String rmid, XAConnection xaConnection) throws SQLException {
    String instanceName = null;
    TrmXAResource trmXAResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);
    if(trmXAResource == null){
      throw new RuntimeException("The given Rmid is not available in local storage : Rmid " + rmid);
    }
    // The XAConnection is asked for a Connection only for RAC resources; otherwise null is
    // returned and the connection is not touched.
    if (trmXAResource.isRAC()) {
      instanceName = TmmDBUtils.getInstanceName(xaConnection.getConnection());
      logger.info("Enlist : Identified connection instance name : " + instanceName);
    }
    return  instanceName;
  }
}
