// Stand-in for the host platform: the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }

    private String extendName;

    /** The name of the entity the entry belongs to as extended. */
    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getExtendName() {
        return extendName;
    }
}
