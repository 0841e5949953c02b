package oracle.tmm.jta.common;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Xid of a branch: the gtrid of the global transaction and the bqual the coordinator gave the
 * branch. Two TrmXids with the same format id, gtrid and bqual are equal.
 */
public class TrmXid implements Xid {
    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    public TrmXid(String gtrid, int formatId, String bqual) {
        this.formatId = formatId;
        this.gtrid = gtrid == null ? new byte[0] : gtrid.getBytes();
        this.bqual = bqual == null ? new byte[0] : bqual.getBytes();
    }

    public TrmXid(Xid xid) {
        this.formatId = xid.getFormatId();
        this.gtrid = xid.getGlobalTransactionId().clone();
        this.bqual = xid.getBranchQualifier().clone();
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return gtrid.clone();
    }

    @Override
    public byte[] getBranchQualifier() {
        return bqual.clone();
    }

    /**
     * The text form, formatId:gtrid:bqual, that is logged and that recover reports.
     */
    public String contextString() {
        return formatId + ":" + new String(gtrid) + ":" + new String(bqual);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Xid)) {
            return false;
        }
        Xid other = (Xid) o;
        return formatId == other.getFormatId() && Arrays.equals(gtrid, other.getGlobalTransactionId())
                && Arrays.equals(bqual, other.getBranchQualifier());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * formatId + Arrays.hashCode(gtrid)) + Arrays.hashCode(bqual);
    }

    @Override
    public String toString() {
        return contextString();
    }
}
