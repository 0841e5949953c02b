/*
 * Supplies a JPA EntityManager bound to the current MicroTx transaction, through CDI injection
 * qualified with TrmEntityManager or through Supplier.get. The qualifier name, empty by default,
 * is mapped to a resource manager id. getEntityManagerByName then returns one of three things: the
 * EntityManager of the local transaction already open on that rmid, a new local delayed-commit
 * EntityManager for the initiator's first Oracle resource, or the EntityManager of a global XA
 * branch. In the third case it first promotes a local transaction on another rmid and enlists the
 * rmid if the thread lacks it. Outside a transaction null is returned.
 */
package oracle.tmm.jta.common;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.persistence.EntityManager;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.function.Supplier;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@RequestScoped
public class TrmEntityManagerFactory implements Supplier<EntityManager> {

    final static Logger logger
            = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Produces
    @TrmEntityManager
    public EntityManager getEntityManager(InjectionPoint ip)
            throws SQLException {

        // Without a MicroTx XA transaction or the initiator-as-participant role, injection yields
        // null.
        if (TmsClientUtil.isMicroTxXaTrn() || ThreadLocalUrl.isInitiatorAsParticipant()) {
            String dataSourceName = "";
            if (ip != null) {
                // With several TrmEntityManager qualifiers the last name wins. With none the name
                // stays empty, whereas the connection factory passes null in that case.
                Iterator<Annotation> iterator = ip.getQualifiers().iterator();
                while (iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    if (annotation instanceof TrmEntityManager) {
                        TrmEntityManager mgr = (TrmEntityManager) annotation;
                        dataSourceName = mgr.name();

                    }
                }
            }
            return (getEntityManagerByName(dataSourceName));
        } else {
            return null;
        }
    }

    public EntityManager getEntityManagerByName(String dataSourceName)
            throws SQLException {
        if (TmsClientUtil.isMicroTxXaTrn() || ThreadLocalUrl.isInitiatorAsParticipant()) {

            // Null is turned into the empty string so the lookup always receives a name; unlike
            // the connection factory, the name is neither trimmed nor validated here.
            if (dataSourceName == null) {
                dataSourceName = "";
            }

            TrmLog logRec = new TrmLog(" ");
            String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);

            // A repeated request for the rmid that already holds the local transaction gets the
            // same EntityManager, so injecting the bean again does not force promotion.
            if (ThreadLocalXaContext.isLocalTransactionPresent() && ThreadLocalXaContext.getLocalTransactionRmid().equals(rmid)) {
                return ThreadLocalXaContext.getLocalTransactionContext().entityManager;
            }

            TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);

            // The same delayed-commit rule as for connections applies: only the initiator's first
            // Oracle resource, while still promotable and with no local transaction yet, gets a
            // local EntityManager.
            if ((ThreadLocalUrl.isInitiatorAsParticipant()
                    && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle))
                    && ThreadLocalUserTransaction.isPromotable() && !ThreadLocalXaContext.isLocalTransactionPresent()) {
                try {
                    logger.info("Provided local entity manager for rmid {}", rmid);
                    EntityManager localEntityManager = xaResource.entityMgrFactory.createEntityManager();
                    ThreadLocalXaContext.setLocalTransactionRmid(rmid);

                    // When the factory properties hold an XADataSource under
                    // hibernate.connection.datasource, a fresh XA connection from it backs the
                    // local context. The EntityManager transaction is begun and the context's
                    // connection has autocommit off, so the work stays open for promotion.
                    if (localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource") != null) {
                        XADataSource xaDataSource = (XADataSource) localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
                        XAConnection xaConnection = xaDataSource.getXAConnection();
                        TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null, localEntityManager);
                        ThreadLocalXaContext.setLocalTransactionContext(localCtx);
                        localEntityManager.getTransaction().begin();
                        logRec.setMessage("xaConnection: " + xaConnection);
                        logger.info(logRec.toString());
                        localCtx.connection.setAutoCommit(false);
                        ThreadLocalXaContext.setLocalTransactionContext(localCtx);
                        return localEntityManager;
                    } else {
                        // Otherwise a connection already on the thread for this rmid is used. If
                        // one exists together with a local context, the EntityManager and a new
                        // connection from that context's XA connection are attached to the
                        // context. Failing that, a new local context is built from the resource's
                        // XADataSource if it has one. With neither, the EntityManager is returned
                        // with its transaction begun but no local context.
                        XAConnection xaConnection = ThreadLocalXAConnection.get(rmid);
                        localEntityManager.getTransaction().begin();
                        if (xaConnection != null && ThreadLocalXaContext.isLocalTransactionPresent()) {

                            TrmXaContext localCtx = ThreadLocalXaContext.getLocalTransactionContext();
                            localCtx.entityManager = localEntityManager;
                            localCtx.connection = localCtx.xaCon.getConnection();
                            localCtx.connection.setAutoCommit(false);
                            logRec.setMessage("xaConnection set by eclipselink connector: " + xaConnection);
                            logger.info(logRec.toString());
                        } else if (xaResource.getXaDS() != null) {
                            XADataSource xaDataSource = xaResource.getXaDS();
                            xaConnection = xaDataSource.getXAConnection();
                            TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null, localEntityManager);
                            localCtx.connection.setAutoCommit(false);
                            ThreadLocalXaContext.setLocalTransactionContext(localCtx);
                            logger.debug("xaConnection: {}", xaConnection);
                        }
                        return localEntityManager;
                    }

                } catch (SQLException e) {
                    logger.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
                    throw new TrmConnectionException("message :" + e.getMessage());
                }
            } else {
                // A local transaction on the same rmid returned earlier, so a local transaction
                // seen here belongs to another rmid. It is promoted before this resource joins the
                // global transaction.
                if (ThreadLocalXaContext.isLocalTransactionPresent()) {
                    try {
                        TrmPromoteTransaction.promoteLocalTransaction(ThreadLocalXaContext.getLocalTransactionRmid());
                    } catch (TrmPromoteException e) {
                        throw (e);
                    }
                }

                if (!ThreadLocalXaContext.contains(rmid)) {

                    ConnectionEnlistment connectionEnlistment = new ConnectionEnlistment(rmid);

                    // Unlike the connection factory, an enlistment IOException is only logged and
                    // the caller receives null.
                    try {
                        connectionEnlistment.enlist();
                    } catch (IOException e) {
                        logRec.setMessage("rmid is not valid, rmid:" + rmid);
                        logger.error(logRec.toString());
                        return null;
                    }
                }

                return ThreadLocalXaContext.get(rmid).entityManager;

            }
        } else {
            return null;
        }
    }

    @Override
    public EntityManager get() {
        // The Supplier path uses the default name; any SQLException is logged and turned into
        // null.
        try {
            return (getEntityManagerByName(null));
        } catch (SQLException e) {
            logger.error("Exception while getting TrmEntityManager: {}", e.getMessage());
            logger.trace("Exception while getting TrmEntityManager", e);
            return null;
        }
    }


}
