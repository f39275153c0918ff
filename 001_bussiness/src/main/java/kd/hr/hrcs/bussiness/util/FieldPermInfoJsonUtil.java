package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * JSON of the field permissions kept in the role editor's page cache, keyed as they were put.
 */
public class FieldPermInfoJsonUtil {

    /**
     * Unknown properties are skipped, so JSON holding fields that UserRoleFieldPermInfo does not
     * declare still reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The field permissions in the JSON; an empty map for empty text. */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String json) {
        if (HRStringUtils.isEmpty(json)) {
            return new HashMap<>(16);
        }
        try {
            return MAPPER.readValue(json, new TypeReference<HashMap<String, UserRoleFieldPermInfo>>() {
            });
        } catch (JsonProcessingException e) {
            // Malformed JSON comes out as an unchecked IllegalArgumentException, with the Jackson
            // error as its cause.
            throw new IllegalArgumentException(e);
        }
    }
}
