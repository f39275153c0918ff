// Stand-in for the host's HR base layer: JSON text read as an object of a type.
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HRJSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private HRJSONUtils() {
    }

    /** The JSON text as the type; text that is not JSON of that shape throws IOException. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /** The object as JSON text. */
    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
