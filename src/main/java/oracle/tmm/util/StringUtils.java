/*
 * Returns true only for a non-null string with at least one character; whitespace counts.
 */
package oracle.tmm.util;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
