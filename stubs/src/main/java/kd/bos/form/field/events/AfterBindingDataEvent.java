// Stand-in for the host platform: a base-data control has bound a referenced row; listeners may
// set the text it shows and the text its search box shows.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {

    private final Object dataEntity;
    private String displayProp;
    private String editSearchProp;

    public AfterBindingDataEvent(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }
}
