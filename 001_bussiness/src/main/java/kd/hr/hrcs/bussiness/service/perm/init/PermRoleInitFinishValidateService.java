/*
 * Turns a saved role-init record back into the rows of its data-range sheet, so they can be shown
 * as they were imported. Values not marked as all are gathered per dimension across every row and
 * resolved to number and name in one call to PermInitServiceHelper.structDimInfo. Each row is then
 * rebuilt with its role name, function, org range text and dimension cell texts.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色初始化记录的完成校验：记录中的角色数据范围还原为导入时的行。
 */
public class PermRoleInitFinishValidateService {

    /**
     * The data-range rows of the record (roledataentry) as the sheet shows them: org range and
     * dimension values as "number【name】；", keyed by "dimId" or "dimId#structProjectId"; a dimension
     * given as all values shows 不限. Rows are numbered from 5, the sheet's first data row.
     */
    public List<DataRangeInitModel> getDataRangeModelList(DynamicObject record) {
        Map<String, String> roleNames = Maps.newHashMap();
        // Role numbers map to names from the base entries. A data row whose role number has no
        // base entry gets a null name.
        record.getDynamicObjectCollection("rolebaseentry").forEach(it -> roleNames.put(it.getString("rbase_number"), it.getString("rbase_name")));
        Map<Long, List<String>> dimValues = Maps.newHashMap();
        // Only explicit values are sent for lookup. Values marked as all are shown with the 不限
        // text and need no name.
        record.getDynamicObjectCollection("roledataentry").forEach(row -> row.getDynamicObjectCollection("roledatavalentry").stream()
                .filter(it -> !it.getBoolean("rdata_isall")).forEach(it -> dimValues.computeIfAbsent(it.getLong("rdata_dimension.id"),
                        key -> Lists.newArrayList()).add(it.getString("rdata_dimval"))));
        Map<Long, Map<String, Pair<String, String>>> valueInfos = PermInitServiceHelper.structDimInfo(dimValues);
        String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", "hrmp-hrcs-business");
        List<DataRangeInitModel> result = Lists.newArrayList();
        // The first entry becomes row 5, and each later entry is one row lower, in entry order.
        int rowNum = 5;
        for (DynamicObject row : record.getDynamicObjectCollection("roledataentry")) {
            DataRangeInitModel model = new DataRangeInitModel();
            model.setRowNum(rowNum++);
            model.setRoleNumber(row.getString("rdata_rolenumber"));
            model.setRoleName(roleNames.get(model.getRoleNumber()));
            model.setBuCaFuncName(row.getString("rdata_bucafunc.name"));
            model.setOrgRange(row.getDynamicObjectCollection("rdata_orgrange").stream()
                    .map(it -> cellText(it.getString("fbasedataid.number"), it.getString("fbasedataid.name"))).collect(Collectors.joining()));
            Map<String, String> structValueMap = Maps.newLinkedHashMap();
            for (DynamicObject value : row.getDynamicObjectCollection("roledatavalentry")) {
                long dimId = value.getLong("rdata_dimension.id");
                DynamicObject structProject = value.getDynamicObject("rdata_structproject");
                // For example, dimension 12 without a struct project gives key "12", and with
                // struct project 7 gives "12#7".
                String key = structProject == null ? String.valueOf(dimId) : dimId + "#" + structProject.getLong("id");
                String text;
                if (value.getBoolean("rdata_isall")) {
                    text = unlimited;
                } else {
                    Pair<String, String> info = valueInfos.getOrDefault(dimId, Collections.emptyMap()).get(value.getString("rdata_dimval"));
                    // A code the lookup does not know keeps its raw text plus "；". A known one is
                    // shown with the pair's right as number and its left as name.
                    text = info == null ? value.getString("rdata_dimval") + "；" : cellText(info.getRight(), info.getLeft());
                }
                // Values sharing a key are joined in entry order. For example, "A【a】；" then
                // "B【b】；" gives "A【a】；B【b】；".
                structValueMap.merge(key, text, String::concat);
            }
            model.setStructValueMap(structValueMap);
            result.add(model);
        }
        return result;
    }

    /** The names of the HR business-unit functions (hbss_hrbucafunc) with these ids. */
    public Map<Long, String> getHrFuncNameMap(Set<Long> funcIds) {
        // When two rows share an id, the first name is kept, so the collector does not throw.
        return Arrays.stream(new HRBaseServiceHelper("hbss_hrbucafunc").query("id,name", new QFilter[] {new QFilter("id", "in", funcIds)}))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name"), (a, b) -> a));
    }

    private static String cellText(String number, String name) {
        // For example, number "01" and name "HR" give "01【HR】；", the form that codes() in the
        // validate service splits again.
        return number + "【" + name + "】；";
    }
}
