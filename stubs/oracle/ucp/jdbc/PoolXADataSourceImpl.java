/*
 * Stand-in for the Oracle connection pool (UCP), which can't be had here. It hands out the XA
 * connections of the XA data source class it is given (e.g. org.postgresql.xa.PGXADataSource or
 * the stand-in oracle.jdbc.xa.client.OracleXADataSource), passing on URL, user and password; it
 * keeps no connections of its own. See README, "Stand-ins".
 */
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Builds, on the first connection request after any change of URL, user, password or factory
 * class, an instance of the named XA data source by reflection and passes it the non-null settings
 * through its String setters. It then hands out that instance's XA connections directly and pools
 * none, unlike UCP.
 */
public class PoolXADataSourceImpl implements PoolXADataSource {
    private String url;
    private String user;
    private String password;
    private String connectionFactoryClassName;
    private XADataSource factory;
    private int loginTimeout;

    public String getConnectionFactoryClassName() {
        return connectionFactoryClassName;
    }

    @Override
    public void setConnectionFactoryClassName(String className) {
        this.connectionFactoryClassName = className;
        this.factory = null;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
        this.factory = null;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
        this.factory = null;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
        this.factory = null;
    }

    @Override
    public void setDataSourceName(String name) {
    }

    @Override
    public void setDatabaseName(String name) {
    }

    @Override
    public void setConnectionPoolName(String name) {
    }

    /**
     * The pool sizes are ignored here, unlike UCP, which keeps its pool within them.
     */
    @Override
    public void setMaxPoolSize(int size) {
    }

    @Override
    public void setMinPoolSize(int size) {
    }

    @Override
    public void setInitialPoolSize(int size) {
    }

    private synchronized XADataSource factory() throws SQLException {
        if (factory == null) {
            try {
                XADataSource xaDataSource = (XADataSource) Class.forName(connectionFactoryClassName).getDeclaredConstructor().newInstance();
                set(xaDataSource, "setURL", url);
                set(xaDataSource, "setUser", user);
                set(xaDataSource, "setPassword", password);
                factory = xaDataSource;
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Connection factory " + connectionFactoryClassName + " can't be used: " + e, e);
            }
        }
        return factory;
    }

    private static void set(XADataSource xaDataSource, String setter, String value) throws ReflectiveOperationException {
        if (value != null) {
            Method method = xaDataSource.getClass().getMethod(setter, String.class);
            method.invoke(xaDataSource, value);
        }
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        return factory().getXAConnection();
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return factory().getXAConnection(user, password);
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
