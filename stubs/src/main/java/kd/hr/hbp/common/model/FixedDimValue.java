// Stand-in for the host's HR base layer: a fixed dimension value that a dynamic condition parser
// gives for a user, with its include-subordinates flags and its struct project.
package kd.hr.hbp.common.model;

public class FixedDimValue {

    private String value;
    private boolean containsSub;
    private boolean dependStructContainsSub;
    private Long structProjectId;

    public FixedDimValue() {
    }

    public FixedDimValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isDependStructContainsSub() {
        return dependStructContainsSub;
    }

    public void setDependStructContainsSub(boolean dependStructContainsSub) {
        this.dependStructContainsSub = dependStructContainsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }
}
