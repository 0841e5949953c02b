/*
 * Stand-in for the Oracle database's XA connection, which can't be had here. Its connection
 * handles work on the database session of the branch it currently holds (see OracleXAResource),
 * else on a session of its own, opened on first use. See README, "Stand-ins".
 */
package oracle.jdbc.xa.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.xa.OracleXAResource;

import org.postgresql.xa.PGXADataSource;

public class OracleXAConnection implements XAConnection {
    private final PGXADataSource database;
    private final OracleXAResource xaResource = new OracleXAResource(this);
    /** The session of the branch this connection holds, set by OracleXAResource. */
    public OracleXAResource.Session branchSession;
    private OracleXAResource.Session ownSession;

    OracleXAConnection(PGXADataSource database) {
        this.database = database;
    }

    public PGXADataSource getDatabase() {
        return database;
    }

    /** The session that the handles use now. */
    public OracleXAResource.Session session() throws SQLException {
        if (branchSession != null) {
            return branchSession;
        }
        if (ownSession == null) {
            ownSession = new OracleXAResource.Session(database.getXAConnection());
        }
        return ownSession;
    }

    /** Hands the connection's own session, and the work it holds, to a branch that starts on it. */
    public OracleXAResource.Session takeOwnSession() throws SQLException {
        OracleXAResource.Session session = session();
        ownSession = null;
        return session;
    }

    @Override
    public Connection getConnection() {
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[]{OracleConnection.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "close":
                        closed[0] = true;
                        return null;
                    case "isClosed":
                        return closed[0];
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "OracleConnection@" + Integer.toHexString(System.identityHashCode(proxy));
                    default:
                }
                if (closed[0]) {
                    throw new SQLException("Connection is closed");
                }
                if (method.getName().equals("getServerSessionInfo")) {
                    return serverSessionInfo(session().connection);
                }
                try {
                    return method.invoke(session().connection, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /** INSTANCE_NAME is the database server's cluster name. */
    private static Properties serverSessionInfo(Connection connection) throws SQLException {
        Properties info = new Properties();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT current_setting('cluster_name')")) {
            resultSet.next();
            info.setProperty("INSTANCE_NAME", resultSet.getString(1));
        }
        return info;
    }

    @Override
    public XAResource getXAResource() {
        return xaResource;
    }

    /**
     * Closes the connection's own session, which rolls back work not in a branch. A branch keeps
     * its session until it completes.
     */
    @Override
    public void close() throws SQLException {
        if (ownSession != null) {
            ownSession.close();
            ownSession = null;
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
