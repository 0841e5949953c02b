/*
 * Stand-in for the Oracle JDBC driver's connection type, which can't be had here: only what the
 * library calls. See README, "Stand-ins".
 */
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {

    /** Session facts of the server; INSTANCE_NAME names the database instance. */
    Properties getServerSessionInfo() throws SQLException;
}
