/*
 * Runs a non-XA branch as a local JDBC transaction, one connection per GTRID kept in a shared
 * static map. init opens the connection, turns off auto-commit and publishes it through
 * ThreadLocalNonXAContext. commit or rollback then finishes it, and remove closes it. For an LLR
 * branch, commit also writes a commit record in the same local transaction and mirrors it in an
 * in-memory queue. That queue is swept at most once per LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL,
 * and expired GTRIDs are handed to a two-thread executor for deletion. recover reads the table
 * directly and returns the commit records that have not expired.
 */
package oracle.tmm.jta.nonxa.internal;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;
import javax.transaction.xa.Xid;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmNonXADsConnection implements TrmNonXAInstance {
	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * The data source is static, so each new instance replaces it for every instance, including
	 * later async deletions and recovery.
	 */
	private static DataSource nonXADataSource;
	private static ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Time of the last sweep in milliseconds. Starting at 0 makes the first LLR commit sweep at
	 * once, and that sweep removes only records stamped at or before 0.
	 */
	private static volatile long timer = 0;
	/**
	 * Keyed by the GTRID bytes turned into a String with the platform default charset; every
	 * lookup must build the key the same way.
	 */
	private static Map<String, Connection> nonXADsConnectionsMap = new ConcurrentHashMap<String, Connection>();
	private static ConcurrentLinkedQueue<CommitRecord> InMemoryCommitRecordList = new ConcurrentLinkedQueue<>();

	public TrmNonXADsConnection(DataSource dataSource) {
		nonXADataSource = dataSource;
	}

	@Override
	public void init(TrmXid xid, String requestId) throws NonXAException {
		if (nonXADataSource == null) {
			throw new NonXAException("Nonxa datasource is not set. Getting non xa ds connection failed for the given XID:"+xid);
		}
		// A repeated enlistment of the same transaction goes on with the connection it already has.
		Connection held = nonXADsConnectionsMap.get(new String(xid.getGlobalTransactionId()));
		if (held != null) {
			ThreadLocalNonXAContext.set(new TrmNonXAContext(xid, held));
			return;
		}
		Connection conn = null;
		try {
			conn = nonXADataSource.getConnection();
			conn.setAutoCommit(false);
			// The savepoint is created but not kept.
			conn.setSavepoint();
			if (requestId != null && !requestId.isEmpty()) {
				final int MAX_OCSID_CLIENTID_LENGTH = 64;
				Properties prop = new Properties();
				// The client id is cut to 64 characters, so a 100-character request id sends only
				// its first 64.
				prop.setProperty("OCSID.CLIENTID", requestId.substring(0, Math.min(requestId.length(), MAX_OCSID_CLIENTID_LENGTH)));
				conn.setClientInfo(prop);
			}
			nonXADsConnectionsMap.put(new String(xid.getGlobalTransactionId()), conn);
			TrmNonXAContext context = new TrmNonXAContext(xid, conn);
			ThreadLocalNonXAContext.set(context);
		} catch (SQLException e) {
			// On any failure the half-set-up connection is closed and nothing is put in the map,
			// so a retried init starts clean.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.error("Exception while closing the NonxaSqlConnection : {}", ex.getMessage());
			}
			throw new NonXAException("Exception while getting non xa ds connection:"+e.getMessage());
		}
	}

	/**
	 * Load the LLRCommitRecords from LLR_COMMIT_RECORD table
	 * we store this list in in-memory list InMemoryCommitRecordList
	 * @param nonXADataSource
	 * @throws SQLException
	 */
	public static void loadLlrCommitRecord(DataSource nonXADataSource) throws SQLException {
		// Records are collected into a new queue, and the shared queue is replaced only after
		// every row has been read. A failure leaves the previous contents in place.
		ConcurrentLinkedQueue<CommitRecord> inMemoryRecords = new ConcurrentLinkedQueue<>();
		Connection conn = null;
		try {
			try {
				conn = nonXADataSource.getConnection();
				String query = "SELECT * FROM LLR_COMMIT_RECORD";
				try (PreparedStatement statement = conn.prepareStatement(query);
					 ResultSet dataSet = statement.executeQuery()) {
					while (dataSet.next()) {
						// DATE_COMMITED is read as a string, and Timestamp.valueOf accepts only
						// the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...].
						CommitRecord databaseRecord = new CommitRecord(dataSet.getString("GTRID"),Timestamp.valueOf(dataSet.getString("DATE_COMMITED")));
						inMemoryRecords.add(databaseRecord);
					}
				}
			} catch(SQLException e) {
				logger.error("Wrong values in LLR_COMMIT_RECORD");
				throw new SQLException("Failed to load LLRCommitRecord", e);
			} finally {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			}
		} catch(SQLException e) {
			logger.error("Error while closing the connection");
			throw new SQLException("Failed to load LLRCommitRecord", e);
		}
		InMemoryCommitRecordList = inMemoryRecords;
	}

	/**
	 * We update LLR_COMMIT_RECORD with gtrid,record timestamp and record string.
	 * And 'Just in Time' we delete those record which are older than ttl
	 * This triggers only when LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL have passed since the last delete triggered.
	 * @param xid
	 * @param commitRecord
	 * @param isFinalRetry
	 * @throws NonXAException
	 */
	@Override
	public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException {
		logger.info("Commit NonXa ds connection with xid: {}", xid.contextString());
		Connection conn = getInstance(xid);
		try {
			if (TmsClientUtil.isLLRBranch()) {
				Timestamp currentTimestamp = new Timestamp(new Date().getTime());
				CommitRecord record = new CommitRecord(new String(xid.getGlobalTransactionId()), currentTimestamp);
				// The record enters the in-memory queue with the same timestamp that is inserted,
				// so the later sweep ages it by commit time.
				InMemoryCommitRecordList.add(record);
				final String query = "INSERT into LLR_COMMIT_RECORD(GTRID, DATE_COMMITED, RECORDSTR) values(?, ?, ?)";
				try (PreparedStatement statement = conn.prepareStatement(query)) {
					statement.setString(1, new String(xid.getGlobalTransactionId()));
					statement.setTimestamp(2, currentTimestamp);
					statement.setString(3, new String(commitRecord));
					statement.execute();
				}
					//just in time delete
				if (System.currentTimeMillis() - timer > TrmConfig.LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL) {
					long currentTime = System.currentTimeMillis();
					Set<String> expiredGtrids = new HashSet<>();
					Iterator<CommitRecord> it = InMemoryCommitRecordList.iterator();
					while (it.hasNext()) {
						CommitRecord currentRecord = it.next();
						if (currentRecord.timestamp.getTime() <= timer) {
							expiredGtrids.add(currentRecord.getGtrid());
							// Removal goes through the queue's own iterator, which
							// ConcurrentLinkedQueue allows while other threads add records.
							it.remove();
						}
					}

					if (expiredGtrids.size() > 0) {
						Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
						executor.execute(asyncDelete);
					}
					timer = currentTime;
				}
			}
			// The commit-record insert and the branch's own work commit together here, which is
			// what lets recover treat a present record as proof the branch committed.
			conn.commit();
			// Closes the connection and drops the map entry, so the finally block below finds
			// nothing left to remove.
			remove(xid);
	    } catch (SQLException e) {
	        throw new NonXAException("Error while committing the local transaction:"+e.getMessage());
	    } finally {
	    	// After a failure, the connection stays in the map for a later retry, unless this is
	    	// the final attempt, in which case it is closed.
	    	if (isFinalRetry && nonXADsConnectionsMap.containsKey(new String(xid.getGlobalTransactionId()))) {
	    		remove(xid);
			}
		}
	}

	@Override
	public void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException {
		logger.info("Rollback NonXa datasource connection with xid: {}", xid.contextString());
		Connection conn = getInstance(xid);
		try {
			conn.rollback();
			remove(xid);
		} catch (SQLException e) {
			throw new NonXAException("Error while rolling back the local transaction:"+e.getMessage());
		} finally {
			if (isFinalRetry && nonXADsConnectionsMap.containsKey(new String(xid.getGlobalTransactionId()))) {
				remove(xid);
			}
		}
	}

	/**
	 * Recover all the commit records which are younger than LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL
	 * we also delete the records which are older than that interval
	 * @param xid
	 * @throws NonXAException
	 */
	@Override
	public String[] recover(TrmXid xid) throws NonXAException {
		logger.info("Recover NonXa transactions");
		Set<String> expiredGtrids = new HashSet<>();
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			// A fresh connection from the data source is used, not one from the map, so recovery
			// works with no transaction enlisted.
			conn = nonXADataSource.getConnection();
			String query = "SELECT * FROM LLR_COMMIT_RECORD";
			statement = conn.prepareStatement(query);
			List<String> commitRecords = new ArrayList<>();
			long currentTime = System.currentTimeMillis();
			try (ResultSet dataSet = statement.executeQuery()) {
				while (dataSet.next()) {
					Timestamp recordTimeStamp = Timestamp.valueOf(dataSet.getString("DATE_COMMITED"));
					// Example with an interval of 60000 at now=200000: a record from 130000 is
					// 70000 old and gets deleted, while one from 150000 is 50000 old and its
					// RECORDSTR is returned. An empty table returns an empty array.
					if ((currentTime - recordTimeStamp.getTime()) >= TrmConfig.LLR_DELETE_COMMIT_RECORD_TIME_INTERVAL) {
						expiredGtrids.add(dataSet.getString("GTRID"));
						continue;
					}
					commitRecords.add(dataSet.getString("RECORDSTR"));
				}
			}
			if (expiredGtrids.size() > 0) {
				Runnable asyncDelete = new AsyncLLRCommitRecordDeletion(nonXADataSource, expiredGtrids);
				executor.execute(asyncDelete);
			}
			return commitRecords.toArray(new String[commitRecords.size()]);
		} catch (SQLException e) {
			throw new NonXAException("Error while recovering the local transaction details:"+e.getMessage());
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException ex) {
				logger.error("Error while closing the non xa datasource connection: {}", ex.getLocalizedMessage());
			}
		}
	}

	@Override
	public void remove(TrmXid xid) throws NonXAException {
		// getInstance runs outside the try, so an xid with no map entry throws here, before the
		// finally block can run.
		Connection conn = getInstance(xid);
		try {
			if (conn != null) {
				conn.close();
			}
		} catch(SQLException e) {
			logger.error("Exception while closing the NonxaSqlConnection : {}", e.getMessage());
		} finally {
			nonXADsConnectionsMap.remove(new String(xid.getGlobalTransactionId()));
			// Clears this thread's context as well, so remove has to run on the thread that called
			// init.
			ThreadLocalNonXAContext.remove();
		}
	}

	/**
	 * Fails with NonXAException when the GTRID was never enlisted or has already been removed.
	 */
	private Connection getInstance(Xid xid) throws NonXAException {
		String gtrid = new String(xid.getGlobalTransactionId());
		if (!nonXADsConnectionsMap.containsKey(gtrid)) {
			throw new NonXAException(String.format("Nonxa sql connection not found for the given XID:%s GTRID:%s", xid, gtrid));
		}
		return nonXADsConnectionsMap.get(gtrid);
	}

	/**
	 * An in-memory copy of one LLR_COMMIT_RECORD row, holding only the GTRID and its commit time,
	 * which is what the sweep needs.
	 */
	public static class CommitRecord {
		private String gtrid;
		private Timestamp timestamp;

		private CommitRecord(String gtrid, Timestamp timestamp) {
			this.gtrid = gtrid;
			this.timestamp = timestamp;
		}

		public String getGtrid() {
			return gtrid;
		}


		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else {
				CommitRecord other = (CommitRecord)o;
				return other.timestamp.equals(this.timestamp) && other.gtrid.equals(this.gtrid);
			}
		}

		/**
		 * Uses only the timestamp, which stays consistent with equals because equal records share
		 * a timestamp.
		 */
		public int hashCode() {
			return this.timestamp.hashCode();
		}

		/**
		 * Orders newest first, with ties broken by GTRID. For this=1000 and other=2000,
		 * Long.compare(2000, 1000) returns 1, so the older record sorts after the newer one.
		 */
		public int compareTo(Object o) {
			CommitRecord other = (CommitRecord)o;
			if (this.timestamp.equals(other.timestamp)) {
				return this.gtrid.compareTo(other.gtrid);
			} else {
				return Long.compare(other.timestamp.getTime(), this.timestamp.getTime());
			}
		}

		public String toString() {
			return this.gtrid;
		}

	}
}
