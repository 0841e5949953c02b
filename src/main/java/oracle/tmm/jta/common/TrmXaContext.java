package oracle.tmm.jta.common;

import jakarta.persistence.EntityManager;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A branch as the request sees it: the XA connection, its connection and XAResource, the
 * EntityManager working on it, and the xid.
 */
public class TrmXaContext {
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public XAConnection xaCon;
    public Connection connection;
    public XAResource xaRes;
    public EntityManager entityManager;
    public TrmXid trmXid;
    public String requestId;

    public TrmXaContext(XAConnection xaCon, TrmXid trmXid, String requestId, EntityManager entityManager) throws SQLException {
        this.xaCon = xaCon;
        this.trmXid = trmXid;
        this.requestId = requestId;
        this.entityManager = entityManager;
        this.connection = xaCon.getConnection();
        this.xaRes = xaCon.getXAResource();
    }

    /**
     * Closes the connection handle and the EntityManager. The XA connection stays open: its owner
     * closes it (the branch may still need it, see TrmXAResourceManager.addXaContext).
     */
    public void close() {
        try {
            if (entityManager != null && entityManager.isOpen()) {
                entityManager.close();
            }
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("XA CTX close exception: {}", e.getMessage());
        }
    }
}
