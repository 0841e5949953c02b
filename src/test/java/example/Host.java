package example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.tmm.jta.common.ThreadLocalXaContext;

import stub.Coordinator;

/** The tests' host: the coordinator stand-in on 9000 and the example on 8080, started once. */
public class Host {
    public static Coordinator coordinator;
    static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static synchronized void start() throws Exception {
        if (coordinator == null) {
            coordinator = new Coordinator(9000).start();
            ExampleApp.start(8080);
            // the library's thread-local holders keep the rmid configured when they load, before
            // a test changes TrmConfig.resourceManagerId
            ThreadLocalXaContext.getAllRmids();
        }
    }

    public static HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The gtrid (or id) an initiator answers last, as in "committed GTRID". */
    public static String id(HttpResponse<String> response) {
        return response.body().substring(response.body().lastIndexOf(' ') + 1);
    }

    /** Sessions open on the example's database. */
    public static int sessions() throws SQLException {
        try (Connection connection = ExampleApp.dataSource("db1").getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /** Rows of schema's item table that hold value. */
    public static int rows(String schema, String value) throws SQLException {
        try (Connection connection = ExampleApp.dataSource(schema).getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM item WHERE value = '" + value + "'")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }
}
