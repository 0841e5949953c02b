package oracle.tmm.jta.common;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.XAOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered resource managers by rmid, their data source names, and the XA connections that
 * still hold a PostgreSQL branch between the request that did the work and its prepare.
 */
public class TrmXAResourceManager {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /** A HashMap, so that the lookup of an unknown (null) rmid answers null. */
    public static final Map<String, TrmXAResource> AvailableRmidToTrmXaResourceMap = Collections.synchronizedMap(new HashMap<>());

    /** Data source name to rmid; a resource registered without a name is under "". */
    private static final Map<String, String> dsToRmidMap = new ConcurrentHashMap<>();

    private static final Map<TrmXid, TrmXaContext> openXaContexts = new ConcurrentHashMap<>();

    /**
     * Registers the data source that TrmConfig built from its URL setting (nothing when null) for
     * the configured rmid, or under defaultRmid when none is configured.
     */
    public static void init(String defaultRmid, XADataSource xaDataSource) {
        if (xaDataSource == null) {
            return;
        }
        String rmid = TrmConfig.resourceManagerId == null || TrmConfig.resourceManagerId.isEmpty()
                ? defaultRmid : TrmConfig.resourceManagerId;
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setRAC(TrmConfig.xaTxRACSupport);
        TrmConfig.initXaDataSource(xaDataSource, dataSourceInfo);
    }

    public static void init(XADataSource xaDataSource, DataSourceInfo dataSourceInfo) {
        register(new TrmXAResource(dataSourceInfo, xaDataSource, null));
    }

    public static void init(EntityManagerFactory entityManagerFactory, DataSourceInfo dataSourceInfo) {
        register(new TrmXAResource(dataSourceInfo, null, entityManagerFactory));
    }

    private static void register(TrmXAResource trmXAResource) {
        logger.info("Registered resource manager {} ({}, {})", trmXAResource.rmid, trmXAResource.dataSourceName, trmXAResource.trmXAResourceType);
        AvailableRmidToTrmXaResourceMap.put(trmXAResource.rmid, trmXAResource);
        dsToRmidMap.put(trmXAResource.dataSourceName == null ? "" : trmXAResource.dataSourceName, trmXAResource.rmid);
    }

    /**
     * The rmid of a data source name; null and "" ask for the one registered without a name.
     * Null for an unknown name.
     */
    public static String getDsToRmidMapWithDefault(String dataSourceName) {
        return dsToRmidMap.get(dataSourceName == null ? "" : dataSourceName);
    }

    public static TrmXAResource getXaTrmResource(String rmid) {
        return AvailableRmidToTrmXaResourceMap.get(rmid);
    }

    public static XADataSource getXaDS(String rmid) {
        TrmXAResource trmXAResource = getXaTrmResource(rmid);
        return trmXAResource == null ? null : trmXAResource.getXaDS();
    }

    public static EntityManagerFactory getEntityManagerFactory(String rmid) {
        TrmXAResource trmXAResource = getXaTrmResource(rmid);
        return trmXAResource == null ? null : trmXAResource.getEntityManagerFactory();
    }

    /**
     * The context of a branch just enlisted. A PostgreSQL branch can only be joined and prepared
     * on the XA connection that started it, so its context is kept until the branch completes,
     * and a later enlistment of the same branch gets it back (the new XA connection is closed, and
     * the earlier request's EntityManager and connection handle too).
     */
    public static TrmXaContext addXaContext(String rmid, TrmXid xid, XAConnection xaConnection, String requestId,
                                            EntityManager entityManager) throws SQLException {
        TrmXAResource trmXAResource = getXaTrmResource(rmid);
        boolean keepOpen = trmXAResource != null && trmXAResource.trmXAResourceType == TrmXAResourceType.PostgreSQL;
        TrmXaContext ctx = keepOpen ? openXaContexts.get(xid) : null;
        if (ctx != null) {
            if (ctx.xaCon != xaConnection) {
                xaConnection.close();
            }
            ctx.close();
            ctx.connection = ctx.xaCon.getConnection();
            ctx.entityManager = entityManager;
            ctx.requestId = requestId;
            return ctx;
        }
        ctx = new TrmXaContext(xaConnection, xid, requestId, entityManager);
        if (keepOpen) {
            openXaContexts.put(xid, ctx);
        }
        return ctx;
    }

    static TrmXaContext removeOpenXaContext(TrmXid xid) {
        return openXaContexts.remove(xid);
    }

    public static String xaop(String rmid, String gtrid, String bqual, XAOperation op, String requestId, boolean onePhase, String tmmId)
            throws XAException, SQLException {
        TrmXAResource trmXAResource = getXaTrmResource(rmid);
        if (trmXAResource == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return trmXAResource.xaop(rmid, gtrid, bqual, op, requestId, onePhase, tmmId);
    }

    public static String getXAErrCodeString(int errorCode) {
        return XAConstants.XAErrorCode.getErrorMessage(errorCode);
    }
}
