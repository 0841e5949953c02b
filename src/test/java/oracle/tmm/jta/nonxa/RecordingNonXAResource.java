package oracle.tmm.jta.nonxa;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.Xid;

/** The application's non-XA resource in the tests: it records the calls it gets. */
@NonXa
@ApplicationScoped
public class RecordingNonXAResource implements NonXAResource {
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /** Makes commit fail, as a database that refuses it would. */
    public static volatile boolean failCommit;

    @Override
    public void begin(Xid xid) {
        calls.add("begin " + new String(xid.getGlobalTransactionId()));
    }

    @Override
    public void commit(Xid xid, byte[] commitRecord) throws NonXAException {
        if (failCommit) {
            throw new NonXAException("commit refused");
        }
        calls.add("commit " + new String(xid.getGlobalTransactionId()) + " " + new String(commitRecord));
    }

    @Override
    public void rollback(Xid xid) {
        calls.add("rollback " + new String(xid.getGlobalTransactionId()));
    }

    @Override
    public List<byte[]> recover() {
        return List.of();
    }
}
