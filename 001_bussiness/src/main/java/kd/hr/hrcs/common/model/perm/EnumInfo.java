/*
 * A serializable pair of strings for one enum option. PermConditionInfo keeps a list of these.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;

/**
 * One option of an enum rule parameter: its display title and value.
 */
public class EnumInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String value;

    /**
     * Leaves both fields null, to be filled later through the setters.
     */
    public EnumInfo() {
    }

    public EnumInfo(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
