/*
 * Converts between JSON text and objects with Jackson, building a new ObjectMapper on every call.
 * When the flag is false, unknown and ignored properties no longer cause reading to fail. Any
 * JsonProcessingException goes straight to the caller.
 */
package oracle.tmm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperUtil {

    public static <T> T stringToObject(String stringValue, Class<T> targetClass, boolean failOnUnknownProperties) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // The primitive flag is compared to the unboxed Boolean.FALSE, so this is an ordinary
        // false check.
        if (failOnUnknownProperties == Boolean.FALSE) {
            setFailOnUnknownProperties(objectMapper);
        }

        return objectMapper.readValue(stringValue, targetClass);
    }

    public static <T> String objectToString(T inputObject, boolean failOnUnknownProperties) throws JsonProcessingException {

        ObjectMapper objectMapper = new ObjectMapper();
        // Only deserialization features are changed, so on the writing path the flag does not
        // alter the JSON produced.
        if (failOnUnknownProperties == Boolean.FALSE) {
            setFailOnUnknownProperties(objectMapper);
        }
        return objectMapper.writeValueAsString(inputObject);
    }

    /**
     * Disables failures on unknown and ignored properties.
     */
    private static void setFailOnUnknownProperties(ObjectMapper objectMapper) {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
    }
}
