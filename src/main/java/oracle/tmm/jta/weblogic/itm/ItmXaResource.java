/*
 * Performs single XA operations on a branch identified by a global id and a branch qualifier. xaop
 * builds a TrmXid and, when the configured support flag is on, obtains an XAResource from a
 * concrete subclass. It wraps the resource in a fresh ItmXaContext, dispatches on the operation,
 * and closes the context in a finally block. addXaContext is a lenient way to build a context that
 * returns null instead of throwing.
 */
package oracle.tmm.jta.weblogic.itm;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.common.TransactionNotFoundException;
import oracle.tmm.jta.common.TrmXid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Provides the weblogic impl specific XA resource
 * Creates a new context for every XA operation, does the xa op and closes the XA context
 */
public abstract class ItmXaResource {
	
	 static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	/**
	 * Subclasses supply the XAResource for the given XID; xaop calls this on a new subclass
	 * instance for each operation.
	 */
	public abstract XAResource getXaResource(TrmXid xid) throws XAException;

	/**
	 * Creates an XA context for the given XA resource; returns null if creation fails
	 */
	public static ItmXaContext addXaContext(TrmXid xid, String requestId, String txnInternalURL, String txnExternalURL,XAResource xaResource) {
		logger.debug("addXaContext: {}" ,xid.contextString());
		ItmXaContext ctx = null;
		try {
			 ctx = new ItmXaContext(xid, requestId, txnInternalURL,txnExternalURL, xaResource);
			
		} catch (Exception e) {
			logger.error("addXaContext  Exception:  {} --- {}" , e.getMessage() , e.getCause());
		}
		return ctx;
	}

	public static String xaop(String txid, String bqual, XAOperation op, String requestId, boolean onePhase, String tmmId ) throws XAException ,TransactionNotFoundException ,SQLException {
		logger.info("xaOp: {} GTRID: {} bqual: {} onePhase: {}" ,new Object[] {op , txid, bqual, onePhase});
		XAResource xaResource = null;
		TrmXid xid = new TrmXid(txid, 0, bqual);
		ItmXaContext ctx =null;
		try{
		  // When the flag is off, the XAException is thrown before any context exists, so the
		  // finally block has nothing to close.
		  if(TrmConfig.tmmWeblogicTxnSupport)
		    xaResource = new WeblogicItmXaResource().getXaResource(xid);
		  else throw new XAException("XaResource is null");
			
			// Both URLs are null here; only the resource and XID of this context are used below.
			ctx = new ItmXaContext(xid, requestId, null, null, xaResource);
			logger.info("new CTX allocate xaOp: " +op + " GTRID: " + txid + " bqual: " + bqual);
			XAResource xaRes = ctx.xaRes;
			if (op.equals(XAOperation.PREPARE)) {
				// XA_OK and XA_RDONLY are returned by name; any other prepare result falls through
				// to the checks below.
				int ret = xaRes.prepare(xid);
				if (ret == XAResource.XA_OK) {
					return "XA_OK";
				} else if (ret == XAResource.XA_RDONLY) {
					return "XA_RDONLY";
				}
			}

			if (op.equals(XAOperation.COMMIT)) {
				xaRes.commit(xid, onePhase);
			}
			if (op.equals(XAOperation.ROLLBACK)) {
				xaRes.rollback(xid);
			}
			if (op.equals(XAOperation.FORGET)) {
				xaRes.forget(xid);
			}
		
			// RECOVER keeps only the recovered XIDs whose branch qualifier, read as a string,
			// contains tmmId, and appends each one's context string followed by a comma. Two
			// matches a and b give "a,b,", and no match gives an empty string. A null or empty
			// scan falls through to the default "XA_OK".
			if(op.equals(XAOperation.RECOVER)) {
				Xid[] xids = xaRes.recover(XAResource.TMNOFLAGS);
				if( null != xids && xids.length > 0) {
			
					StringBuilder xidsBuilder = new StringBuilder();
					Arrays.stream(xids).forEach(rXid -> {
						if(new String(rXid.getBranchQualifier()).contains(tmmId)) {
							xidsBuilder.append(new TrmXid(rXid).contextString()).append(",");
						}
					});
					return xidsBuilder.toString();
				}
			}
			//default XA_OK
			return "XA_OK";
			
		}catch(Exception  e){
			throw e;
		}
		finally {
			// The context is closed on every path, including thrown XA errors, which releases its
			// reference to the resource.
			if(ctx != null) {
				
				ctx.close();
				logger.error("new CTX close xaOp: {} GTRID: {} bqual: {}" ,new Object []{op ,txid, bqual});
				
			}
		}
	}
	
}
