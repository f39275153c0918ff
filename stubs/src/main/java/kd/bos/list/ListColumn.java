// Stand-in for the host platform: a list column showing a field (a dotted path through references).
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String key;

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getListFieldKey() {
        return key;
    }
}
