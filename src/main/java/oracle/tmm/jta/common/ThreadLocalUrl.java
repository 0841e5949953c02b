/*
 * Holds per-thread request values in one map: the internal and external URIs, a request id and an
 * initiator-as-participant flag. Getters return null for anything not set on this thread.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;

public class ThreadLocalUrl {
    private static ThreadLocal<HashMap<String, String>> threadLocal = ThreadLocal.withInitial(HashMap::new);
    private static String internalUriKey = "INTERNAL_URI";
    private static String externalUriKey = "EXTERNAL_URI";
    private static String requestIdKey = "REQUEST_ID";
    private static String initiatorAsParticipantKey = "IS_INITIATOR_AS_PARTICIPANT";
    /**
     * The same literal key is used by ThreadLocalUserTransaction and ThreadLocalXaContext.
     */
    public static final String localTransaction = "LOCAL_TRANSACTION";

    public static void setInternalURI(String internalURI) {
        threadLocal.get().put(internalUriKey, internalURI);
    }

    public static void setExternalURI(String externalUri) {
        threadLocal.get().put(externalUriKey, externalUri);
    }

    public static String getInternalURI() {
        return threadLocal.get().get(internalUriKey);
    }

    public static String getExternalURI() {
        return threadLocal.get().get(externalUriKey);
    }

    public static String getRequestId() {
        return threadLocal.get().get(requestIdKey);
    }

    public static void setRequestId(String requestId) {
        threadLocal.get().put(requestIdKey, requestId);
    }

    /**
     * Only the exact string "true" counts; once set, the flag is cleared only by remove().
     */
    public static boolean isInitiatorAsParticipant() {
        String value = threadLocal.get().get(initiatorAsParticipantKey);
        if (value != null && value.equals("true")) {
            return true;
        }
        return false;
    }

    public static void setIsInitiatorAsParticipant() {
        threadLocal.get().put(initiatorAsParticipantKey, "true");
    }

    /**
     * Drops the whole map for this thread, so a reused thread starts with no values.
     */
    public static void remove() {
        threadLocal.remove();
    }
}
