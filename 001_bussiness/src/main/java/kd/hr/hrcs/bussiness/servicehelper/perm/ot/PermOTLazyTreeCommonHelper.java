/*
 * Shared pieces of the org-team lazy tree: query helpers for the standard and custom struct
 * entities and the HR org entity, a current-version base filter, node display names, the root node
 * and a common long-number prefix. Callers extend the base filter list with their own conditions
 * before querying either struct helper.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 组织团队懒加载树的公共部分
 */
public class PermOTLazyTreeCommonHelper {

    public static final HRBaseServiceHelper OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");

    public static final HRBaseServiceHelper CUSTOM_OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_customotstruct");

    public static final HRBaseServiceHelper HR_OT_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    private PermOTLazyTreeCommonHelper() {
    }

    /**
     * 架构的基础过滤：当前版本。每次返回新的可追加列表。
     */
    public static List<QFilter> getBaseQFilterList() {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        return filters;
    }

    /**
     * 节点显示名：按需附所属法人，组织或其架构停用时标注已禁用。
     */
    public static String getDisabledName(String name, String company, String enable, String structEnable, boolean showCompany) {
        String result = name;
        if (showCompany && HRStringUtils.isNotEmpty(company)) {
            result = result + "（" + company + "）";
        }
        // Either flag other than "1" marks the node disabled, so a null or "0" flag counts too.
        if (!HRStringUtils.equals("1", enable) || !HRStringUtils.equals("1", structEnable)) {
            result = result + ResManager.loadKDString("（已禁用）", "PermOTLazyTreeCommonHelper_0", "hrmp-hrcs-business");
        }
        return result;
    }

    /**
     * 根节点：这些架构中无上级的组织，节点 id 即其组织 id；没有时返回 null。
     */
    public static PermTreeNode buildRootNode(List<Long> structProjects, boolean isOpened, boolean isCustomProjectStruct, Object data) {
        List<QFilter> filters = getBaseQFilterList();
        filters.add(new QFilter("structproject", QCP.in, structProjects));
        // A parent id of 0 marks an org with no superior in the struct.
        filters.add(new QFilter("parentorgteam", QCP.equals, 0L));
        // Sorting by structlongnumber makes roots[0] the root with the smallest long number; only
        // that one becomes the node, even when several struct projects each have a root.
        DynamicObject[] roots = (isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER).queryOriginalArray(
                "orgteam.id id,orgteam.name name", HRPermCommonUtil.listToQFilters(filters), "structlongnumber");
        if (roots.length == 0) {
            return null;
        }
        // The root has an empty parent id.
        PermTreeNode rootNode = new PermTreeNode("", roots[0].getString("id"), roots[0].getString("name"), true);
        rootNode.setIcon("kdfont kdfont-shitizuzhi");
        rootNode.setIsOpened(isOpened);
        rootNode.setData(data);
        return rootNode;
    }

    /**
     * 各行 structlongnumber 按分隔符（正则）拆分后最长的公共前缀。
     */
    public static String getLongestCommonStructLongNumber(String splitString, DynamicObject[] items) {
        List<String> common = null;
        for (DynamicObject item : items) {
            // split takes a regex, so splitString must be escaped as a pattern; the join at the
            // end turns it back into the literal separator.
            List<String> segments = Arrays.asList(item.getString("structlongnumber").split(splitString));
            int size = 0;
            // Counts matching leading segments; e.g. with "!" the long numbers a!b!c and a!b!d
            // share [a, b].
            while (common != null && size < Math.min(common.size(), segments.size())
                    && common.get(size).equals(segments.get(size))) {
                size++;
            }
            // The first row seeds the prefix and later rows only shorten it; with no rows the
            // result is "", with one row its whole long number.
            common = common == null ? segments : common.subList(0, size);
        }
        return common == null ? "" : String.join(StringEscapeUtils.unescapeJava(splitString), common);
    }
}
