/*
 * Stand-in for WebLogic's transaction helper, a host program that can't be had here: the members
 * the library looks up by reflection. Its interposed transaction manager hands out an XAResource
 * that keeps each branch's state (start, end, prepare, commit, rollback, recover) in memory, so
 * the library's code runs. See README, "Stand-ins".
 */
package weblogic.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Keeps each XA branch's state in static maps keyed by gtrid:bqual, shared by every manager. It
 * moves branches through start, end, prepare, commit and rollback, and throws XAER_NOTA for
 * unknown branches and XAER_PROTO for a wrong state.
 */
public class TxHelper {

    public enum BranchState { ACTIVE, SUSPENDED, ENDED, PREPARED, COMMITTED, ROLLEDBACK }

    /** Branch states by gtrid:bqual, shared by every interposed transaction manager. */
    public static final Map<String, BranchState> branches = new ConcurrentHashMap<>();
    private static final Map<String, Xid> xids = new ConcurrentHashMap<>();

    public static class InterposedTransactionManager {
        public XAResource getXAResource() {
            return RESOURCE;
        }
    }

    public static InterposedTransactionManager getServerInterposedTransactionManager() {
        return new InterposedTransactionManager();
    }

    /**
     * Both arguments are ignored, and a new manager over the same shared resource is returned,
     * unlike WebLogic, which uses the context to reach the named server's manager.
     */
    public static InterposedTransactionManager getClientInterposedTransactionManager(Context initialContext, String serverName) {
        return new InterposedTransactionManager();
    }

    public static String key(Xid xid) {
        return new String(xid.getGlobalTransactionId()) + ":" + new String(xid.getBranchQualifier());
    }

    private static final XAResource RESOURCE = new XAResource() {

        private BranchState state(Xid xid, BranchState... allowed) throws XAException {
            BranchState state = branches.get(key(xid));
            if (state == null) {
                throw new XAException(XAException.XAER_NOTA);
            }
            for (BranchState one : allowed) {
                if (one == state) {
                    return state;
                }
            }
            throw new XAException(XAException.XAER_PROTO);
        }

        private void move(Xid xid, BranchState state) {
            branches.put(key(xid), state);
            xids.put(key(xid), xid);
        }

        @Override
        public void start(Xid xid, int flags) throws XAException {
            if (flags == TMNOFLAGS) {
                if (branches.containsKey(key(xid))) {
                    throw new XAException(XAException.XAER_DUPID);
                }
            } else if (flags == TMRESUME) {
                state(xid, BranchState.SUSPENDED);
            } else if (flags == TMJOIN) {
                state(xid, BranchState.ENDED);
            } else {
                throw new XAException(XAException.XAER_INVAL);
            }
            move(xid, BranchState.ACTIVE);
        }

        @Override
        public void end(Xid xid, int flags) throws XAException {
            state(xid, BranchState.ACTIVE, BranchState.SUSPENDED);
            move(xid, flags == TMSUSPEND ? BranchState.SUSPENDED : BranchState.ENDED);
        }

        @Override
        public int prepare(Xid xid) throws XAException {
            state(xid, BranchState.ENDED);
            move(xid, BranchState.PREPARED);
            return XA_OK;
        }

        @Override
        public void commit(Xid xid, boolean onePhase) throws XAException {
            state(xid, onePhase ? BranchState.ENDED : BranchState.PREPARED);
            move(xid, BranchState.COMMITTED);
        }

        @Override
        public void rollback(Xid xid) throws XAException {
            state(xid, BranchState.ACTIVE, BranchState.SUSPENDED, BranchState.ENDED, BranchState.PREPARED);
            move(xid, BranchState.ROLLEDBACK);
        }

        @Override
        public Xid[] recover(int flag) {
            return branches.entrySet().stream().filter(e -> e.getValue() == BranchState.PREPARED)
                    .map(e -> xids.get(e.getKey())).toArray(Xid[]::new);
        }

        @Override
        public void forget(Xid xid) throws XAException {
            throw new XAException(XAException.XAER_NOTA);
        }

        @Override
        public boolean isSameRM(XAResource other) {
            return other == this;
        }

        @Override
        public int getTransactionTimeout() {
            return 0;
        }

        @Override
        public boolean setTransactionTimeout(int seconds) {
            return false;
        }
    };
}
