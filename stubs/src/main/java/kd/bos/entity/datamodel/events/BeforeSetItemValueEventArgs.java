// Stand-in for the host platform: a value typed in a field, before it is set; for a base-data
// field listeners may say which property and values the typed text is looked up by.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeSetItemValueEventArgs {

    private final IDataEntityProperty property;
    private final Object value;
    private String searchKey;
    private Object[] searchArgs;

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public Object[] getSearchArgs() {
        return searchArgs;
    }

    public void setSearchArgs(Object[] searchArgs) {
        this.searchArgs = searchArgs;
    }
}
