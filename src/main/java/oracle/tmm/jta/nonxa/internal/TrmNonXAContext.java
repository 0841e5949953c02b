/*
 * Pairs a transaction's xid with the handle it runs on, either a NonXAResource or a JDBC
 * Connection. Each public constructor leaves the other handle null.
 */
package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAResource;

public class TrmNonXAContext {
	
	public NonXAResource nonXAResource;
	public Connection connection;
	public TrmXid trmXid;

	public TrmNonXAContext(TrmXid trmXid, NonXAResource nonXAResource) {
		this(trmXid, nonXAResource, null);
	}
	
	public TrmNonXAContext(TrmXid trmXid, Connection connection) {
		this(trmXid, null, connection);
	}
	
	private TrmNonXAContext(TrmXid trmXid, NonXAResource nonXAResource, Connection connection) {
		this.nonXAResource = nonXAResource;
		this.connection = connection;
		this.trmXid = trmXid;
	}
}
