// Stand-in for the host platform: the cells of a list column showing a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
