package oracle.tmm.jta.common;

import jakarta.persistence.EntityManagerFactory;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.tmm.jta.XAOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One registered resource manager: its XA data source or EntityManagerFactory, its database type
 * and branch kind. xaop completes the branches of the coordinator's callbacks.
 */
public class TrmXAResource {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public String rmid;
    public String dataSourceName;
    public XADataSource xaPds;
    public EntityManagerFactory entityMgrFactory;
    public TrmXAResourceType trmXAResourceType;
    public boolean LLRSupport;
    public boolean LRCSupport;
    private boolean isRAC;

    public TrmXAResource(DataSourceInfo dataSourceInfo, XADataSource xaPds, EntityManagerFactory entityMgrFactory) {
        this.rmid = dataSourceInfo.getResourceManagerId();
        this.dataSourceName = dataSourceInfo.getDataSourceName();
        this.trmXAResourceType = dataSourceInfo.getDatabaseType();
        this.LLRSupport = dataSourceInfo.isLLRSupport();
        this.LRCSupport = dataSourceInfo.isLRCSupport();
        this.isRAC = dataSourceInfo.isRAC();
        this.xaPds = xaPds;
        this.entityMgrFactory = entityMgrFactory;
    }

    /**
     * The registered XA data source, else the one the EntityManagerFactory's provider holds.
     */
    public XADataSource getXaDS() {
        if (xaPds == null && entityMgrFactory != null
                && entityMgrFactory.getProperties().get(XAConstants.HIBERNATE_CONNECTION_DATASOURCE) instanceof XADataSource) {
            return (XADataSource) entityMgrFactory.getProperties().get(XAConstants.HIBERNATE_CONNECTION_DATASOURCE);
        }
        return xaPds;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityMgrFactory;
    }

    public boolean isRAC() {
        return isRAC;
    }

    public boolean isLLRBranch() {
        return LLRSupport;
    }

    public boolean isLRCBranch() {
        return LRCSupport;
    }

    /**
     * Runs op on branch gtrid/bqual: on the XA connection that still holds the branch (a
     * PostgreSQL branch can only be prepared there), else on a new one of the data source. The
     * held branch's context is closed then, EntityManager included.
     * PREPARE answers XA_OK or XA_RDONLY, RECOVER the xids whose bqual holds tmmId, the others
     * XA_OK; a failure is thrown.
     */
    public String xaop(String rmid, String gtrid, String bqual, XAOperation op, String requestId, boolean onePhase, String tmmId)
            throws XAException, SQLException {
        logger.info("xaOp: {} GTRID: {} bqual: {} onePhase: {} rmid: {}", op, gtrid, bqual, onePhase, rmid);
        TrmXid xid = new TrmXid(gtrid, 0, bqual);
        TrmXaContext openContext = op == XAOperation.RECOVER ? null : TrmXAResourceManager.removeOpenXaContext(xid);
        XAConnection xaConnection = openContext != null ? openContext.xaCon : getXaDS().getXAConnection();
        try {
            XAResource xaRes = xaConnection.getXAResource();
            switch (op) {
                case PREPARE:
                    return xaRes.prepare(xid) == XAResource.XA_RDONLY ? "XA_RDONLY" : "XA_OK";
                case COMMIT:
                    xaRes.commit(xid, onePhase);
                    break;
                case ROLLBACK:
                    xaRes.rollback(xid);
                    break;
                case FORGET:
                    xaRes.forget(xid);
                    break;
                case RECOVER:
                    StringBuilder xids = new StringBuilder();
                    for (Xid found : xaRes.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
                        if (tmmId == null || new String(found.getBranchQualifier()).contains(tmmId)) {
                            xids.append(new TrmXid(found).contextString()).append(",");
                        }
                    }
                    return xids.toString();
            }
            return "XA_OK";
        } finally {
            if (openContext != null) {
                openContext.close();
            }
            xaConnection.close();
        }
    }
}
