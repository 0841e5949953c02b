/*
 * Stand-in for the Oracle database's XAResource, which can't be had here. Each branch runs in a
 * session of the PostgreSQL database behind the stand-in data source. As the library expects of
 * the Oracle database, a branch survives end(TMSUSPEND) and the close of its connection; any XA
 * connection of the data source can resume it (TMRESUME; TMJOIN once it is ended), prepare, commit, roll back
 * and recover it; start(xid, TMPROMOTE) makes the local transaction open on the connection
 * branch xid. See README, "Stand-ins".
 */
package oracle.jdbc.xa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.xa.client.OracleXAConnection;

public class OracleXAResource implements XAResource {
    public static final int TMPROMOTE = 8;

    /** A database session: its XA connection, its one connection handle and its XAResource. */
    public static class Session {
        public final XAConnection xaConnection;
        public final Connection connection;
        final XAResource xaResource;
        /** The branch was ended at the database (it is ended there before prepare). */
        boolean ended;
        OracleXAConnection heldBy;

        public Session(XAConnection xaConnection) throws SQLException {
            this.xaConnection = xaConnection;
            this.connection = xaConnection.getConnection();
            this.xaResource = xaConnection.getXAResource();
        }

        public void close() throws SQLException {
            xaConnection.close();
        }
    }

    /** Branches started and not yet prepared, committed or rolled back, in any connection. */
    private static final Map<String, Session> branches = new ConcurrentHashMap<>();

    private final OracleXAConnection connection;

    public OracleXAResource(OracleXAConnection connection) {
        this.connection = connection;
    }

    private static String key(Xid xid) {
        return xid.getFormatId() + ":" + Arrays.toString(xid.getGlobalTransactionId()) + ":" + Arrays.toString(xid.getBranchQualifier());
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        if (connection.branchSession != null) {
            throw new XAException(XAException.XAER_PROTO);
        }
        try {
            Session session;
            if (flags == TMNOFLAGS || flags == TMPROMOTE) {
                if (branches.containsKey(key(xid))) {
                    throw new XAException(XAException.XAER_DUPID);
                }
                session = connection.takeOwnSession();
                session.xaResource.start(xid, TMNOFLAGS);
                branches.put(key(xid), session);
            } else if (flags == TMRESUME || flags == TMJOIN) {
                session = branches.get(key(xid));
                if (session == null) {
                    throw new XAException(XAException.XAER_NOTA);
                }
                if (session.heldBy != null || session.ended != (flags == TMJOIN)) {
                    throw new XAException(XAException.XAER_PROTO);
                }
                if (session.ended) {
                    session.xaResource.start(xid, TMJOIN);
                    session.ended = false;
                }
                connection.close();
            } else {
                throw new XAException(XAException.XAER_INVAL);
            }
            session.heldBy = connection;
            connection.branchSession = session;
        } catch (SQLException e) {
            throw (XAException) new XAException(XAException.XAER_RMFAIL).initCause(e);
        }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        Session session = branches.get(key(xid));
        if (session == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        if (flags != TMSUSPEND) {
            endAtDatabase(xid, session, flags);
        }
        release(session);
    }

    private static void endAtDatabase(Xid xid, Session session, int flags) throws XAException {
        if (!session.ended) {
            session.xaResource.end(xid, flags);
            session.ended = true;
        }
    }

    private static void release(Session session) {
        if (session.heldBy != null) {
            session.heldBy.branchSession = null;
            session.heldBy = null;
        }
    }

    /** Completes a branch on its own session, and closes that session. */
    private static Session complete(Xid xid) {
        Session session = branches.remove(key(xid));
        if (session != null) {
            release(session);
        }
        return session;
    }

    private static void close(Session session) throws XAException {
        try {
            session.close();
        } catch (SQLException e) {
            throw (XAException) new XAException(XAException.XAER_RMFAIL).initCause(e);
        }
    }

    /** A new session of the database, for a branch that is prepared already. */
    private Session newSession() throws XAException {
        try {
            return new Session(connection.getDatabase().getXAConnection());
        } catch (SQLException e) {
            throw (XAException) new XAException(XAException.XAER_RMFAIL).initCause(e);
        }
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        Session session = complete(xid);
        if (session == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        try {
            endAtDatabase(xid, session, TMSUCCESS);
            return session.xaResource.prepare(xid);
        } finally {
            close(session);
        }
    }

    /** An operation on the database's XAResource. */
    private interface Completion {
        void run(XAResource xaResource) throws XAException;
    }

    /**
     * Completes a branch: on its own session while it is not prepared (ended there first), else
     * on a new session of the database.
     */
    private void completeOnSession(Xid xid, Completion completion) throws XAException {
        Session session = complete(xid);
        if (session != null) {
            endAtDatabase(xid, session, TMSUCCESS);
        } else {
            session = newSession();
        }
        try {
            completion.run(session.xaResource);
        } finally {
            close(session);
        }
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        completeOnSession(xid, xaResource -> xaResource.commit(xid, onePhase));
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        completeOnSession(xid, xaResource -> xaResource.rollback(xid));
    }

    @Override
    public Xid[] recover(int flag) throws XAException {
        Session session = newSession();
        try {
            return session.xaResource.recover(flag);
        } finally {
            close(session);
        }
    }

    @Override
    public void forget(Xid xid) throws XAException {
        Session session = newSession();
        try {
            session.xaResource.forget(xid);
        } finally {
            close(session);
        }
    }

    @Override
    public boolean isSameRM(XAResource other) {
        return other instanceof OracleXAResource;
    }

    @Override
    public int getTransactionTimeout() {
        return 0;
    }

    @Override
    public boolean setTransactionTimeout(int seconds) {
        return false;
    }
}
