/*
 * Stand-in for the Oracle connection pool (UCP), which can't be had here: only what the library
 * calls. See README, "Stand-ins".
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.XADataSource;

public interface PoolXADataSource extends XADataSource {

    void setURL(String url) throws SQLException;

    void setConnectionFactoryClassName(String className) throws SQLException;

    void setDataSourceName(String name) throws SQLException;

    void setDatabaseName(String name) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setInitialPoolSize(int size) throws SQLException;
}
