package oracle.tmm.jta.common;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.ws.rs.ext.Provider;

import java.util.function.Supplier;

import javax.sql.XAConnection;

/*
Instead of getting XAConnection from DataSource object,
application can get connection from TMS as a produced bean
 */

@Provider
public class TrmXAConnectionFactory implements Supplier<XAConnection> {

/*
Method for providing XA connection
 */
       @Produces
       @RequestScoped
       @TrmXAConnection
       public XAConnection getXAConn(){   
    // Returns the XA connection of the thread's current context. A missing context makes this
    // throw NullPointerException.
    return ThreadLocalXaContext.get().xaCon;
       }  

    @Override
    public XAConnection get() {
        // Same lookup as the producer, for non-CDI callers.
        return ThreadLocalXaContext.get().xaCon;
    }
}
