package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A role's dimension rule on an entity field: which dimension controls which property (hrcs_entityctrl entry),
 * with the struct projects resolved for org team dimensions.
 */
public class RoleRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNum;
    private String propkey;
    /**
     * The boxed Long fields stay null until their setters run.
     */
    private Long dimensionId;
    private String dimensionType;
    private String dimEntityNumber;
    /**
     * A primitive, so it reads false until set, unlike the boxed fields.
     */
    private boolean hisModel;
    private Long orgFuncId;
    private String authRange;
    /**
     * The getters return the very maps passed to the setters, so later changes through either
     * reference show on both sides. Both stay null until set.
     */
    private Map<Long, Long> structProjectMap;
    /**
     * This class is Serializable, so a map stored here must itself be serializable. If it is not,
     * writing this object fails.
     */
    private Map<Long, Long> structRootMap;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPropkey() {
        return propkey;
    }

    public void setPropkey(String propkey) {
        this.propkey = propkey;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimEntityNumber() {
        return dimEntityNumber;
    }

    public void setDimEntityNumber(String dimEntityNumber) {
        this.dimEntityNumber = dimEntityNumber;
    }

    public boolean isHisModel() {
        return hisModel;
    }

    public void setHisModel(boolean hisModel) {
        this.hisModel = hisModel;
    }

    public Long getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(Long orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    /** hrcs_entityctrl entry authrange: the MethodSource code the rule applies to. */
    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    /** Struct project id to the struct project it depends on (null or 0 when it depends on none). */
    public Map<Long, Long> getStructProjectMap() {
        return structProjectMap;
    }

    public void setStructProjectMap(Map<Long, Long> structProjectMap) {
        this.structProjectMap = structProjectMap;
    }

    /** Struct project id to its root org id. */
    public Map<Long, Long> getStructRootMap() {
        return structRootMap;
    }

    public void setStructRootMap(Map<Long, Long> structRootMap) {
        this.structRootMap = structRootMap;
    }
}
