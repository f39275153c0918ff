package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Errors of the role data-range sheet: messages per row, and the role functions that lack a row.
 */
public class DataRangeInitValidateBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One message per row, so a second put for the same row replaces the first.
     */
    private Map<Integer, String> errMsgMap = new HashMap<>(16);
    /**
     * Keys compare by role and function only, so the same role and function on different rows
     * share one entry.
     */
    private Map<DimAndDataRangeBaseModel, String> lackMsgMap = new HashMap<>(16);

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Map<DimAndDataRangeBaseModel, String> getLackMsgMap() {
        return lackMsgMap;
    }

    public void setLackMsgMap(Map<DimAndDataRangeBaseModel, String> lackMsgMap) {
        this.lackMsgMap = lackMsgMap;
    }
}
