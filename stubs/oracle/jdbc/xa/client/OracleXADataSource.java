/*
 * Stand-in for the Oracle database's XA data source, which can't be had here. It hands on to a
 * real PostgreSQL database (the URL setting points at it), with the branch behaviour the library
 * expects of the Oracle database: see OracleXAResource. See README, "Stand-ins".
 */
package oracle.jdbc.xa.client;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.postgresql.xa.PGXADataSource;

public class OracleXADataSource implements XADataSource {
    private final PGXADataSource database = new PGXADataSource();

    public void setURL(String url) {
        database.setUrl(url);
    }

    public void setUser(String user) {
        database.setUser(user);
    }

    public void setPassword(String password) {
        database.setPassword(password);
    }

    @Override
    public XAConnection getXAConnection() {
        return new OracleXAConnection(database);
    }

    @Override
    public XAConnection getXAConnection(String user, String password) {
        return getXAConnection();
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
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
