/*
 * Writes the checked rows of a user-permission import into the record with the same id, loading it
 * or creating it first. Each of the four entry collections is cleared and rebuilt from its model
 * list, and the record is saved once at the end. A null model list counts as empty, so it empties
 * its entries instead of keeping earlier rows. The data-rule, base-data and field entries share
 * their user, org, role, app and entity columns, which one helper writes through a column prefix.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;

/**
 * Keeps the checked rows of a user-permission import in its record (hrcs_perminitrecord): the user
 * roles with their dimension values, the data rules, the base-data rules and the field permissions
 * replace the record's user entries.
 */
public class PermInitRecordSaveService {

    /**
     * Only static methods; no instances.
     */
    private PermInitRecordSaveService() {
    }

    public static void saveImportData(PermInitRecord permInitRecord) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject record = helper.loadSingle(permInitRecord.getId());
        // When no record with this id loads, a new one is built and given the caller's id, so the
        // save still lands under that id.
        if (record == null) {
            record = helper.generateEmptyDynamicObject();
            record.set("id", permInitRecord.getId());
        }
        // The dimension entries come first; saveUserDims clears them itself before refilling.
        saveUserDims(record.getDynamicObjectCollection("userdimentry"), permInitRecord.getUserDimModelList());
        DynamicObjectCollection drRows = record.getDynamicObjectCollection("userdataruleentry");
        // Clearing before adding makes each save a full replacement. Without it, rows of an
        // earlier import into the same record would stay beside the new ones. The same holds for
        // the two collections below.
        drRows.clear();
        for (ImportUserDataRuleModel model : nullGuard(permInitRecord.getUserDataRuleModelList())) {
            DynamicObject row = userRow(drRows.addNew(), "dr_", model.getUserId(), model.getFileOrgId(), model.getRoleId(),
                    model.getAppId(), model.getEntityNumber());
            row.set("dr_datarule", model.getDataRuleId());
            DynamicObjectCollection items = row.getDynamicObjectCollection("dr_permitemmulti");
            // Each permission item becomes one row of the multi-select collection, with its id in
            // fbasedataid.
            nullGuard(model.getPermItemList()).forEach(item -> items.addNew().set("fbasedataid", item));
        }
        DynamicObjectCollection bdRows = record.getDynamicObjectCollection("userbdentry");
        bdRows.clear();
        for (ImportUserBdDataRuleModel model : nullGuard(permInitRecord.getUserBdDataRuleModelList())) {
            DynamicObject row = userRow(bdRows.addNew(), "bd_", model.getUserId(), model.getFileOrgId(), model.getRoleId(),
                    model.getAppId(), model.getEntityNumber());
            row.set("bd_propkey", model.getPropKey());
            // Base-data rows carry the property key and its rule, but no permission items.
            row.set("bd_datarule", model.getDataRuleId());
        }
        DynamicObjectCollection fieldRows = record.getDynamicObjectCollection("userfieldentry");
        fieldRows.clear();
        for (ImportUserFieldModel model : nullGuard(permInitRecord.getUserFieldModelList())) {
            DynamicObject row = userRow(fieldRows.addNew(), "field_", model.getUserId(), model.getFileOrgId(), model.getRoleId(),
                    model.getAppId(), model.getEntityNumber());
            row.set("field_propkey", model.getPropKey());
            // Read and write are stored as two separate flags per field row.
            row.set("field_canread", model.isCanRead());
            row.set("field_canwrite", model.isCanWrite());
        }
        // One save covers all four rebuilt collections, so none is written without the others.
        helper.saveOne(record);
    }

    /**
     * Rebuilds the dimension entries. Each model gives one row, with its org range and dimension
     * values in nested collections.
     */
    private static void saveUserDims(DynamicObjectCollection rows, List<ImportUserDimModel> models) {
        rows.clear();
        for (ImportUserDimModel model : nullGuard(models)) {
            DynamicObject row = rows.addNew();
            row.set("dim_user", model.getUserId());
            row.set("dim_fileorg", model.getFileOrgId());
            row.set("dim_role", model.getRoleId());
            row.set("dim_bucafunc", model.getBucaFuncId());
            row.set("dim_customenable", model.getCustomEnable());
            row.set("dim_validstart", model.getValidStart());
            row.set("dim_validend", model.getValidEnd());
            DynamicObjectCollection orgs = row.getDynamicObjectCollection("dim_orgrange");
            // Org ids go in the same fbasedataid pattern as the permission items above.
            nullGuard(model.getOrgRangeList()).forEach(org -> orgs.addNew().set("fbasedataid", org));
            DynamicObjectCollection values = row.getDynamicObjectCollection("userdimvalueentry");
            for (DimValueBean bean : nullGuard(model.getDimValues())) {
                // a value code that matched nothing is kept out
                if (bean == null) {
                    continue;
                }
                DynamicObject value = values.addNew();
                value.set("dim_dimension", bean.getDimId());
                value.set("dim_dimval", bean.getValue());
                value.set("dim_isall", bean.isAll());
                // A struct project is written only together with an org-team classification. A
                // bean without a classification gets null here even if it carries a struct project
                // id.
                value.set("dim_structproject", bean.getOtClassifyId() == null ? null : bean.getStructProjectId());
                value.set("dim_otclassify", bean.getOtClassifyId());
            }
        }
    }

    /**
     * Fills the five shared columns under a prefix and returns the same row, so callers can chain
     * their own columns. For example, "bd_" sets bd_user, bd_fileorg, bd_role, bd_app and
     * bd_entitytype.
     */
    private static DynamicObject userRow(DynamicObject row, String prefix, Long userId, Long fileOrgId, String roleId,
            String appId, String entityNumber) {
        row.set(prefix + "user", userId);
        row.set(prefix + "fileorg", fileOrgId);
        row.set(prefix + "role", roleId);
        row.set(prefix + "app", appId);
        row.set(prefix + "entitytype", entityNumber);
        return row;
    }

    private static <T> List<T> nullGuard(List<T> list) {
        // List.of() is an immutable empty list; callers only iterate it.
        return list == null ? List.of() : list;
    }
}
