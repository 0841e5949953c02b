package oracle.tmm.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmmUtil {
    /**
     * Loaded once at class initialization, through the context class loader of whichever thread
     * first uses this class.
     */
    private static final Properties trmProperties = new Properties();
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static {
        // Static block to load and cache the tmm.properties
        InputStream propertiesStream = null;
        try {
            propertiesStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("tmm.properties");
            // tmm.properties may be missing from the classpath
            if (propertiesStream != null) {
                trmProperties.load(propertiesStream);
            }
        } catch (IOException e) {
            // A read failure is only logged; lookups then use environment variables, whatever was
            // read so far, or the defaults.
            logger.error(e.getMessage());
        } finally {
            try {
                if(propertiesStream != null) {
                    propertiesStream.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Fetch desired property/value pair from the env variable or the cached tmm.properties
     * @param env - the env variable that represents the tmm.properties entry
     * @param property - tmm.properties entry key name
     * @param defaultValue - default value that is returned if the property entry is not available
     */
    public static String getStringConfiguration(String env, String property, String defaultValue) {
        // The environment variable wins over the properties file, even when it is set to an empty
        // string.
        String value;
        if ((value=System.getenv(env)) != null) {
            return value;

        } else if ((value=trmProperties.getProperty(property)) != null) {
            return value;
        }

        return defaultValue;
    }

    /**
     * Fetch desired property/value pair from the env variable or the cached tmm.properties
     * @param env - the env variable that represents the tmm.properties entry
     * @param property - property name from the tmm.properties file
     * @param defaultValue - default value that is returned if the property config is not available or not a number
     */
    public static int getIntegerConfiguration(String env, String property, int defaultValue) {
        // A value that is not an int, e.g. "12a" or "3000000000", gives the default; a bad
        // environment value does not fall through to the file.
        try {
            String strValue = System.getenv(env);
            if (strValue!=null) {
                return Integer.parseInt(strValue);

            } else if ((strValue=trmProperties.getProperty(property)) != null) {
                return Integer.parseInt(strValue);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * Fetch desired property/value pair from the env variable or the cached tmm.properties
     * @param env - the env variable that represents the tmm.properties entry
     * @param property - property name from the tmm.properties file
     * @param defaultValue - default value that is returned if the property config is not available
     */
    public static boolean getBooleanConfiguration(String env, String property, boolean defaultValue) {
        String strValue;
        // Any text other than true, ignoring case, parses to false, so "yes" gives false rather
        // than the default.
        if ((strValue = System.getenv(env))!=null) {
            return Boolean.parseBoolean(strValue);
        } else if ((strValue=trmProperties.getProperty(property)) != null) {
            return Boolean.parseBoolean(strValue);
        }

        return defaultValue;
    }

}
