/*
 * Mutable carrier for one node of the permission preview tree. It holds IDs and codes, the parent
 * link, leaf/permission/selection flags and the structure project references. OrgTeamServiceImpl
 * fills it field by field, and the TreeNodeService methods return it.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 树节点实体类
 */
@ExcludeFromJacocoGeneratedReport
public class TreeNodeBean {

    /**
     * 节点ID
     */
    private Long id;

    /**
     * 维度编码
     */
    private String number;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 父级ID
     */
    private Long parentId;

    /**
     * 结构编码
     */
    private String structNumber;

    /**
     * 结构长编码
     */
    private String structLongNumber;

    /**
     * 是否叶子节点
     */
    private boolean isLeaf;

    /**
     * 是否有行政权限
     */
    private boolean hasPerm;

    /**
     * Set from OrgTeamTreeBean.isIncludesub by the transfer function; false unless it is set.
     */
    private boolean includeSub;

    /**
     * Copied from OrgTeamTreeBean.isIncludeSubAdminOrg; defaults to false like the other primitive
     * flags.
     */
    private boolean includeSubAdminOrg;

    /**
     * 是否选中
     */
    private boolean checked;

    /**
     * 当前维度分类
     */
    private Long currentClassify;

    /**
     * Filled from OrgTeamTreeBean.getStructProject, so it names the structure project the node was
     * read under; it stays null if never set.
     */
    private Long currentStructProject;

    /**
     * Filled from OrgTeamTreeBean.getStructProjectRelyOn; being a Long, it can be null.
     */
    private Long currentStructProjectRelyOn;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    /**
     * The boolean field is named isLeaf, so the getter isLeaf and the setter setLeaf read and
     * write that field directly.
     */
    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getCurrentStructProject() {
        return currentStructProject;
    }

    public void setCurrentStructProject(Long currentStructProject) {
        this.currentStructProject = currentStructProject;
    }

    /**
     * Wrapper getters like this one can return null. A caller that unboxes the value into a long
     * must handle that case.
     */
    public Long getCurrentStructProjectRelyOn() {
        return currentStructProjectRelyOn;
    }

    public void setCurrentStructProjectRelyOn(Long currentStructProjectRelyOn) {
        this.currentStructProjectRelyOn = currentStructProjectRelyOn;
    }
}
