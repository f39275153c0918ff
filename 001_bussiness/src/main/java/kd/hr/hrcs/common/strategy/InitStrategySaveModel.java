/*
 * Bundles the inputs of one strategy save as a parameter object whose setters store the given
 * reference, without a copy, and return this, so a caller can build it in one chained expression.
 * Every field starts null and nothing here checks it, so a reader must handle a field that was
 * never set. Collections are shared with the caller, so a change on either side shows on the
 * other.
 */
package kd.hr.hrcs.common.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化策略保存参数.
 */
public class InitStrategySaveModel {

    private Set<Long> orgTeamIds;
    /**
     * Each Long key maps to a set of Long ids, so an id appears at most once per key.
     */
    private Map<Long, Set<Long>> lacks;
    /**
     * A List value keeps insertion order and may hold duplicates.
     */
    private Map<Long, List<Long>> businessType2HRBu;
    /**
     * Each entry carries an id, a parent and a level; a root reports parent id 0 through
     * getParentId.
     */
    private List<InitStrategyOrgModel> initOrgModels;
    /**
     * Keyed by a Long id; get on a missing key gives null, which callers must expect.
     */
    private Map<Long, DynamicObject> existStrategys;
    private Map<Long, DynamicObject> adminOrgDetails;

    public Set<Long> getOrgTeamIds() {
        return orgTeamIds;
    }

    public InitStrategySaveModel setOrgTeamIds(Set<Long> orgTeamIds) {
        this.orgTeamIds = orgTeamIds;
        return this;
    }

    public Map<Long, Set<Long>> getLacks() {
        return lacks;
    }

    public InitStrategySaveModel setLacks(Map<Long, Set<Long>> lacks) {
        this.lacks = lacks;
        return this;
    }

    public Map<Long, List<Long>> getBusinessType2HRBu() {
        return businessType2HRBu;
    }

    public InitStrategySaveModel setBusinessType2HRBu(Map<Long, List<Long>> businessType2HRBu) {
        this.businessType2HRBu = businessType2HRBu;
        return this;
    }

    public List<InitStrategyOrgModel> getInitOrgModels() {
        return initOrgModels;
    }

    public InitStrategySaveModel setInitOrgModels(List<InitStrategyOrgModel> initOrgModels) {
        this.initOrgModels = initOrgModels;
        return this;
    }

    public Map<Long, DynamicObject> getExistStrategys() {
        return existStrategys;
    }

    public InitStrategySaveModel setExistStrategys(Map<Long, DynamicObject> existStrategys) {
        this.existStrategys = existStrategys;
        return this;
    }

    public Map<Long, DynamicObject> getAdminOrgDetails() {
        return adminOrgDetails;
    }

    public InitStrategySaveModel setAdminOrgDetails(Map<Long, DynamicObject> adminOrgDetails) {
        this.adminOrgDetails = adminOrgDetails;
        return this;
    }
}
