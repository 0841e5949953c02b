/*
 * Delegates a non-XA branch to an application-supplied NonXAResource. init calls begin and
 * registers the resource under the GTRID in a shared static map, so commit and rollback can find
 * it later by xid, and remove drops the entry. recover passes the resource's byte-array records
 * back as strings.
 */
package oracle.tmm.jta.nonxa.internal;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.NonXAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class 	TrmNonXAResource implements TrmNonXAInstance {
	
	private NonXAResource nonXAResource;
	/**
	 * Static and keyed by the GTRID decoded with the default charset, so an entry made by one
	 * instance is visible to every other instance.
	 */
	private static Map<String,NonXAResource> nonXAResourcesMap = new ConcurrentHashMap<String, NonXAResource>();
	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	public TrmNonXAResource(NonXAResource nonXAResource) {
		this.nonXAResource = nonXAResource;
	}
	
	@Override
	public void init(TrmXid xid, String requestId) throws NonXAException {
		if (nonXAResource == null) {
			throw new NonXAException("Error getting NonXaResource instance");
	}
		// begin runs before registration, so if begin throws, nothing is put in the map or the
		// thread's context.
		nonXAResource.begin(xid);
		nonXAResourcesMap.put(new String(xid.getGlobalTransactionId()), nonXAResource);
		TrmNonXAContext context = new TrmNonXAContext(xid,nonXAResource);
		ThreadLocalNonXAContext.set(context);
	}
	
	@Override
	public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException {
		logger.info("Commit NonXa transaction with xid: {}", xid.contextString());
    	NonXAResource nonXAResource = getInstance(xid);
		nonXAResource.commit(xid, commitRecord);
	}

	@Override
	public void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException {
		logger.info("Rollback NonXa transaction with xid: {}", xid.contextString());
    	NonXAResource nonXAResource = getInstance(xid);
		nonXAResource.rollback(xid);
	}

	@Override
	public String[] recover(TrmXid xid) throws NonXAException {
		logger.info("Recover NonXa transactions");
    	List<byte[]> commitRecordList = nonXAResource.recover();
    	// Bytes are decoded with the default charset. A null or empty list returns null, not an
    	// empty array.
    	if(commitRecordList != null && commitRecordList.size() > 0) {
        	String commitRecords[] = new String[commitRecordList.size()];
        	for(int i = 0; i< commitRecordList.size(); i++) {
        		commitRecords[i] = new String(commitRecordList.get(i));
        	}
        	return commitRecords;
    	}
    	return null;
	}


	@Override
	public void remove(TrmXid xid) throws NonXAException {
		// Only the map entry is dropped; the thread's context and the resource itself are left
		// untouched.
		nonXAResourcesMap.remove(new String(xid.getGlobalTransactionId()));
		
	}
	
	private NonXAResource getInstance(Xid xid) throws NonXAException {
    	if (!nonXAResourcesMap.containsKey(new String(xid.getGlobalTransactionId()))) {
			throw new NonXAException("NonXaResource instance not found for the given XID:" + xid);
		}
		return nonXAResourcesMap.get(new String(xid.getGlobalTransactionId()));
	}
}
