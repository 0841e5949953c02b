/*
 * Opens or reuses an XA connection for one resource manager id and enlists it in the current
 * global transaction on the calling thread. enlist() looks up the resource's settings through
 * TrmXAResourceManager and picks where the connection comes from. It then hands the connection to
 * XAResourceManage.enlist, along with the request id and the internal and external URIs read from
 * ThreadLocalUrl, so ThreadLocalUrl must be filled for this thread before the call. The returned
 * xid is saved in ThreadLocalEnlistedXid under the same id, and any failure is logged and rethrown
 * as TrmEnlistmentException.
 */
package oracle.tmm.jta.common;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

import oracle.tmm.common.ThreadLocalEnlistedXid;
import oracle.tmm.jta.XAResourceManage;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.nonxa.internal.TrmNonXAResourceManager;
import oracle.tmm.util.TrmLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionEnlistment {

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Resource manager id used as the key for every lookup and thread-local store in enlist(); the
     * no-argument constructor leaves it null.
     */
    private String rmid;

    @Inject
    private Provider<TrmNonXAResourceManager> trmNonXAResourceManager;

    public ConnectionEnlistment() {

    }

    public ConnectionEnlistment(String rmid) {
        this.rmid = rmid;
    }

    public TrmXid enlist() throws IOException {
        TrmLog logRec = new TrmLog("Connection Enlistment");
        TrmXid xid = null;
        try {
            XAConnection xaConnection = null;
            EntityManager entityManager = null;
            String requestId = ThreadLocalUrl.getRequestId();
            final TrmXAResource trmXAResource = TrmXAResourceManager.getXaTrmResource(rmid);
            if (trmXAResource.getEntityManagerFactory() != null) {
                EntityManagerFactory emf = trmXAResource.getEntityManagerFactory();
                entityManager = emf.createEntityManager();
                XADataSource xaDataSource = null;
                // When the factory's properties carry a data source under the Hibernate key, a
                // fresh XA connection is taken from it and stored for this thread. The value must
                // be an XADataSource, otherwise the cast throws and the generic handler below
                // reports it.
                if (entityManager.getEntityManagerFactory().getProperties()
                        .get("hibernate.connection.datasource") != null) {
                    xaDataSource = (XADataSource) entityManager.getEntityManagerFactory().getProperties()
                            .get("hibernate.connection.datasource");
                    xaConnection = xaDataSource.getXAConnection();
                    ThreadLocalXAConnection.set(rmid, xaConnection);
                    logRec.setMessage("xaConnection: " + xaConnection);
                    logger.info(logRec.toString());
                } else {
                    // Without that property, a connection already stored for this rmid on this
                    // thread is reused; failing that, one is opened from the resource's own XA
                    // data source. If neither exists, xaConnection stays null and is passed on as
                    // is.
                    xaConnection = ThreadLocalXAConnection.get(rmid);
                    if (xaConnection != null) {
                        logRec.setMessage("xaConnection set by eclipselink connector: " + xaConnection);
                        logger.info(logRec.toString());
                    } else if (trmXAResource.getXaDS() != null) {
                        xaDataSource = trmXAResource.getXaDS();
                        xaConnection = xaDataSource.getXAConnection();
                        ThreadLocalXAConnection.set(rmid, xaConnection);
                        logger.info("xaConnection: {}", xaConnection);

                    }

                }
            } else {
                // Without an entity manager factory the connection comes straight from the data
                // source registered for rmid, is not stored in ThreadLocalXAConnection as the
                // branches above do, and entityManager stays null.
                XADataSource xaDataSource = TrmXAResourceManager.getXaDS(this.rmid);
                xaConnection = xaDataSource.getXAConnection();
            }
            xid = XAResourceManage.enlist(rmid, ThreadLocalUrl.getInternalURI(), ThreadLocalUrl.getExternalURI(),
                    xaConnection, requestId, entityManager);
            // Stored per rmid so each resource enlisted on this thread keeps its own xid.
            ThreadLocalEnlistedXid.set(rmid, xid);
            logger.info("rmid {} : enlisted ", rmid);
            return xid;

        } catch (XAException e) {
            // The XA error code is shown both as text and as a number; a missing message or cause
            // text becomes an empty string rather than "null".
            logRec.setMessage("XaConnection Error with XAException: message " +
                    Optional.ofNullable(e.getMessage()).orElse("") + " "
                    + Optional.ofNullable(e.getCause()).map(Throwable::getMessage).orElse("")
                    + " , Error "
                    + XAConstants.XAErrorCode.getErrorMessage(e.errorCode)
                    + ", Error Code "
                    + e.errorCode);
            logger.error(logRec.toString());
            throw new TrmEnlistmentException(logRec.getMessage());
        } catch (Exception e) {
            logRec.setMessage("Connection enlistment failed with Exception: " +
                    ExceptionUtils.getExceptionMetadata(e));
            logger.error(logRec.toString());
            throw new TrmEnlistmentException(logRec.getMessage());

        }
    }

}
