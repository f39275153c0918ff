package kd.hr.hrcs.common.model.econtract;

import java.io.Serializable;

/**
 * A node of the template-variable tree as a list page keeps it (by key, as JSON): the config's id,
 * its title, the entity it reads (none for an entry), its parent, the entry it reads
 * ("entity.entry"), whether it is an entry ("1") and the entry's name.
 */
public class EContTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The config id as text. The list page finds the node by this key.
     */
    private String key;
    private String title;
    /**
     * None for an entry node. entryNumber carries "entity.entry" instead.
     */
    private String entityNum;
    private String parentId;
    private String entryNumber;
    /**
     * Text flag: "1" marks an entry, so compare it as a string.
     */
    private String isEntry;
    private String entryName;

    /**
     * There are no setters, so a node cannot change after construction. A changed node is a new
     * instance.
     */
    public EContTreeNode(String key, String title, String entityNum, String parentId, String entryNumber,
            String isEntry, String entryName) {
        this.key = key;
        this.title = title;
        this.entityNum = entityNum;
        this.parentId = parentId;
        this.entryNumber = entryNumber;
        this.isEntry = isEntry;
        this.entryName = entryName;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getParentId() {
        return parentId;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public String getEntryName() {
        return entryName;
    }
}
