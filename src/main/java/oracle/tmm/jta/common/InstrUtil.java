/*
 * Parses an instruction string into key/value pairs and acts on them around prepare, commit and
 * rollback steps by halting the JVM or sleeping the current thread. getInstrProp builds the map
 * once, and the caller then passes that map with the operation to one of the four exec methods,
 * before or after the step. The Resource… keys cover prepare, commit and rollback, while the
 * ITMXAResource… keys cover only prepare and commit. A null or empty map makes every exec method
 * return at once.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;
import java.util.Map;

import oracle.tmm.jta.XAOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrUtil {
    private static final Logger logger = LoggerFactory.getLogger(InstrUtil.class);

    /**
     * Splits on a single or double colon and pairs the tokens in order. For example,
     * "ResourceBeforeCommitExit:true::ResourceAfterPrepareSleepMillis:500" gives the tokens
     * [ResourceBeforeCommitExit, true, ResourceAfterPrepareSleepMillis, 500] and two entries. A
     * trailing unpaired token is dropped (three tokens yield one entry), a repeated key keeps its
     * last value, and null or empty input yields an empty map.
     */
    public static Map<String, String> getInstrProp(String microTxInstr) {
        Map<String, String> resp = new HashMap<>();
        if (microTxInstr == null || microTxInstr.isEmpty()) {
            return resp;
        }
        String[] pairs = microTxInstr.split("::?");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            resp.put(pairs[i], pairs[i + 1]);
        }
        return resp;
    }

    /**
     * Looks only at the keys for the given operation, visiting them in HashMap iteration order
     * rather than the order of the instruction string. So when both the exit key and the sleep key
     * are set, it is not fixed whether the sleep runs before the halt. Operations other than
     * prepare, commit and rollback do nothing.
     */
    public static void execInstrBefore(Map<String, String> instrProp, XAOperation opr) {
        if (instrProp == null || instrProp.isEmpty()) {
            return;
        }
        if (XAOperation.PREPARE.equals(opr)) {
            instrProp.forEach((k, v) -> {
                // Boolean.parseBoolean is true only for "true" in any letter case, so any other
                // value skips the halt. halt(-1) ends the JVM at once without running shutdown
                // hooks or finally blocks.
                if (k.equals("ResourceBeforePrepareExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceBeforePrepareExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceBeforePrepareSleepMillis")) {
                    // A value that is not a whole number makes parseLong throw
                    // NumberFormatException, and a negative one makes Thread.sleep throw
                    // IllegalArgumentException; either leaves forEach and this method, skipping
                    // any remaining keys. An interrupt only prints the stack trace and ends the
                    // sleep early.
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceBeforePrepareSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.COMMIT.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ResourceBeforeCommitExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceBeforeCommitExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceBeforeCommitSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceBeforeCommitSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.ROLLBACK.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ResourceBeforeRollbackExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceBeforeRollbackExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceBeforeRollbackSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceBeforeRollbackSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same as execInstrBefore but reads the ResourceAfter… keys; parsing, ordering and failure
     * rules are the same.
     */
    public static void execInstrAfter(Map<String, String> instrProp, XAOperation opr) {
        if (instrProp == null || instrProp.isEmpty()) {
            return;
        }
        if (XAOperation.PREPARE.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ResourceAfterPrepareExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceAfterPrepareExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceAfterPrepareSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceAfterPrepareSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.COMMIT.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ResourceAfterCommitExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceAfterCommitExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceAfterCommitSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceAfterCommitSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.ROLLBACK.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ResourceAfterRollbackExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ResourceAfterRollbackExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ResourceAfterRollbackSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ResourceAfterRollbackSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads the ITMXAResourceBefore… keys; only prepare and commit are handled, so rollback or any
     * other operation is ignored here.
     */
    public static void execInstrItmBefore(Map<String, String> instrProp, XAOperation opr) {
        if (instrProp == null || instrProp.isEmpty()) {
            return;
        }
        if (XAOperation.PREPARE.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ITMXAResourceBeforePrepareExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ITMXAResourceBeforePrepareExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ITMXAResourceBeforePrepareSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ITMXAResourceBeforePrepareSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.COMMIT.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ITMXAResourceBeforeCommitExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ITMXAResourceBeforeCommitExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ITMXAResourceBeforeCommitSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ITMXAResourceBeforeCommitSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads the ITMXAResourceAfter… keys, again for prepare and commit only.
     */
    public static void execInstrItmAfter(Map<String, String> instrProp, XAOperation opr) {
        if (instrProp == null || instrProp.isEmpty()) {
            return;
        }
        if (XAOperation.PREPARE.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ITMXAResourceAfterPrepareExit") && Boolean.parseBoolean(v)) {
                    logger.info("Executing ITMXAResourceAfterPrepareExit");
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ITMXAResourceAfterPrepareSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ITMXAResourceAfterPrepareSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (XAOperation.COMMIT.equals(opr)) {
            instrProp.forEach((k, v) -> {
                if (k.equals("ITMXAResourceAfterCommitExit") && Boolean.parseBoolean(v)) {
                    Runtime.getRuntime().halt(-1);
                } else if (k.equals("ITMXAResourceAfterCommitSleepMillis")) {
                    long sleepMills = Long.parseLong(v);
                    logger.info("Executing ITMXAResourceAfterCommitSleepMillis with sleepMills:" + sleepMills);
                    try {
                        Thread.sleep(sleepMills);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
