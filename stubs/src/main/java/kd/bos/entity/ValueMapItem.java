// Stand-in for the host platform: one item of a combo field, its stored value and its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String value;
    private LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public ValueMapItem() {
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
