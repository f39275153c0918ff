// Stand-in for the host platform: a filter the user set on an entry grid's column.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {

    private String propName;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }
}
