package oracle.tmm.jta.common;

/**
 * Database type of a registered XA resource; it decides how a branch is started, ended and joined.
 */
public enum TrmXAResourceType {
    Oracle,
    PostgreSQL
}
