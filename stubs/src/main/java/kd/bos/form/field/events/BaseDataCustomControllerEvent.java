// Stand-in for the host platform: the event in which a base data controller narrows a selection
// list of its entity.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BaseDataCustomControllerEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
