package oracle.tmm.jta.jpa;

import java.sql.Connection;

import oracle.tmm.jta.common.ThreadLocalXaContext;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

/**
 * The application's part of JPA: Hibernate works on the connection of the branch the library
 * enlisted for rmid rmJ, and leaves closing it to the library.
 */
public class EnlistedConnectionProvider implements ConnectionProvider {

    @Override
    public Connection getConnection() {
        return ThreadLocalXaContext.get("rmJ").connection;
    }

    @Override
    public void closeConnection(Connection connection) {
    }

    @Override
    public boolean supportsAggressiveRelease() {
        return false;
    }

    @Override
    public boolean isUnwrappableAs(Class<?> type) {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        throw new UnsupportedOperationException();
    }
}
