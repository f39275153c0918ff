// Stand-in for the host platform: a field selected by a query entity (designer metadata), named by
// its alias, a property path of the main entity or of a joined one ("entity.field").
package kd.bos.entity.mulentities;

public class QuerySelectField {

    private String alias;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    private String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
