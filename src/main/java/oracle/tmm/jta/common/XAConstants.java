package oracle.tmm.jta.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared XA status names, Link relation values and the mapping from XA status names to HTTP status
 * codes.
 */
public class XAConstants {

    public static final String TCS_XA_PREFIX = "xa-transaction";
    /**
     * These rel values tag the Link header entries. The client filter writes them and the request
     * filter looks them up, so both sides must use the same strings.
     */
    public static final String HEADER_XA_LINK_REL_VAL_EXTERNAL = "https://otmm.oracle.com/" + TCS_XA_PREFIX + "/external";
    public static final String HEADER_XA_LINK_REL_VAL_INTERNAL = "https://otmm.oracle.com/" + TCS_XA_PREFIX + "/internal";
    public static final String HEADER_XA_LINK_REL_VAL_REGISTERSYNC = "https://otmm.oracle.com/" + TCS_XA_PREFIX + "/registersync";

    public static final String HIBERNATE_CONNECTION_DATASOURCE = "hibernate.connection.datasource";

    public static final String XA_OK= "XA_OK";
    public static final String XA_HEURMIX = "XA_HEURMIX";
    /**
     * Names in this array make up the 412 set below, so adding one here changes httpErrorCode for
     * it. XA_RBCOMMFAIL and XA_RBDEADLOCK are not listed, so they map to 207.
     */
    public static final String[] ErrorCodes = {"XA_RBROLLBACK", "XA_RBINTEGRITY", "XA_RBOTHER", "XA_RBPROTO", "XA_RBTIMEOUT", "XA_RBTRANSIENT", "XAER_RMERR", "XAER_RMFAIL", "XAER_INVAL", "XAER_PROTO"};
    public static final String NONXA_ERROR_CODE = "NonXA_Exception";
    /**
     * The XAER_ subset of ErrorCodes.
     */
    public static final Set<String>  recoverHttp412Errors = new HashSet<>(Arrays.asList("XAER_RMERR","XAER_RMFAIL","XAER_INVAL","XAER_PROTO"));
    public static final Set<String>  Http412Errors = new HashSet<>(Arrays.asList(ErrorCodes));

    public static boolean isHttp412Error (String errorcode) {
        return Http412Errors.contains(errorcode);
    }

    /**
     * Maps an XA status name to an HTTP status. XAER_NOTA gives 404, any ErrorCodes entry or
     * NONXA_ERROR_CODE gives 412, and anything else, including XA_OK and XA_HEURMIX, gives 207.
     * err must not be null.
     */
    public static Integer httpErrorCode(String err) {
        if (err.equals("XAER_NOTA")) {
            return 404;
        }
        else if(isHttp412Error(err) || err.equals(NONXA_ERROR_CODE)) {
            return 412;
        }
        //default errorcode is follows
        return 207;
    }


    /**
     * The enum codes below read this field once, when the enum is first initialized, so assigning
     * it later does not change them. With 100, XA_RBTIMEOUT is 106.
     */
    public static int XA_RBBASE_ERROR_CODE = 100;

    /**
     * Codes follow the numeric values of the javax.transaction.xa.XAException constants, so an
     * XAException errorCode can be looked up here.
     */
    public enum XAErrorCode {
        XA_RBROLLBACK(XA_RBBASE_ERROR_CODE, "XA_RBROLLBACK"),
        XA_RBCOMMFAIL(XA_RBBASE_ERROR_CODE + 1, "XA_RBCOMMFAIL"),
        XA_RBDEADLOCK(XA_RBBASE_ERROR_CODE + 2, "XA_RBDEADLOCK"),
        XA_RBINTEGRITY(XA_RBBASE_ERROR_CODE + 3, "XA_RBINTEGRITY"),
        XA_RBOTHER(XA_RBBASE_ERROR_CODE + 4, "XA_RBOTHER"),
        XA_RBPROTO(XA_RBBASE_ERROR_CODE + 5, "XA_RBPROTO"),
        XA_RBTIMEOUT(XA_RBBASE_ERROR_CODE + 6, "XA_RBTIMEOUT"), // Transaction timeout
        XA_RBTRANSIENT(XA_RBBASE_ERROR_CODE + 7, "XA_RBTRANSIENT"),

