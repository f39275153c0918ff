// Stand-in for the host platform: JSON serialisation of plain objects (bean properties).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON array as a list of the type (a raw Map type may be read as a list of typed maps). */
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The value as JSON; the flag (the host's "with type information") changes nothing here. */
    public static String toJsonString(Object value, boolean withType) {
        return toJsonString(value);
    }

    /** The value as JSON text, Base64 encoded. */
    public static String serializeToBase64(Object value) {
        return java.util.Base64.getEncoder().encodeToString(toJsonString(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
