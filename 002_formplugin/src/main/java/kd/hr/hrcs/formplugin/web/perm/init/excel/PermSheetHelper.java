/*
 * Builds the Excel writers for permission-init downloads: a user-role template filled from the
 * current user's viewable roles, a matching demo, a role template that can carry a RoleExcel, and
 * a role demo seeded with preset function names. The user template path reads HR roles, joins them
 * to platform roles, passes the rows to PermHelper.getRole, then adds four sheets to one
 * TemplateExcelWriter, all fed the same role list. Progress goes to the caller's consumer as a
 * message with 100 and a rising value (5, 20, 90).
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

import org.apache.commons.lang3.tuple.Triple;

public class PermSheetHelper {

    private static final Log LOGGER = LogFactory.getLog(PermSheetHelper.class);
    private static final int COL_WIDTH_NUM = 192;

    /* 获取模板下载写 */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // Reports the first progress step (5) before any role query runs.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        // The role list is built with queryDimValue true, which reaches PermHelper.getRole; the
        // writer call below gets false as a separate flag.
        List<MemberRoleSheet> memberRoleSheetList = getUserRole(feedbackProgress, true);
        LOGGER.info("Complete getUserRole.");

        return getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, false);
    }

    /**
     * Overload for callers that already hold the role list; all four sheet methods read the same
     * memberRoleSheetList, while queryDimValue goes only to the user-role sheet.
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue) {
        // Progress jumps to 90 here, since the role list is already built when writing starts.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));

        // 1. 初始化模板
        TemplateExcelWriter writer = new TemplateExcelWriter();

        // 步骤一、用户-角色
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress, queryDimValue);

        // 步骤二、用户自定义角色数据规则
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]),
            memberRoleSheetList,
            feedbackProgress);

        // 步骤三、 用户自定义角色基础资料数据范围
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]),
            memberRoleSheetList,
            feedbackProgress);

        // 步骤四、用户自定义角色字段权限
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]),
            memberRoleSheetList,
            feedbackProgress);

        return writer;
    }

    /* 获取模板示例写 */
    public static DemoExcelWriter getDemoExcelWriter() {
        // 1. 初始化模板
        DemoExcelWriter writer = new DemoExcelWriter();

        // 步骤一、用户-角色
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]));

        // 步骤二、用户自定义角色数据规则
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]));

        // 步骤三、 用户自定义角色基础资料数据范围
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]));

        // 步骤四、用户自定义角色字段权限
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]));

        return writer;
    }

    /* 获取角色模板下载写 */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // Delegates with no RoleExcel, so each of the five sheet methods receives null.
        return getRoleTemplateExcelWriter(feedbackProgress, null);
    }

    /**
     * The same roleExcel, possibly null, is handed to every sheet method, so all five sheets draw
     * on one source.
     */
    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, RoleExcel roleExcel) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));

        // 1. 初始化模板
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();

        // 角色基本信息
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin", new Object[0]),
                roleExcel);

        // 角色功能权限
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]),
                roleExcel);

        // 角色维度
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]),
                roleExcel);

        // 角色数据范围
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]),
                roleExcel);

        // 角色字段权限
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]),
                roleExcel);

        return writer;
    }

    public static RoleTemplateDemoExcelWriter getRoleDemoExcelWriter() {
        // Reads the function entity to give the demo writer a number-to-name lookup.
        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");

        // Only rows with issyspreset = 1 are kept; Collectors.toMap throws IllegalStateException
        // if two rows share a number and NullPointerException if a name is null.
        Map<String, String> allFunMap = Arrays.stream(hrFunHelper.query("number,name", new QFilter[] {
                new QFilter("issyspreset", "=", "1")
        })).collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("name")));

        // The function map is fixed at construction and used by the sheet methods that follow.
        RoleTemplateDemoExcelWriter writer = new RoleTemplateDemoExcelWriter(allFunMap);

        // 角色基本信息
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin", new Object[0]));

        // 角色功能权限
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]));

        // 角色维度
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]));

        // 角色数据范围
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]));

        // 角色字段权限
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]));

        return writer;
    }

    /* 获取当前用户角色 */
    private static List<MemberRoleSheet> getUserRole(Consumer<Triple<String, Long, Long>> feedbackProgress, boolean queryDimValue) {
        // The role set depends on who is logged in: this id drives the viewable-role query below.
        long currUserId = RequestContext.get().getCurrUserId();

        // 1. 获取HR系统可见角色
        QFilter filter = new QFilter("id", "in", HRRolePermHelper.queryViewableRoles(currUserId));

        // 2. 构造Sheet
        List<MemberRoleSheet> memberRoleSheetList = new ArrayList<>(10);

        // 3. 一是获取HR系统角色性质用于判断是否自定义角色
        HRBaseServiceHelper hrHelper = new HRBaseServiceHelper("hrcs_role");
        // Only id and property come from hrcs_role, limited to the viewable ids; the first
        // argument is just the query's label.
        DataSet hrRole = hrHelper.queryDataSet(PermSheetHelper.class.getName() + ".getTemplateExcelWriter.hrcs_role", "id,property", new QFilter[] {filter});

        // 4. 二是获取系统平台角色编码、名称及启用状态
        HRBaseServiceHelper sysHelper = new HRBaseServiceHelper("perm_role");

        // perm_role is read with no filter; the join below narrows it to the HR role ids.
        DataSet sysRole = sysHelper.queryDataSet(PermSheetHelper.class.getName() + ".getTemplateExcelWriter.perm_role", "id,name,number,enable");

        // 5. 合并
        DataSet result = hrRole.leftJoin(sysRole)
            .on("id", "id")
            .select(new String[] {"id", "number", "name", "property", "enable"})
            .finish()
            .where("enable = '1'")
            .orderBy(new String[] {"number"});

        // 6. 转成MemberRoleSheet并填充角色性质
        try {
            // The left join keeps every viewable HR role, but a role with no platform match has a
            // null enable and is dropped by enable = '1' along with disabled roles; rows come
            // sorted by number.
            while (result.hasNext()) {
                Row row = result.next();

                MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
                // Ids are read as strings, so later code compares role ids as text.
                memberRoleSheet.setRoleId(row.getString("id"));
                memberRoleSheet.setRoleNumber(row.getString("number"));
                memberRoleSheet.setRoleName(row.getString("name"));
                // property comes from hrcs_role and is what marks a role as custom for the
                // custom-role sheets.
                memberRoleSheet.setRoleProperty(row.getString("property"));
                memberRoleSheetList.add(memberRoleSheet);
            }
        } finally {
            // Closing in finally releases all three DataSets even when reading a row fails; result
            // is closed first because it is built from the other two.
            result.close();
            sysRole.close();
            hrRole.close();
        }

        // Progress moves to 20 once the raw role rows are read.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 20L));

        // The caller gets PermHelper.getRole's returned list, not the local one, so any enrichment
        // or filtering done there reaches every sheet.
        return PermHelper.getRole(feedbackProgress, memberRoleSheetList, queryDimValue);
    }
}