        /**
         * Shares 107 with XA_RBTRANSIENT, so a lookup by code never returns this name.
         */
        XA_RBEND(XA_RBBASE_ERROR_CODE + 7, "XA_RBEND"), // Last valid rollback error code, equal to XA_RBTRANSIENT

        XA_NOMIGRATE(9, "XA_NOMIGRATE"),

        /**
         * This error code is returned when a heuristic decision may have been made. This error code
         * indicates that the prepared transaction may or may not be committed.
         */
        XA_HEURHAZ(8, "XA_HEURHAZ"),

        /**
         * This error code is returned when a heuristic decision may have been made. This error
         * code indicates that the work represented by this XID was successfully committed.
         */
        XA_HEURCOM(7, "XA_HEURCOM"),

        /**
         * This error code is returned when a heuristic decision may have been made. This error
         * code indicates that the work represented by this XID was rolled back.
         */
        XA_HEURRB(6, "XA_HEURRB"),

        /**
         * This error code is returned when the XA Service Provider has discovered that some work
         * done on behalf of a transaction branch has been committed while other work done on
         * behalf of the same branch has been rolled back. This error code indicates that the result
         * of the work under the transaction to which this transaction branch belongs, cannot be
         * determined. The XA Service Provider will have committed at least
         * one of the transaction's durable modifications and will have rolled back at least one of its
         * durable modifications.
         */
        XA_HEURMIX(5, "XA_HEURMIX"),

        /**
         * This error code is returned when the work done on behalf of the transaction work branch
         * has not been successfully eliminated, and the call should be reissued at a later time.
         */
        XA_RETRY(4, "XA_RETRY"),

        /**
         * This error code is returned when the transaction branch has performed no durable modifications.
         * If a RM cannot tell whether or not it has performed a durable modification, it will not return
         * XA_RDONLY if there is any possibility that it has done so.
         */
        XA_RDONLY(3, "XA_RDONLY"),

        XAER_ASYNC(-2, "XAER_ASYNC"),

        /**
         * This error code is returned when an error occurred in starting or ending an association between
         * a Transactional Client/Server and the XA Service Provider.
         */
        XAER_RMERR(-3, "XAER_RMERR"),

        /**
         * This error code is returned when the XID provided is not assigned to the Transactional resource.
         */
        XAER_NOTA(-4, "XAER_NOTA"),

        /**
         * This error code is returned when an invalid arguments were provided on an xa_ interface call.
         */
        XAER_INVAL(-5, "XAER_INVAL"),

        /**
         * This error code is returned when the routine was invoked in an improper context; for
         * example, when the caller was not in a global transaction and the transaction branch "suspend"
         * operation was attempted.
         */
        XAER_PROTO(-6, "XAER_PROTO"),

        /**
         * This error code is returned when an error is occurred and we cannot continue to use the RM.
         */
        XAER_RMFAIL(-7, "XAER_RMFAIL"),

        /**
         * This error code is returned when the XID is already recorded in the transaction log as participating
         * in this transaction outcome.
         */
        XAER_DUPID(-8, "XAER_DUPID"),

        /**
         * This error code is returned when the XA RM attempted to do work outside the global transaction
         * in which it is currently involved.
         */
        XAER_OUTSIDE(-9, "XAER_OUTSIDE");



        private final int code;
        private final String message;

        XAErrorCode(int code, String message ) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Linear scan in declaration order, so the first constant with the code wins and 107
         * returns "XA_RBTRANSIENT". An unknown code such as 42 yields "Unknown XA error code: 42"
         * rather than null.
         */
        public static String getErrorMessage(int code) {
            for (XAErrorCode errorCode : values()) {
                if (errorCode.getCode() == code) {
                    return errorCode.getMessage();
                }
            }
            return "Unknown XA error code: " + code;
        }
    }

}
