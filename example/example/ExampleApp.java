/*
 * Prepares the example database and starts the application. For each of db1, db2 and db3 it
 * creates a schema and its item table, then hands db1 and db2 to TrmConfig.initXaDataSource. After
 * that it starts a Weld SE container and a Grizzly HTTP server whose Jersey resources are scanned
 * from the oracle.tmm and example packages. start returns an ExampleApp holding both, and stop
 * shuts them down. Every setting comes from an environment variable with a default.
 */
package example;

import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.se.SeContainerInitializer;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.DataSourceInfo;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.postgresql.xa.PGXADataSource;

/**
 * The example application: Weld SE, then Jersey on Grizzly, with the library's providers, its
 * /microtx resource and its producers, an initiator and participants. Two PostgreSQL participants
 * (rmids rm1 and rm2, data sources db1 and db2, each a schema of the database) are registered
 * with TrmConfig; a participant configured by ORACLE_TMM_DATASOURCE_URL answers to the default
 * name.
 */
public class ExampleApp {
    /**
     * Read once at class load; every data source built by dataSource shares these three values,
     * and only the schema differs.
     */
    public static final String DB_URL = setting("EXAMPLE_DB_URL", "jdbc:postgresql://localhost:5432/xatest");
    public static final String DB_USER = setting("EXAMPLE_DB_USER", "xatest");
    public static final String DB_PASSWORD = setting("EXAMPLE_DB_PASSWORD", "xatest");

    private final SeContainer weld;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(setting("EXAMPLE_PORT", "8080")));
        System.out.println("Example on port " + setting("EXAMPLE_PORT", "8080") + "; Ctrl-C stops it");
        // Joining the current thread never returns, so main blocks until the process is stopped.
        Thread.currentThread().join();
    }

    private ExampleApp(SeContainer weld, HttpServer server) {
        this.weld = weld;
        this.server = server;
    }

    public static ExampleApp start(int port) throws Exception {
        // db3 gets its schema and table like the others but is skipped at the registration below.
        for (String name : new String[]{"db1", "db2", "db3"}) {
            PGXADataSource dataSource = dataSource(name);
            try (Connection connection = dataSource.getXAConnection().getConnection(); Statement statement = connection.createStatement()) {
                // The schema name is concatenated into the SQL; it comes only from the fixed array
                // above.
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + name);
                statement.execute("CREATE TABLE IF NOT EXISTS " + name + ".item (value varchar(100))");
            }
            if (!name.equals("db3")) {
                // The rmid is derived from the name, db1 → rm1 and db2 → rm2, while the data
                // source name stays db1 or db2.
                DataSourceInfo dataSourceInfo = new DataSourceInfo(name.replace("db", "rm"));
                dataSourceInfo.setDataSourceName(name);
                TrmConfig.initXaDataSource(dataSource, dataSourceInfo);
            }
        }
        SeContainer weld = SeContainerInitializer.newInstance().initialize();
        ResourceConfig resourceConfig = new ResourceConfig().packages("oracle.tmm", "example");
        // The false argument leaves the server unstarted, so the setting on the next line is
        // applied before start.
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), resourceConfig, false);
        // Lets Grizzly accept a request body on HTTP methods for which it defines no payload.
        server.getServerConfiguration().setAllowPayloadForUndefinedHttpMethods(true);
        server.start();
        return new ExampleApp(weld, server);
    }

    public void stop() {
        // The server goes first so that no request reaches a bean after the container is closed.
        server.shutdownNow();
        weld.close();
    }

    /** An XA data source on schema name of the example's database. */
    public static PGXADataSource dataSource(String name) {
        PGXADataSource dataSource = new PGXADataSource();
        dataSource.setUrl(DB_URL);
        dataSource.setUser(DB_USER);
        dataSource.setPassword(DB_PASSWORD);
        // Setting the schema on the data source makes the unqualified item table in insert resolve
        // to this schema's table.
        dataSource.setCurrentSchema(name);
        return dataSource;
    }

    /**
     * Neither commits nor closes the connection, so the row belongs to whatever transaction the
     * connection is enlisted in.
     */
    static void insert(Connection connection, String value) throws SQLException {
        try (var statement = connection.prepareStatement("INSERT INTO item (value) VALUES (?)")) {
            statement.setString(1, value);
            statement.executeUpdate();
        }
    }

    static String setting(String name, String defaultValue) {
        // An unset variable yields the default; a variable set to an empty value yields that empty
        // value.
        return System.getenv().getOrDefault(name, defaultValue);
    }
}
