// Stand-in for the host platform: what every design metadata has: the developer (ISV) that owns
// it and, for an extension, the id of the metadata it extends.
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private String isv;
    private String parentId;

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
