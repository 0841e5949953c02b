/*
 * Names five XA operations: prepare, commit, rollback, recover, forget.
 */
package oracle.tmm.jta;

/**
 * XA operations.
 */

public enum XAOperation {
	PREPARE,
    COMMIT,
    ROLLBACK,
    RECOVER,
    FORGET
}
