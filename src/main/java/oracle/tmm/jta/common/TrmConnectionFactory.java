/*
 * Hands application code a JDBC Connection tied to the current MicroTx transaction, through CDI
 * injection of a TrmSQLConnection-qualified point or through Supplier.get. Both entry points pass
 * a data source name to getConnection. getConnection maps the name to a resource manager id and
 * returns one of three connections: the connection of a non-XA branch already on the thread, a
 * local delayed-commit connection for the initiator's first Oracle resource, or the connection of
 * a global XA branch enlisted once per rmid. The choice is kept in thread-local state for later
 * calls, and outside a transaction null is returned.
 */
package oracle.tmm.jta.common;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.function.Supplier;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.jta.nonxa.internal.ThreadLocalNonXAContext;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Instead of getting connection from DataSource object,
 * application can get connection from TMS as a produced bean
 */


@Provider
@RequestScoped
public class TrmConnectionFactory implements Supplier<Connection> {

    final static Logger logger
            = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /*
    Method for providing XA connection
     */
    @Produces
    @TrmSQLConnection
    public Connection getXAConn(InjectionPoint ip) throws TrmConnectionException {
        // Without a MicroTx XA transaction, and when the initiator is not acting as participant,
        // injection yields null rather than failing.
        if (TmsClientUtil.isMicroTxXaTrn() || ThreadLocalUrl.isInitiatorAsParticipant()) {

            String dataSourceName = null;
            if (ip != null) {
                // The name is taken from the TrmSQLConnection qualifier, and the last one wins if
                // several are present. With no qualifier or a null injection point the name stays
                // null, which selects the default resource manager.
                Iterator<Annotation> iterator = ip.getQualifiers().iterator();
                while (iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    if (annotation instanceof TrmSQLConnection) {
                        TrmSQLConnection conn = (TrmSQLConnection) annotation;
                        dataSourceName = conn.name();
                    }
                }
            }
            return (getConnection(dataSourceName));
        } else {
            return null;
        }
    }

    @Override
    public Connection get() throws TrmConnectionException {
        try {
            // The Supplier path always asks for the default resource manager; a failure is logged
            // at trace level and rethrown unchanged.
            return (getConnection(null));
        } catch (TrmConnectionException e) {
            logger.trace("Get connection failed", e);
            throw e;
        }
    }

    public Connection getConnection(String dataSourceName) throws TrmConnectionException, TrmPromoteException {
        if (TmsClientUtil.isMicroTxXaTrn() || ThreadLocalUrl.isInitiatorAsParticipant()) {
// resource id
            String rmid;

            TrmLog logRec = new TrmLog(" ");

// get resource id from the datasource name
            if (dataSourceName == null || dataSourceName.equals(TrmConfig.DEFAULT_RMID)) {
                rmid = TrmConfig.resourceManagerId;
            } else {
                if (TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim()) == null) {
                    logRec.setMessage("The provided data source name :" + dataSourceName + " is not valid");
                    logger.info(logRec.toString());
                    throw new TrmConnectionException("The DataSource name " + dataSourceName + "is not valid");
                }
                rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());

            }

            // An LLR/LRC participant's connection is the one its non-XA branch holds.
            if (ThreadLocalNonXAContext.get() != null && rmid.equals(TrmNonXAResourceManager.getResourceManagerId())) {
                return ThreadLocalNonXAContext.get().connection;
            }

            TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

            // The initiator's first Oracle connection, while its user transaction is still
            // promotable and no local transaction exists, is served as a plain local transaction
            // instead of a global branch. Recording the rmid first tells a later request which
            // resource to promote.
            if ((ThreadLocalUrl.isInitiatorAsParticipant()
                    && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle))
                    && ThreadLocalUserTransaction.isPromotable() && !ThreadLocalXaContext.isLocalTransactionPresent()) {

                try {
                    logger.debug("Provided local connection for rmid {}", rmid);
                    ThreadLocalXaContext.setLocalTransactionRmid(rmid);
                    TrmXaContext localCtx = new TrmXaContext(xaResource.xaPds.getXAConnection(), null, null, null);
                    ThreadLocalXaContext.setLocalTransactionContext(localCtx);
                    Connection localConnection = localCtx.xaCon.getConnection();
                    // The connection is stored in the local context so that promotion and
                    // removeLocalConnection can reach it. Autocommit is off so the work stays open
                    // until it is promoted or ended.
                    localCtx.connection = localConnection;
                    localConnection.setAutoCommit(false);
                    return localConnection;
                } catch (SQLException e) {
                    logger.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
                    throw new TrmConnectionException("message :" + e.getMessage());
                }
            } else {
                // A local transaction seen here means a further request arrived after it, even one
                // for the same rmid. The local work is promoted into a global transaction before
                // anything is enlisted, and promotion failures propagate unchanged.
                if (ThreadLocalXaContext.isLocalTransactionPresent()) {
                    try {
                        TrmPromoteTransaction.promoteLocalTransaction(ThreadLocalXaContext.getLocalTransactionRmid());
                    } catch (TrmPromoteException e) {
                        throw(e);
                    }
                }

                // Enlistment happens at most once per rmid on a thread, so repeated calls get the
                // same branch connection. An IOException from enlistment becomes
                // TrmConnectionException.
                if (!ThreadLocalXaContext.contains(rmid)) {
                    ConnectionEnlistment connectionEnlistment = new ConnectionEnlistment(rmid);

                    try {
                        connectionEnlistment.enlist();
                    } catch (IOException e) {
                        logger.error("rmid: {} is not valid. {}", rmid, e.getMessage());
                        throw new TrmConnectionException(e.getMessage());
                    }
                }

                return ThreadLocalXaContext.get(rmid).connection;

            }
        } else {
            return null;
        }
    }


}
