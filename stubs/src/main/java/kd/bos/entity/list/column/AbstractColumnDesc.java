// Stand-in for the host platform: how a list column's cells are formatted.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
