/*
 * A tree-node bean for one org team row, filled differently by three constructors. Identity rests
 * on id, parent, struct number, struct long number and struct project, so number, name, classify
 * and the boolean flags do not affect equals or hashCode. Setters exist for parent, long number,
 * classify, struct project, leaf and hasPerm, and the first three identity fields among them
 * change the hash.
 */
package kd.hr.hrcs.common.model;

import java.util.Objects;

/**
 * An org team row of a struct project (haos structure), as shown in the permission org tree.
 */
public class OrgTeamTreeBean {

    private Long id;
    private Long parentId;
    private String number;
    private String name;
    private String structNumber;
    private String structLongNumber;
    private Long currentClassify;
    private Long structProject;
    private Long structProjectRelyOn;
    private boolean leaf;
    private boolean hasPerm;
    private boolean includesub;
    private boolean includeSubAdminOrg;
    private boolean checked;

    /**
     * Sets only the id and parent, leaving every text field and both struct project ids null and
     * every flag false.
     */
    public OrgTeamTreeBean(Long id, Long parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Calls the two-argument constructor first, then fills the remaining arguments, with classify
     * stored as currentClassify.
     */
    public OrgTeamTreeBean(Long id, Long parentId, String number, String name, String structNumber,
            String structLongNumber, Long classify, Long structProject, Long structProjectRelyOn) {
        this(id, parentId);
        this.number = number;
        this.name = name;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = classify;
        this.structProject = structProject;
        this.structProjectRelyOn = structProjectRelyOn;
    }

    /**
     * Leaves parentId, number, name and both struct project ids null, so two beans built this way
     * with the same id, struct number and long number are equal.
     */
    public OrgTeamTreeBean(Long id, String structNumber, String structLongNumber, Long classify) {
        this.id = id;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = classify;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    /** The org team's classify (otclassify). */
    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    /** The struct project that the row's struct project relies on. */
    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgTeamTreeBean)) {
            return false;
        }
        OrgTeamTreeBean other = (OrgTeamTreeBean) o;
        // Compares with Objects.equals, so nulls match. The same org team shown once checked and
        // once with a different name is still equal.
        return Objects.equals(id, other.id) && Objects.equals(parentId, other.parentId)
                && Objects.equals(structNumber, other.structNumber)
                && Objects.equals(structLongNumber, other.structLongNumber)
                && Objects.equals(structProject, other.structProject);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals uses. setParentId, setStructLongNumber and
        // setStructProject change the result, so call them before the bean goes into a hash-based
        // set or map.
        return Objects.hash(id, parentId, structNumber, structLongNumber, structProject);
    }

    @Override
    public String toString() {
        // Prints only four of the identity fields, so number, name, struct number and the flags do
        // not show.
        return "OrgTeamTreeBean{id=" + id + ", parentId=" + parentId + ", structLongNumber=" + structLongNumber
                + ", structProject=" + structProject + "}";
    }
}
