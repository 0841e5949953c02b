/*
 * Stand-in for the Oracle connection pool (UCP), which can't be had here: only what the library
 * calls. See README, "Stand-ins".
 */
package oracle.ucp.jdbc;

public class PoolDataSourceFactory {

    public static PoolXADataSource getPoolXADataSource() {
        return new PoolXADataSourceImpl();
    }
}
