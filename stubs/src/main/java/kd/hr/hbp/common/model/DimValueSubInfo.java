// Stand-in for the host's HR base layer: one dimension value and whether its subordinates are
// included; equal when both are.
package kd.hr.hbp.common.model;

import java.util.Objects;

public class DimValueSubInfo {

    private String value;
    private boolean containSub;

    public DimValueSubInfo() {
    }

    public DimValueSubInfo(String value, boolean containSub) {
        this.value = value;
        this.containSub = containSub;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isContainSub() {
        return containSub;
    }

    public void setContainSub(boolean containSub) {
        this.containSub = containSub;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DimValueSubInfo && containSub == ((DimValueSubInfo) other).containSub
                && Objects.equals(value, ((DimValueSubInfo) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, containSub);
    }
}
