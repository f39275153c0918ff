/*
 * Reads the rows of the common assignment tree. The entity comes from the form's entityNumber
 * param, or the org structure when that is empty. The base filters come from
 * PermCommonTreeSupplier, an optional extra filter is appended, and HRBaseServiceHelper runs the
 * query.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 通用分配树的数据：页面参数 entityNumber 的树形基础资料，未给出时为业务组织结构（bos_org_structure），
 * 各行带结构长编码 structlongnumber。
 */
public class PermCommonTreeHelper {

    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();
    private static final String ORG_STRUCTURE = "bos_org_structure";

    private PermCommonTreeHelper() {
    }

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /** 树中满足页面条件（及附加条件，可空）的行。 */
    public DynamicObject[] getDataInfo(IFormView view, QFilter extendFilter) {
        String entityNumber = (String) view.getFormShowParameter().getCustomParam("entityNumber");
        // An empty or absent entityNumber selects bos_org_structure.
        boolean orgStructure = HRStringUtils.isEmpty(entityNumber);
        // In that case id, number and name are read through the org reference. Both branches alias
        // longnumber as structlongnumber, so callers read one column name.
        String selectFields = orgStructure ? "org.id,org.number,org.name,parent.id,longnumber structlongnumber"
                : "id,number,name,parent.id,longnumber structlongnumber";
        // getFilter builds a new list on each call, so appending extendFilter here leaves other
        // calls unchanged.
        List<QFilter> filters = PermCommonTreeSupplier.getInstance().getFilter(view);
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        return new HRBaseServiceHelper(orgStructure ? ORG_STRUCTURE : entityNumber)
                .queryOriginalArray(selectFields, HRPermCommonUtil.listToQFilters(filters));
    }
}
