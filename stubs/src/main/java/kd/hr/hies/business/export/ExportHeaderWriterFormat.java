// Stand-in for the host's HR import/export layer: the header of one entity's block of columns in an
// export workbook or import template: the entity, its field keys in column order, each field's
// properties (DisplayName, InputType, PropType), the column the block starts at and the blocks
// to its right.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {

    private final String enityName;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private int startColNumber;

    public ExportHeaderWriterFormat(String enityName, int startColNumber) {
        this.enityName = enityName;
        this.startColNumber = startColNumber;
    }

    public String getEnityName() {
        return enityName;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }
}
