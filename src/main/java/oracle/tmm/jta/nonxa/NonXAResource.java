package oracle.tmm.jta.nonxa;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * The application's non-XA resource for an LLR or LRC branch, produced as a {@code @NonXa} bean.
 * commit receives the commit record of an LLR branch (null for LRC), and recover returns the
 * commit records it still holds.
 */
public interface NonXAResource {

    void begin(Xid xid) throws NonXAException;

    void commit(Xid xid, byte[] commitRecord) throws NonXAException;

    void rollback(Xid xid) throws NonXAException;

    List<byte[]> recover() throws NonXAException;
}
