/*
 * Keeps a multi-value cell's rows in a LinkedHashMap, so groups come out in the order their ids
 * were first added. Callers fill it through the getter.
 */
package kd.hr.hrcs.common.model.label;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多值单元格的内容：按分录行或关联数据的ID分组的行
 */
public class LabelExcelMulFieldBo {

    private final Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = new LinkedHashMap<>();

    public Map<Object, List<LabelExcelMulFieldRowBo>> getRowBoMap() {
        return rowBoMap;
    }
}
