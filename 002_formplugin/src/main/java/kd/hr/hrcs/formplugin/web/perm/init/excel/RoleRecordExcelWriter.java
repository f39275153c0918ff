/*
 * Exports a stored permission-initialization record (entity hrcs_perminitrecord) as a downloadable
 * Excel workbook of role data. downloadRecordExcel loads the record, builds a role-number-to-name
 * map, and turns the record's entry collections into a RoleExcel model through buildRoleExcel and
 * the static extractors below it. A RoleTemplateExcelWriter then lays out the role, function
 * permission, dimension, data range and field permission sheets in that order. An instance of this
 * class fills the data range sheet separately through writeDataRangeError. That method reads the
 * sheet's header row to find value columns and, when error messages are shown, shifts columns and
 * inserts error rows. Finally the workbook is flushed under a name built from the type and record
 * number and handed to the form view for download.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitFinishValidateService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class RoleRecordExcelWriter extends RoleTemplateExcelWriter {

    private static final Log LOGGER = LogFactory.getLog(RoleRecordExcelWriter.class);

    /**
     * Key under which the error-message column is stored in the column index map;
     * addRoleSheetHeader always maps it to column 0 when error messages are shown.
     */
    private static final String ERROR_MSG = "errormsg";

    /**
     * Supplies the data range models and the business-function name lookup that
     * writeDataRangeError turns into sheet rows.
     */
    final PermRoleInitFinishValidateService service = new PermRoleInitFinishValidateService();

    /**
     * 是否展示错误信息,默认不展示
     */
    private boolean showErrorMsg = false;

    private boolean showAllRow = true;

    /**
     * Width of the leading error column: the constructor sets it to 1 when error messages are
     * shown and leaves it at 0 otherwise.
     */
    private int errorColNum = 0;

    public RoleRecordExcelWriter(boolean showErrorMsg, boolean showAllRow) {
        this.showErrorMsg = showErrorMsg;
        this.showAllRow = showAllRow;
        if (showErrorMsg) {
            this.errorColNum = 1;
        }
    }

    /**
     * Throws KDBizException when no record has the given id. The sheets must be added in the order
     * below, because writeDataRangeError later fetches the data range sheet by position 3 of the
     * workbook. The column count that addDataRangeSheet returns is passed on so that the merged
     * dimension header can span it.
     */
    public static void downloadRecordExcel(Long recordId, String recordNumber, boolean showErrorMsg, String type, IFormView view) {
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyna = permInitRecordHelper.loadDynamicObject(new QFilter("id", "=", recordId));
        if (recordDyna == null) {
            throw new KDBizException("PermInitRecord not exist. recordId=" + recordId);
        }

        // Built once and shared by the model builders and the data range writer, so every sheet
        // shows the same name for a given role number.
        Map<String, String> roleNameMap = getRoleNameMap(recordDyna);

        // The model carries roles, function items, dimensions and field permissions; the data
        // range rows come from writeDataRangeError instead.
        RoleExcel roleExcel = buildRoleExcel(recordDyna, roleNameMap, showErrorMsg);

        roleExcel.setSource("1");

        // This writer owns the workbook that every sheet is written into, including the rows that
        // the record writer adds later.
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter(showErrorMsg);

        // 角色基本信息
        String sheetName = ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin",
            new Object[0]);
        writer.addRoleSheet(sheetName, roleExcel);

        // 角色功能权限
        String sheetName1 = ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin",
            new Object[0]);
        writer.addFunctionItemSheet(sheetName1, roleExcel);

        // 角色维度
        String sheetName2 = ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin",
            new Object[0]);
        writer.addDimSheet(sheetName2, roleExcel);

        // 角色数据范围
        String sheetName3 = ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin",
            new Object[0]);
        // Keeps the returned last column index; writeDataRangeError uses it to decide whether to
        // merge the dimension header over columns 5 to lastCol.
        int lastCol = writer.addDataRangeSheet(sheetName3, roleExcel);

        // 角色字段权限
        String sheetName4 = ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin",
            new Object[0]);
        writer.addFieldPermSheet(sheetName4, roleExcel);

        // This instance writes only into the sheet taken from writer's workbook; its own
        // showErrorMsg decides whether columns shift and error rows are added.
        RoleRecordExcelWriter roleRecordExcelWriter = new RoleRecordExcelWriter(showErrorMsg, true);

        // 数据范围 错误数据单独处理
        roleRecordExcelWriter.writeDataRangeError(recordDyna, roleNameMap, writer, lastCol, showErrorMsg);

        // The download name is type, an underscore, then the record number, for example type
        // "role" and number "R001" give "role_R001".
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append('_').append(recordNumber);
        // Passes 60 * 60 * 2 = 7200 as the second argument of flush along with the file name.
        String excelUrl = writer.flush(sb.toString(), 60 * 60 * 2);
        view.download(excelUrl);
    }

    /**
     * Runs the four static extractors on the same record and name map and copies their results
     * into a new RoleExcel; the role set is turned into a list so its insertion order is kept.
     */
    public static RoleExcel buildRoleExcel(DynamicObject recordDyna, Map<String, String> roleNameMap, boolean showErrorMsg) {
        Set<RoleExcel.RoleSheet> roleSheets = RoleRecordExcelWriter.getRoleSheets(recordDyna);

        Set<RoleExcel.FunctionItemSheet> functionItemSet = RoleRecordExcelWriter.getRolePerm(recordDyna, showErrorMsg, roleNameMap);

        RoleExcel.DimSheet dim = RoleRecordExcelWriter.getRoleDim(recordDyna, showErrorMsg, roleNameMap);

        Set<RoleExcel.FieldPermSheet> fieldPermSet = RoleRecordExcelWriter.getRoleFieldPerm(recordDyna, roleNameMap);

        RoleExcel roleExcel = new RoleExcel();

        roleExcel.setRoleSet(new ArrayList<>(roleSheets));
        roleExcel.setFunctionItemSet(functionItemSet);
        roleExcel.setDim(dim);

        roleExcel.setFieldPermSet(fieldPermSet);
        return roleExcel;
    }

    /**
     * Produces one RoleSheet for each rolebaseentry row, keeping entry order through a
     * LinkedHashSet. The view and edit scopes skip elements whose base data is empty and format
     * the rest with a localized pattern. Under the default pattern, items N1/n1 and N2/n2 give
     * "N1【n1】；;N2【n2】；". The results are joined with ";" and a trailing newline is added. The
     * row's stored error message is copied as it is.
     */
    private static Set<RoleExcel.RoleSheet> getRoleSheets(DynamicObject recordDyna) {
        DynamicObjectCollection roleEntryColl = recordDyna.getDynamicObjectCollection("rolebaseentry");
        Set<RoleExcel.RoleSheet> roleSheets = roleEntryColl.stream().map(it -> {
            RoleExcel.RoleSheet roleSheet = new RoleExcel.RoleSheet();
            roleSheet.setRoleNumber(it.getString("rbase_number"));
            roleSheet.setRoleName(it.getLocaleString("rbase_name"));
            roleSheet.setRoleRemark(it.getLocaleString("rbase_remark"));
            roleSheet.setRoleGroupNumber(it.getString("rbase_group.number"));
            roleSheet.setRoleGroupName(it.getString("rbase_group.name"));
            roleSheet.setRoleProperty(it.getString("rbase_property"));
            roleSheet.setRoleCBisIntersection(it.getString("rbase_isintersection"));
            roleSheet.setUseScope(it.getString("rbase_usescope"));
            roleSheet.setCreateAdminGrpNumber(it.getString("rbase_createadmingrp.number"));
            roleSheet.setCreateAdminGrpName(it.getString("rbase_createadmingrp.name"));
            DynamicObjectCollection openScopeView = it.getDynamicObjectCollection("rbase_openscopeview");
            final String openScopeViewInfo = openScopeView.stream()
                .filter(item -> !ObjectUtils.isEmpty(item.getDynamicObject("fbasedataid"))).map(item -> String.format(
                    ResManager.loadKDString("%1$s【%2$s】；", "RoleRecordExcelWriter_0", "hrmp-hrcs-formplugin",
                        new Object[0]), item.getString("fbasedataid.number"), item.getString("fbasedataid.name")))
                .collect(Collectors.joining(";"));
            roleSheet.setOpenRangeWithView(StringUtils.join(new String[] {openScopeViewInfo, "\n"}));
            DynamicObjectCollection openScopeEdit = it.getDynamicObjectCollection("rbase_openscopeedit");
            final String openScopeEditInfo = openScopeEdit.stream()
                .filter(item -> !ObjectUtils.isEmpty(item.getDynamicObject("fbasedataid"))).map(item -> String.format(
                    ResManager.loadKDString("%1$s【%2$s】；", "RoleRecordExcelWriter_0", "hrmp-hrcs-formplugin",
                        new Object[0]), item.getString("fbasedataid.number"), item.getString("fbasedataid.name")))
                .collect(Collectors.joining(";"));
            roleSheet.setOpenRangeWithEdit(StringUtils.join(new String[] {openScopeEditInfo, "\n"}));

            roleSheet.setErrorMsg(it.getString("rbase_errormsg"));
            return roleSheet;
        }).collect(
            Collectors.toCollection(LinkedHashSet::new));
        return roleSheets;
    }

    /**
     * Builds one function-permission item for each cloud, app, entity and permission item. Each
     * item gets its business-function name, the dimension names of its entity, and every role that
     * holds it. When error messages are shown, each item also gets its row-level error, and one
     * extra item carries the column-level errors per role.
     */
    private static Set<RoleExcel.FunctionItemSheet> getRolePerm(DynamicObject initRecord, boolean showErrorMsg,
                                                               Map<String, String> roleNameMap) {

        // 0.所有的角色功能权限
        DynamicObjectCollection funcEntryColl = initRecord.getDynamicObjectCollection("rolefuncentry");

        // 0.5 获取角色可用的业务功能(应用-实体)
        Map<String, String> roleBuCaMap = new HashMap<>(16);
        // Groups entity numbers by app id, concatenating lists when an app appears in several
        // rows, so the business-function lookup gets every entity of every app in one call.
        Map<String, List<String>> entityMap =
            funcEntryColl.stream().collect(Collectors.toMap(it -> it.getString("rfunc_app.id"),
                it -> Lists.newArrayList(it.getString("rfunc_entitytype.number")),
                (oldValue, newValue) -> Lists.newArrayList(Iterables.concat(oldValue, newValue))));
        final Map<String, Map<String, DynamicObject>> appEntityFunc =
            HRBuCaServiceHelper.getBuCaFuncFromSpec(entityMap);
        // Flattens the result into keys of the form "appId#entityNumber" mapped to the function's
        // name; the lookup at the item level builds the same key and falls back to "".
        appEntityFunc.entrySet().forEach(entry -> entry.getValue().entrySet()
            .forEach(item -> roleBuCaMap.put(entry.getKey() + "#" + item.getKey(), item.getValue().getString("name"))));

        // 1. 查询各实体的维度
        Set<String> entities = funcEntryColl.stream().map(it -> it.getString("rfunc_entitytype.number"))
            .collect(Collectors.toSet());
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Maps each entity type id to the names of its controlled dimensions; if the query returns
        // an entity more than once, the lists are concatenated.
        Map<String, List<String>> dimMap = Arrays
            .stream(dimServiceHelper.query("entitytype.id,entryentity.dimension",
                new QFilter[] {new QFilter("entitytype.id", "in", entities)}))
            .collect(Collectors.toMap(it -> it.getString("entitytype.id"),
                it -> it.getDynamicObjectCollection("entryentity").stream()
                    .map(entry -> entry.getString("dimension.name")).collect(Collectors.toList()),
                (oldValue, newValue) -> Lists.newArrayList(Iterables.concat(oldValue, newValue))));

        // 2.角色功能权限角色列校验错误
        Map<String, String> roleErrMap =
            initRecord.getDynamicObjectCollection("rolefunccolerrorentry").stream().collect(Collectors
                .toMap(it -> it.getString("rfunccol_rolenumber"), it -> it.getString("rfunccol_errormsg"), (newVal, oldVal) -> newVal));

        // 3. 角色功能权限值校验错误
        Map<String, String> permErrMap =
            initRecord.getDynamicObjectCollection("rolefuncrowerrorentry").stream().collect(Collectors.toMap(
                it -> it.getString("rfuncrow_app.number") + "#" + it.getString("rfuncrow_entitytype.id") + "#" + it.getString("rfuncrow_permitem.id"),
                it -> it.getString("rfuncrow_errormsg"), (newVal, oldVal) -> newVal));

        // 4.按云-应用-实体-权限项合并功能、角色拼接
        Map<String, RoleExcel.FunctionItemSheet> result = new HashMap<>(16);
        // Rows that share the same key merge into one item. The first row's item is stored, and
        // later rows add only their role pairs. For example, rows for R1 and R2 on the same item
        // give one item whose role set holds both pairs.
        for (DynamicObject dynamicObject : funcEntryColl) {
            // 获取该业务实体下的所有维度
            List<String> dims = dimMap.getOrDefault(dynamicObject.getString("rfunc_entitytype.number"),
                Collections.emptyList());

            RoleExcel.FunctionItemSheet functionItem = new RoleExcel.FunctionItemSheet();
            functionItem.setId(dynamicObject.getString("rfunc_permitem.id"));
            functionItem.setName(dynamicObject.getString("rfunc_permitem.name"));
            functionItem.setAppNumber(dynamicObject.getString("rfunc_app.number"));
            functionItem.setAppName(dynamicObject.getString("rfunc_app.name"));
            functionItem.setCloudNumber(dynamicObject.getString("rfunc_app.bizcloud.number"));
            functionItem.setCloudName(dynamicObject.getString("rfunc_app.bizcloud.name"));
            functionItem.setEntityNumber(dynamicObject.getString("rfunc_entitytype.number"));
            functionItem.setEntityName(dynamicObject.getString("rfunc_entitytype.name"));
            functionItem.setBuCaFuncName(roleBuCaMap.getOrDefault(
                dynamicObject.getString("rfunc_app.id") + "#" + dynamicObject.getString("rfunc_entitytype.number"),
                ""));
            functionItem.setDimName(String.join(";", dims));
            String roleNumber = dynamicObject.getString("rfunc_rolenumber");
            // The role name comes from the shared map and is null when the role number has no
            // rolebaseentry row.
            functionItem.setRoleSet(Sets.newHashSet(Pair.of(roleNumber, roleNameMap.get(roleNumber))));

            String funcKey =
                functionItem.getAppNumber() + "#" + functionItem.getEntityNumber() + "#" + functionItem.getId();
            // Looks up the row error with the app, entity and item key built just above, and only
            // when error messages are to be shown.
            if (showErrorMsg && permErrMap.containsKey(funcKey)) {
                functionItem.setPermErrMsg(permErrMap.get(funcKey));
            }

            // The merge key puts the cloud number in front of the function key, so the same item
            // under two clouds stays as two items.
            String key = functionItem.getCloudNumber() + "#" + funcKey;
            RoleExcel.FunctionItemSheet tempFunctionItem = result.get(key);
            if (null != tempFunctionItem) {
                tempFunctionItem.getRoleSet().addAll(functionItem.getRoleSet());
            } else {
                result.put(key, functionItem);
            }
        }

        // 不展示直接返回;
        if (showErrorMsg) {
            // 展示错误信息,放到最后追加行数据
            RoleExcel.FunctionItemSheet tempFunctionItem = new RoleExcel.FunctionItemSheet();
            tempFunctionItem.setRoleErrMsg(roleErrMap);
            result.put("", tempFunctionItem);
        }

        return new LinkedHashSet<>(result.values());
    }

    /**
     * Turns every roledimentry row into a pair of (dimension number, dimension name) and (role
     * number, role name, business-function name). The list is sorted by role number concatenated
     * with function name, so "R1" with "Pay" sorts as "R1Pay". Non-empty row errors are keyed
     * "roleNumber#functionName", and the first duplicate is kept. The appended row errors are
     * collected only when error messages are shown, but the error map is always set.
     */
    private static RoleExcel.DimSheet getRoleDim(DynamicObject initRecord, boolean showErrorMsg, Map<String, String> roleNameMap) {
        // 0.所有的角色维度
        DynamicObjectCollection dimEntryColl = initRecord.getDynamicObjectCollection("roledimentry");

        // 1.按角色编码及业务功能名称排序
        List<Pair<Pair<String, String>, Triple<String, String, String>>> roleDimList = dimEntryColl.stream()
            .map(it -> Pair.of(Pair.of(it.getString("rdim_dimension.number"), it.getString("rdim_dimension.name")),
                Triple.of(it.getString("rdim_rolenumber"), roleNameMap.get(it.getString("rdim_rolenumber")),
                    it.getString("rdim_bucafunc.fname")))).sorted(Comparator.comparing(
                it -> it.getValue().getLeft() + it.getValue().getRight())).collect(Collectors.toList());
        RoleExcel.DimSheet dimSheet = new RoleExcel.DimSheet();
        dimSheet.setList(roleDimList);

        Map<String, String> roleDimErrMsgMap =
            dimEntryColl.stream().filter(it -> HRStringUtils.isNotEmpty(it.getString("rdim_errormsg"))).collect(
                Collectors.toMap(it -> it.getString("rdim_rolenumber") + "#" + it.getString("rdim_bucafunc.fname"),
                    it -> it.getString("rdim_errormsg"), (newVal, oldVal) -> newVal));

        if (showErrorMsg) {
            List<Triple<String, String, String>> appendErrMsgMap =
                initRecord.getDynamicObjectCollection("roledimrowerrorentry").stream()
                    .map(it -> Triple.of(it.getString("rdimrow_rolenumber"), it.getString("rdimrow_bucafunc.fname"),
                        it.getString("rdimrow_errormsg"))).collect(Collectors.toList());
            dimSheet.setAppendErrMsgs(appendErrMsgMap);
        }
        dimSheet.setRoleDimErrMsgMap(roleDimErrMsgMap);

        return dimSheet;
    }

    /**
     * Groups data range rows by role number, with one DataRangeSheet per role. For each row, it
     * keeps only those role dimension groups whose business function id equals the row's function
     * id. Each kept group adds the row's organization range to the function's business orgs and
     * adds the group's dimensions with their values. The result is a HashSet, so role order is not
     * kept.
     */
    private static Set<RoleExcel.DataRangeSheet> getRoleDataRange(DynamicObject initRecord, Map<String, String> roleNameMap) {
        DynamicObjectCollection dataRangeEntryColl = initRecord.getDynamicObjectCollection("roledataentry");

        Map<Long, Map<String, Pair<String, String>>> dimValueInfoMap = queryRoleDimInfos(dataRangeEntryColl);

        Map<String, RoleExcel.DataRangeSheet> roleDataRangeMap = new HashMap<>(16);

        // 角色维度分组
        Set<String> roleNumbers = dataRangeEntryColl.stream().map(it -> it.getString("rdata_rolenumber"))
            .collect(Collectors.toSet());
        // Fetches the dimension groups of every role in one call instead of one query per role.
        Map<String, List<DynamicObject>> roleDimGrpMap = PermInitServiceHelper.batchQueryRoleDimGrp(roleNumbers);


        // 组装excel数据对象
        for (DynamicObject dataRangeRow : dataRangeEntryColl) {
            String roleNumber = dataRangeRow.getString("rdata_rolenumber");
            RoleExcel.DataRangeSheet dataRangeSheet = roleDataRangeMap.get(roleNumber);
            if (null == dataRangeSheet) {
                dataRangeSheet = new RoleExcel.DataRangeSheet();
                dataRangeSheet.setRoleNumber(roleNumber);
                dataRangeSheet.setRoleName(roleNameMap.get(roleNumber));
                roleDataRangeMap.put(roleNumber, dataRangeSheet);
            }

            // 当前角色的维度,这些维度可能不属于当前业务功能
            List<DynamicObject> roleDimGrpList =
                roleDimGrpMap.getOrDefault(roleNumber, Lists.newArrayListWithExpectedSize(0));

            // 获取当前行的业务功能的维度规则
            // 维度下有多个单值或者多个维度，每个多个维度下有多个值
            Map<Long, MemberRoleSheet.FunctionType> buFuncMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject roleDimGrp : roleDimGrpList) {
                DynamicObject buCaFunc = roleDimGrp.getDynamicObject("bucafunc");

                long buCaId = buCaFunc.getLong("id");
                // 只要在当前的业务功能下的角色维度组
                long rangeRowBuId = dataRangeRow.getLong("rdata_bucafunc.id");
                if (buCaId != rangeRowBuId) {
                    continue;
                }

                // 功能对应的业务范围
                MemberRoleSheet.FunctionType functionType = buFuncMap.get(buCaId);
                if (null == functionType) {
                    functionType = new MemberRoleSheet.FunctionType(buCaId, buCaFunc.getString("fname"));
                    buFuncMap.put(buCaId, functionType);
                }

                // 业务范围
                Set<Pair<String, String>> buOrgs = functionType.getBuOrgs();
                dataRangeRow.getDynamicObjectCollection("rdata_orgrange")
                    .forEach(org -> buOrgs.add(Pair.of(org.getString("fbasedataid.number"), org.getString("fbasedataid.name"))));

                DynamicObjectCollection dimValColl = roleDimGrp.getDynamicObjectCollection("entry");
                Map<Long, MemberRoleSheet.Dim> dimValMap = Maps.newHashMapWithExpectedSize(dimValColl.size());
                Map<String, Set<Pair<String, String>>> structProjectMap = Maps.newHashMapWithExpectedSize(dimValColl.size());
                // The first value row of a dimension creates its Dim and fixes its all-values
                // flag; later rows for the same dimension reuse that Dim.
                for (DynamicObject dimValRow : dimValColl) {
                    DynamicObject dimension = dimValRow.getDynamicObject("dimension");
                    long dimId = dimension.getLong("id");

                    MemberRoleSheet.Dim dim = dimValMap.get(dimId);
                    if (null == dim) {
                        dim = new MemberRoleSheet.Dim(roleDimGrp.getLong("id"), dimId, dimension.getString("name"),
                            dimension.getString("number"), dimension.getInt("enable"), dimension.getString("datasource"),
                            dimValRow.getBoolean("isall"));
                        dimValMap.put(dimId, dim);
                    }

                    // 所有值时不再收集具体值
                    boolean isAll = dim.isAll();
                    // A dimension marked as all values keeps no explicit values, so its remaining
                    // value rows are skipped.
                    if (isAll) {
                        continue;
                    }

                    // 若维度有结构项目,按结构项目归集值
                    DynamicObject structProject = dimValRow.getDynamicObject("structproject");

                    // 值及其名称
                    String dimVal = dimValRow.getString("dimval");
                    // The value must have been resolved by queryRoleDimInfos for this dimension
                    // id; a dimension id or value missing from that map makes this lookup throw
                    // NullPointerException.
                    Pair<String, String> dimValInfoTemp = dimValueInfoMap.get(dimId).get(dimVal);
                    Pair<String, String> dimValInfo = Pair.of(dimValInfoTemp.getLeft(), dimValInfoTemp.getRight());
                    if (null != structProject) {
                        String spNumber = structProject.getString("number");
                        String spName = structProject.getString("name");
                        // Values under a structure project are grouped by "dimId|number|name", for
                        // example "12|SP01|Admin". Splitting that key on "|" below gives 12, SP01
                        // and Admin, so a number or name that itself contains "|" would shift the
                        // parts.
                        String spPKId = dimId + "|" + spNumber + "|" + spName;
                        Set<Pair<String, String>> spValInfo =
                            structProjectMap.computeIfAbsent(spPKId, key -> Sets.newHashSetWithExpectedSize(16));
                        spValInfo.add(dimValInfo);
                    } else {
                        dim.getDimValues().add(dimValInfo);
                    }
                }

                List<MemberRoleSheet.Dim> dims = functionType.getDims();

                // Attaches each structure-project group to its dimension as a triple of project
                // number, project name and the set of values.
                for (Map.Entry<String, Set<Pair<String, String>>> entry : structProjectMap.entrySet()) {
                    String[] split = entry.getKey().split("\\|");
                    MemberRoleSheet.Dim dim = dimValMap.get(Long.valueOf(split[0]));
                    dim.getStructProject().add(Triple.of(split[1], split[2], entry.getValue()));
                }

                // Adds the group's dimensions to the function type after their values and
                // structure projects are filled in.
                dims.addAll(dimValMap.values());

            }
            // Appends this row's function types to the role's sheet; several rows of one role add
            // up here.
            dataRangeSheet.getFuns().addAll(buFuncMap.values());
        }

        // 返回所有角色的业务功能的业务范围及角色维度值
        return new HashSet<>(roleDataRangeMap.values());
    }

    /**
     * 查询角色维度的值名称
     */
    private static Map<Long, Map<String, Pair<String, String>>> queryRoleDimInfos(DynamicObjectCollection dataRangeEntryColl) {
        // 角色的所有维度值
        Map<Long, List<String>> allDimValList = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dataRangeRow : dataRangeEntryColl) {
            DynamicObjectCollection dataValColl = dataRangeRow.getDynamicObjectCollection("roledatavalentry");
            for (DynamicObject dimValRow : dataValColl) {
                List<String> dimValList =
                    allDimValList.computeIfAbsent(dimValRow.getLong("rdata_dimension.id"), key -> Lists.newArrayListWithExpectedSize(10));
                dimValList.add(dimValRow.getString("rdata_dimval"));
            }
        }

        // 批量查询对应维度的值名称
        return PermInitServiceHelper.structDimInfo(allDimValList);
    }

    /**
     * Builds one field-permission row per rolefieldentry row, in entry order. The read and write
     * flags are passed negated, so a row with canread true gives false. The field's display name
     * comes from a per-entity map of property key to name. A key that is not in that map gives
     * null.
     */
    private static Set<RoleExcel.FieldPermSheet> getRoleFieldPerm(DynamicObject initRecord, Map<String, String> roleNameMap) {
        DynamicObjectCollection fieldPermColl = initRecord.getDynamicObjectCollection("rolefieldentry");

        Map<String, Map<String, String>> entityFieldMap = Maps.newHashMapWithExpectedSize(16);
        Set<RoleExcel.FieldPermSheet> fieldPermSheets =
            Sets.newLinkedHashSetWithExpectedSize(fieldPermColl.size());

        for (DynamicObject fieldPerm : fieldPermColl) {
            DynamicObject entityType = fieldPerm.getDynamicObject("rfield_entitytype");
            String entityNum = entityType.getString("id");

            // Caches the field map per entity id; because the check is MapUtils.isEmpty, an entity
            // whose map comes back empty is fetched again on every row.
            Map<String, String> fieldMap = entityFieldMap.get(entityNum);
            if (MapUtils.isEmpty(fieldMap)) {
                fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
                entityFieldMap.put(entityNum, fieldMap);
            }

            String roleNumber = fieldPerm.getString("rfield_rolenumber");
            String propKey = fieldPerm.getString("rfield_propkey");

            fieldPermSheets.add(new RoleExcel.FieldPermSheet(roleNumber, roleNameMap.get(roleNumber),
                fieldPerm.getString("rfield_app.number"), fieldPerm.getString("rfield_app.name"),
                fieldPerm.getString("rfield_entitytype.id"), fieldPerm.getString("rfield_entitytype.name"), propKey,
                fieldMap.get(propKey), !fieldPerm.getBoolean("rfield_canread"), !fieldPerm.getBoolean("rfield_canwrite"),
                fieldPerm.getString("rfield_errormsg")));
        }
        return fieldPermSheets;
    }

    /**
     * Maps role number to role name in rolebaseentry order; a duplicate role number keeps the name
     * of its last row.
     */
    private static Map<String, String> getRoleNameMap(DynamicObject initRecord) {
        DynamicObjectCollection roleBaseCol = initRecord.getDynamicObjectCollection("rolebaseentry");

        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            roleNameMap.put(rbaseNumber, rbaseName);
        }
        return roleNameMap;
    }


    /**
     * Creates the sheet directly on the underlying XSSF workbook at zoom 80, writes the header to
     * learn each column's index, then writes the body with those indexes.
     */
    private void addRoleSheet(String sheetName, DynamicObject recordDyna) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);

        Map<String, Integer> colIndexMap = addRoleSheetHeader(sheet);

        addRoleBody(sheet, recordDyna, colIndexMap);
    }

    /**
     * Row 0 holds the import notes. When errors are shown, rows 2 to 4 of column 0 are merged into
     * the error header and the data columns start at column 1. addRoleHeaderCol returns a map from
     * column key to index. The roleNumber key is then set to the first data column, overriding any
     * value that map held.
     */
    public Map<String, Integer> addRoleSheetHeader(XSSFSheet sheet) {
        LOGGER.info("Begin  addRoleHeader.");

        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
            ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求；4、一次最多导入300个角色；5、当调整了《角色基本信息》后，请检查《角色功能权限》页签中角色列勾选的权限项是否正确",
                "RoleTemplateExcelWriter_0", "hrmp-hrcs-formplugin", new Object[0]));

        int startRow = 1;
        int startCol = 0;
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();

        if (showErrorMsg) {
            addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, mustCellStyle,
                ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin", new Object[0]));
            startCol = 1;
        }

        Map<String, Integer> colIndexMap = addRoleHeaderCol(sheet, startRow, startCol);

        if (showErrorMsg) {
            colIndexMap.put(ERROR_MSG, 0);
        }

        colIndexMap.put("roleNumber", startCol);

        return colIndexMap;
    }


    /**
     * 角色基本信息
     */
    private void addRoleBody(XSSFSheet sheet, DynamicObject recordDyna, Map<String, Integer> colIndexMap) {
        DynamicObjectCollection roleEntryColl = recordDyna.getDynamicObjectCollection("rolebaseentry");

        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        commonCellStyle1.setWrapText(true);

        int rowIndex = 5;
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // Metadata of hrcs_role; its combo fields turn the stored property, intersection and
        // use-scope values into the text written to the cell.
        MainEntityType mainType =
            MetadataServiceHelper.getDataEntityType("hrcs_role");
        for (DynamicObject role : roleEntryColl) {
            // 多语言字段按启用语言逐列写入
            for (EnabledLang enabledLang : enabledLangList) {
                String number = enabledLang.getNumber();
                addCellRegion(sheet, rowIndex, colIndexMap.get("roleName_" + number), commonCellStyle1,
                    ((OrmLocaleValue) role.get("rbase_name")).get(number));
                addCellRegion(sheet, rowIndex, colIndexMap.get("roleRemark_" + number), commonCellStyle1,
                    ((OrmLocaleValue) role.get("rbase_remark")).get(number));
            }

            if (showErrorMsg) {
                addCellRegion(sheet, rowIndex, colIndexMap.get(ERROR_MSG), commonCellStyle1,
                    role.getString("rbase_errormsg"));
            }

            addCellRegion(sheet, rowIndex, colIndexMap.get("roleNumber"), commonCellStyle1, role.getString("rbase_number"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupNumber"), commonCellStyle1, role.getString("rbase_group.number"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("roleGroupName"), commonCellStyle1, role.getString("rbase_group.name"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("roleProperty"), commonCellStyle1,
                ((ComboProp) mainType.getAllFields().get("property")).getItemByName(role.getString("rbase_property")));

            addCellRegion(sheet, rowIndex, colIndexMap.get("roleCBisIntersection"), commonCellStyle1,
                ((ComboProp) mainType.getAllFields().get("isintersection")).getItemByName(
                role.getString("rbase_isintersection")));

            addCellRegion(sheet, rowIndex, colIndexMap.get("useScope"), commonCellStyle1,
                ((ComboProp) mainType.getAllFields().get("usescope")).getItemByName(role.getString("rbase_usescope")));

            addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpNumber"), commonCellStyle1,
                role.getString("rbase_createadmingrp.number"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("createAdminGrpName"), commonCellStyle1,
                role.getString("rbase_createadmingrp.name"));

            DynamicObjectCollection openScopeView = role.getDynamicObjectCollection("rbase_openscopeview");
            // Unlike the RoleSheet model, the cell lists only the names of non-empty scope
            // elements, joined with ";", without numbers.
            final String openScopeViewInfo = openScopeView.stream().filter(it -> !ObjectUtils.isEmpty(it.getDynamicObject("fbasedataid"))).map(it -> it.getString("fbasedataid.name")).collect(Collectors.joining(";"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithView"), commonCellStyle1, openScopeViewInfo);

            DynamicObjectCollection openScopeEdit = role.getDynamicObjectCollection("rbase_openscopeedit");
            final String openScopeEditInfo = openScopeEdit.stream().filter(it -> !ObjectUtils.isEmpty(it.getDynamicObject("fbasedataid"))).map(it -> it.getString("fbasedataid.name")).collect(Collectors.joining(";"));

            addCellRegion(sheet, rowIndex, colIndexMap.get("openRangeWithEdit"), commonCellStyle1, openScopeEditInfo);

            rowIndex++;
        }

    }

    /**
     * Fills the data range sheet from the service's models. Each model becomes one row from row 5.
     * Its structure values go into columns found by matching header text to dimension and
     * structure-project numbers. When errors are shown, it also writes per-row messages in column
     * 0 and inserts each row-level error below the last row of its role, highlighting the error
     * cells.
     */
    private void writeDataRangeError(DynamicObject recordDyna, Map<String, String> roleNameMap, RoleTemplateExcelWriter writer, int lastCol, boolean showErrorMsg) {
        List<DataRangeInitModel> dataRangeModelList = service.getDataRangeModelList(recordDyna);

        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(dataRangeModelList.size());
        Set<Long> structIdSet = Sets.newHashSetWithExpectedSize(dataRangeModelList.size());
        // Value keys are "dimId" or "dimId#structId". For example, "101#205" adds dimension 101
        // and structure project 205, so both can be turned into numbers with two queries.
        for (DataRangeInitModel dataRangeInitModel : dataRangeModelList) {
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("#");
                dimIdSet.add(Long.parseLong(split[0]));
                if (split.length > 1) {
                    structIdSet.add(Long.parseLong(split[1]));
                }
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dims = serviceHelper.queryOriginalArray("id,number", new QFilter[]{new QFilter("id", "in", dimIdSet)});


        HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] struct = serviceHelper2.queryOriginalArray("id,number", new QFilter[]{new QFilter("id", "in", structIdSet)});

        // Id to number maps; they rebuild the header text that each value key must match.
        Map<Long, String> dimNumberMap = Arrays.stream(dims).collect(Collectors.toMap(dimRow -> dimRow.getLong("id"), dimRow -> dimRow.getString("number")));
        Map<Long, String> structNumberMap = Arrays.stream(struct).collect(Collectors.toMap(structRow -> structRow.getLong("id"), structRow -> structRow.getString("number")));

        SXSSFWorkbook workbook = writer.getWorkbook();
        // Position 3 is the fourth sheet, which is the data range sheet in the order
        // downloadRecordExcel adds them.
        XSSFSheet sheet = workbook.getXSSFWorkbook().getSheetAt(3);

        // Header row 1 is scanned from column 4, or from column 5 when column 4 is empty, up to
        // the first missing cell. Each header text, "dimNumber" or "dimNumber#structNumber", is
        // mapped to its column. After the loop, structStart is one past the last header column.
        XSSFRow row = sheet.getRow(1);
        int structStart = 4;
        XSSFCell cell = row.getCell(structStart);

        // 第4列为空时从第5列开始
        if (cell == null) {
            structStart = 5;
            cell = row.getCell(structStart);
        }

        Map<String, Integer> keyColNumMap = Maps.newHashMapWithExpectedSize(100);
        while (cell != null) {
            String stringCellValue = cell.getStringCellValue();
            keyColNumMap.put(stringCellValue, structStart);
            structStart++;
            cell = row.getCell(structStart);
        }

        int rowNum = 5;
        int startColIndex = 0;
        // Every column from 0 to the last header column moves one to the right to free column 0
        // for messages. The stored header columns are not updated, so later lookups add
        // startColIndex.
        if (showErrorMsg) {
            startColIndex++;
            // 移动列,为错误说明腾位置
            sheet.shiftColumns(0, structStart - 1, 1);
            XSSFRow row0 = sheet.getRow(0);
            XSSFCell cellTop = row0.getCell(1);
            // After the shift, the title sits in column 1 of row 0; it is rewritten into column 0
            // with the title style and the shifted cell is removed.
            addCellRegion(sheet, 0, 0, writer.styles.getTitleStyle(), cellTop.getStringCellValue());
            row0.removeCell(cellTop);

            String content = ResManager.loadKDString("角色维度", "RoleTemplateExcelWriter_39", "hrmp-hrcs-formplugin",
                new Object[] {});
            String tip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度",
                "RoleTemplateExcelWriter_40", "hrmp-hrcs-formplugin", new Object[] {});
            // The dimension header is merged over row 2 from column 5 to lastCol only when there
            // is more than one column to cover.
            if (lastCol > 5) {
                CellStyle mustCellStyle = writer.styles.getTitleStyle("header-center");
                addMergedRegionWithWhiteBorder(sheet, 2, 2, 5, lastCol, mustCellStyle, content, tip);
            }

            CellStyle header = writer.styles.getTitleStyle("header");
            content = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin",
                new Object[0]);
            addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, header, content, "");

            // 设置错误列宽
            sheet.setColumnWidth(0, content.getBytes().length * 400);
        }

        // 内容垂直居中格式
        CellStyle commonCellStyle = workbook.getXSSFWorkbook().createCellStyle();
        commonCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        commonCellStyle.setDataFormat(workbook.getXSSFWorkbook().createDataFormat().getFormat("@"));
        commonCellStyle.setAlignment(HorizontalAlignment.GENERAL);

        // 构建错误单元格样式
        CellStyle errorCellStyle = workbook.getXSSFWorkbook().createCellStyle();
        errorCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        errorCellStyle.setDataFormat(workbook.getXSSFWorkbook().createDataFormat().getFormat("@"));
        errorCellStyle.setAlignment(HorizontalAlignment.GENERAL);
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.RED.getIndex());
        errorCellStyle.setFont(font);

        // Maps role number to the row of its last model, because each put overwrites; error rows
        // for that role are later inserted just below it.
        Map<String, Integer> roleNumIndexMap = Maps.newHashMapWithExpectedSize(dataRangeModelList.size());
        for (DataRangeInitModel dataRangeInitModel : dataRangeModelList) {
            roleNumIndexMap.put(dataRangeInitModel.getRoleNumber(), rowNum);
            // The role number, role name, function name and org range take the first four data
            // columns, offset by startColIndex when the error column exists.
            addCellRegion(sheet, rowNum, startColIndex, commonCellStyle, dataRangeInitModel.getRoleNumber());
            addCellRegion(sheet, rowNum, startColIndex + 1, commonCellStyle, roleNameMap.get(dataRangeInitModel.getRoleNumber()));
            addCellRegion(sheet, rowNum, startColIndex + 2, commonCellStyle, dataRangeInitModel.getBuCaFuncName());
            addCellRegion(sheet, rowNum, startColIndex + 3, commonCellStyle, dataRangeInitModel.getOrgRange());

            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();
            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    String key = entry.getKey();
                    String[] split = key.split("#");
                    String excelKey = dimNumberMap.get(Long.parseLong(split[0]));
                    if (split.length > 1) {
                        excelKey += "#" + structNumberMap.get(Long.parseLong(split[1]));
                    }

                    // Every non-empty value's key must match a header text; otherwise colNum is
                    // null and adding startColIndex throws NullPointerException.
                    Integer colNum = keyColNumMap.get(excelKey);
                    colNum = colNum + startColIndex;
                    addCellRegion(sheet, rowNum, colNum, commonCellStyle, entry.getValue());
                }
            }

            rowNum++;
        }

        if (!showErrorMsg) {
            return;
        }

        DynamicObjectCollection dataRangeEntry = recordDyna.getDynamicObjectCollection("roledataentry");
        DynamicObjectCollection dataRangeErrorRowEntry = recordDyna.getDynamicObjectCollection("roledatarowerrorentry");

        // 第0列写入每行的错误信息
        rowNum = 5;
        CellStyle errorStyle = writer.styles.getTextStyle("body-errormsg");
        for (DynamicObject dim : dataRangeEntry) {
            String errMsg = dim.getString("rdata_errormsg");
            if (!HRStringUtils.isEmpty(errMsg)) {
                addCellRegion(sheet, rowNum, 0, errorStyle, errMsg);
            }
            rowNum++;
        }

        Set<Long> bosFuncIdSet = Sets.newHashSetWithExpectedSize(dataRangeErrorRowEntry.size());
        for (DynamicObject dimError : dataRangeErrorRowEntry) {
            bosFuncIdSet.add(dimError.getLong("rdatarow_bucafunc.id"));
        }
        // Resolves the business-function names of all row errors in one batch before any rows are
        // inserted.
        Map<Long, String> hrFuncNameMap = service.getHrFuncNameMap(bosFuncIdSet);

        for (DynamicObject dimError : dataRangeErrorRowEntry) {
            String roleNumber = dimError.getString("rdatarow_rolenumber");
            Long buCaFuncId = dimError.getLong("rdatarow_bucafunc.id");
            String buCaFuncName = hrFuncNameMap.get(buCaFuncId);
            String errorMsg = dimError.getString("rdatarow_errormsg");
            int errRowNum;
            Integer index = roleNumIndexMap.get(roleNumber);
            // An error whose role has no row is appended at rowNum. Otherwise rows errRowNum
            // through rowNum move down one, and every stored role row at or below errRowNum is
            // raised by one. For example, with R1 at 5, R2 at 6 and rowNum 7, an R1 error goes to
            // row 6 and R2 moves to row 7.
            if (index == null) {
                errRowNum = rowNum;
            } else {
                errRowNum = index + 1;
                // 在原有位置插入一行错误行
                sheet.shiftRows(errRowNum, rowNum, 1);
                for (Map.Entry<String, Integer> indexEntry : roleNumIndexMap.entrySet()) {
                    if (indexEntry.getValue() >= errRowNum) {
                        indexEntry.setValue(indexEntry.getValue() + 1);
                    }
                }
            }

            // Columns 1 and 3 are the role number and function name columns after the shift; the
            // message goes to column 0 in bold red, and each cell's style gets a yellow fill
            // colour.
            Cell cell1 = addCellRegion(sheet, errRowNum, 1, commonCellStyle, roleNumber);
            cell1.getCellStyle().setFillForegroundColor(IndexedColors.YELLOW.getIndex());

            Cell cell2 = addCellRegion(sheet, errRowNum, 3, commonCellStyle, buCaFuncName);
            cell2.getCellStyle().setFillForegroundColor(IndexedColors.YELLOW.getIndex());

            Cell cell3 = addCellRegion(sheet, errRowNum, 0, errorCellStyle, errorMsg);
            cell3.getCellStyle().setFillForegroundColor(IndexedColors.YELLOW.getIndex());

            // Each written error row, inserted or appended, grows the used area by one row, so
            // rowNum stays one past the last used row.
            rowNum++;
        }
    }

}
