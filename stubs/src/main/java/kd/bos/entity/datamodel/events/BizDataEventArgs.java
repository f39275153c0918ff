// Stand-in for the host platform: the event before a form's new data is created.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    public BizDataEventArgs(Object source) {
        super(source);
    }

    private Object dataEntity;

    /** The data a plug-in gives the form instead of new data, or null. */
    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
