/*
 * Carries the per-row messages found while checking the role field-permission sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Errors of the role field-permission sheet: messages per row.
 */
public class FieldPermInitValidateBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty map, so messages can be put through the getter at once, since the getter
     * returns this live map.
     */
    private Map<Integer, String> errMsgMap = new HashMap<>(16);

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }
}
