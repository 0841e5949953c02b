/*
 * Deletes a set of GTRIDs from LLR_COMMIT_RECORD as a background task. It batches one DELETE per
 * GTRID on a fresh connection from the data source, and it logs any SQLException instead of
 * rethrowing it.
 */
package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncLLRCommitRecordDeletion implements Runnable {

    private DataSource nonXADataSource;
    private Set<String> gtridList;
    private static final Logger logger = LoggerFactory.getLogger(AsyncLLRCommitRecordDeletion.class);
    /**
     * This lock is static, so every instance shares it and deletions from all tasks run one after
     * another, never side by side.
     */
    private static final Object countLock = new Object();

    public AsyncLLRCommitRecordDeletion(DataSource nonXADataSource, Set<String> gtridList) {
        this.nonXADataSource = nonXADataSource;
        this.gtridList = gtridList;
    }

    @Override
    public void run() {
        try {
            synchronized (countLock) {
                Connection conn = nonXADataSource.getConnection();
                String deleteQuery = "DELETE FROM LLR_COMMIT_RECORD WHERE GTRID In (?)";
                try (PreparedStatement deleteStatement = conn.prepareStatement(deleteQuery)) {
                    // Each GTRID fills the single placeholder and becomes its own batch entry, so
                    // three GTRIDs give three executed deletes; an empty set gives an empty batch.
                    for (String gtrid : gtridList) {
                        deleteStatement.setString(1, gtrid);
                        deleteStatement.addBatch();
                    }
                    deleteStatement.executeBatch();
                } finally {
                    conn.close();
                }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
    }
}
