package oracle.tmm.jta.jpa;

import java.sql.Connection;
import java.util.Map;

import oracle.tmm.jta.common.ThreadLocalXaContext;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;

/**
 * The application's part of JPA: Hibernate works on the connection of the branch the library
 * enlisted for the rmid of the setting example.rmid, and leaves closing it to the library.
 */
public class EnlistedConnectionProvider implements ConnectionProvider, Configurable {
    private String rmid;

    @Override
    public void configure(Map<String, Object> settings) {
        rmid = (String) settings.get("example.rmid");
    }

    @Override
    public Connection getConnection() {
        return ThreadLocalXaContext.get(rmid).connection;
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
