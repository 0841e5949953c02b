package example;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.tmm.jta.common.TrmSQLConnection;

/**
 * A participant: writes the transaction id into the item table of data source db1, db2 or (any
 * other name) the default one, through the connection the library enlisted; fails after the
 * write when asked.
 */
@Path("/participant")
public class ParticipantResource {

    @Inject
    @TrmSQLConnection(name = "db1")
    Instance<Connection> db1;

    @Inject
    @TrmSQLConnection(name = "db2")
    Instance<Connection> db2;

    @Inject
    @TrmSQLConnection
    Instance<Connection> own;

    @POST
    @Path("{name}")
    public String write(@PathParam("name") String name, @QueryParam("fail") boolean fail,
                        @HeaderParam("oracle-tmm-txn-id") String gtrid) throws SQLException {
        Connection connection = (name.equals("db1") ? db1 : name.equals("db2") ? db2 : own).get();
        ExampleApp.insert(connection, gtrid);
        if (fail) {
            throw new WebApplicationException("participant " + name + " failed", 500);
        }
        return "written by " + name;
    }
}
