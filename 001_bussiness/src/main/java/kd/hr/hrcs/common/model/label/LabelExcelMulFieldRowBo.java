/*
 * Holds one row's text in a final StringBuilder that callers append to through the getter.
 */
package kd.hr.hrcs.common.model.label;

/**
 * 多值单元格中的一行内容（一个分录行或一条关联数据的各字段值）
 */
public class LabelExcelMulFieldRowBo {

    private final StringBuilder contextBuilder = new StringBuilder();

    public StringBuilder getContextBuilder() {
        return contextBuilder;
    }
}
