/*
 * Reads Oracle-specific facts from JDBC: the server instance name, and whether a connection leads
 * to an Oracle database, judged from its metadata. The XADataSource variant opens its own XA
 * connection, passes that connection's Connection to the metadata check, and closes the XA
 * connection in finally. SQLExceptions are rethrown with only their message; the XA variant turns
 * them into RuntimeException.
 */
package oracle.tmm.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.internal.OracleConnection;

public class TmmDBUtils {

    public static String getInstanceName(Connection connection) throws SQLException {
        String instanceName = null;
        try {
            // The cast fails with ClassCastException, which is not caught here, when the
            // connection is not an Oracle driver connection. Only SQLException from
            // getServerSessionInfo is rewrapped.
            instanceName = ((OracleConnection) connection).getServerSessionInfo().getProperty("INSTANCE_NAME");
        } catch (SQLException e) {
            throw new SQLException("Failed to extract instance name from connection. Please check if the datasource is of type Oracle " + e.getMessage());
        }
        return instanceName;
    }

    public static boolean isOracleDatabase(Connection connection) throws SQLException {
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            // Either test is enough. The product name must equal "Oracle" ignoring case, while the
            // driver name only has to contain "oracle" after lowercasing. Null metadata or null
            // names give false instead of throwing.
            return databaseMetaData != null &&
                    ((databaseMetaData.getDatabaseProductName() != null &&
                            databaseMetaData.getDatabaseProductName().equalsIgnoreCase("Oracle")
                    ) ||
                    (databaseMetaData.getDriverName() != null &&
                            databaseMetaData.getDriverName().toLowerCase().contains("oracle")
                    ));
        } catch (SQLException e) {
            // The caught exception is dropped, so callers see only this fixed text.
            throw new SQLException("Unable to extract database metadata from connection object");
        }
    }

    /**
     * Opens a new XA connection just to read metadata, and closes it; a SQLException is rethrown
     * unchecked with only its message.
     */
    public static boolean isOracleDatabase(XADataSource xaDataSource)  {
        XAConnection xaConnection = null;
        try {
            // If getXAConnection throws, xaConnection stays null and finally skips the close.
            xaConnection = xaDataSource.getXAConnection();
            return TmmDBUtils.isOracleDatabase(xaConnection.getConnection());
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            // A close failure also becomes a RuntimeException. Because it is thrown from finally,
            // it replaces the result or exception of the try block.
            try {
                if (xaConnection != null) {
                    xaConnection.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
