// Stand-in for the host platform: a list cell about to be shown; a plug-in may change the
// value shown (the format value).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private transient Object formatValue;

    public PackageDataEvent(Object columnDesc, DynamicObject rowData, Object formatValue) {
        super(columnDesc);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
