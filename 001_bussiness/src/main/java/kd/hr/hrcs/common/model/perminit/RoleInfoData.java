/*
 * Bundles what an import check needs to know about one role: its dimension values, functions, apps
 * and, per app or entity, the entities, fields, data rules and permission items it covers. Every
 * field starts null and the setters store the given collections as they are, so a check has to set
 * each part it reads.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A role as an import checks it: dimension values per function name, functions, apps, entities per app,
 * fields and base-data fields per entity, data rules and permission items per entity, data scope
 * ("0" = role range only, "1" = custom allowed).
 */
public class RoleInfoData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by function name; each list holds the dimension values the role has under that
     * function.
     */
    private Map<String, List<DimValueBean>> dimValuesMap;
    private List<String> roleBuType;
    private Collection<String> buType;
    private Set<String> appSet;
    /**
     * Keyed by app and gives the entities of each app; the four maps below are keyed by entity.
     */
    private Map<String, Set<String>> entityNumberMap;
    private Map<String, Set<String>> entityFieldProMap;
    private Map<String, Set<String>> entityBdFieldProMap;
    /**
     * Each ObjStatus gives a data rule's number, name and enable, where "0" means disabled.
     */
    private Map<String, List<ObjStatus>> entityDataRuleMap;
    /**
     * Each ObjStatus here carries the permission item in permId and uses the same enable code.
     */
    private Map<String, List<ObjStatus>> entityNumPermMap;
    /**
     * Text "0" or "1", the same codes as ImportUserDimModel's customEnable, so a row asking for a
     * custom range can be compared with the role's scope.
     */
    private String dataScope;

    public Map<String, List<DimValueBean>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<String, List<DimValueBean>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public List<String> getRoleBuType() {
        return roleBuType;
    }

    public void setRoleBuType(List<String> roleBuType) {
        this.roleBuType = roleBuType;
    }

    public Collection<String> getBuType() {
        return buType;
    }

    public void setBuType(Collection<String> buType) {
        this.buType = buType;
    }

    public Set<String> getAppSet() {
        return appSet;
    }

    public void setAppSet(Set<String> appSet) {
        this.appSet = appSet;
    }

    public Map<String, Set<String>> getEntityNumberMap() {
        return entityNumberMap;
    }

    public void setEntityNumberMap(Map<String, Set<String>> entityNumberMap) {
        this.entityNumberMap = entityNumberMap;
    }

    public Map<String, Set<String>> getEntityFieldProMap() {
        return entityFieldProMap;
    }

    public void setEntityFieldProMap(Map<String, Set<String>> entityFieldProMap) {
        this.entityFieldProMap = entityFieldProMap;
    }

    public Map<String, Set<String>> getEntityBdFieldProMap() {
        return entityBdFieldProMap;
    }

    public void setEntityBdFieldProMap(Map<String, Set<String>> entityBdFieldProMap) {
        this.entityBdFieldProMap = entityBdFieldProMap;
    }

    public Map<String, List<ObjStatus>> getEntityDataRuleMap() {
        return entityDataRuleMap;
    }

    public void setEntityDataRuleMap(Map<String, List<ObjStatus>> entityDataRuleMap) {
        this.entityDataRuleMap = entityDataRuleMap;
    }

    public Map<String, List<ObjStatus>> getEntityNumPermMap() {
        return entityNumPermMap;
    }

    public void setEntityNumPermMap(Map<String, List<ObjStatus>> entityNumPermMap) {
        this.entityNumPermMap = entityNumPermMap;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
