/*
 * Validates an uploaded role-initialization Excel workbook before import and shows per-sheet
 * results once the import ends. checkTemplate streams the workbook once and fills the caller's
 * maps with each recognised sheet's header columns and the first header rows of the dimension and
 * data-range sheets. It also counts role-list data rows in the inherited count and removes from
 * sheetSet each recognised sheet it finishes. validate then compares the captured headers with
 * fixed column sets plus per-language name columns, checks header-row alignment and checks that
 * extra columns name known dimensions, appending localized messages to content. handleBeforeEnd
 * copies the returned success and failure counts into labels.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.xml.sax.SAXException;

/**
 * 角色初始化
 */
@ExcludeFromJacocoGeneratedReport
public class HRPermRoleImportStartPlugin extends PermImportStartBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(HRPermRoleImportStartPlugin.class);
    /**
     * Decides which sheet names belong to the role template (containsValue) and normalises the
     * reader's sheet name at the end of a sheet (dealSheetName).
     */
    PermRoleInitImportService roleInitImportService = new PermRoleInitImportService();
    // 错误标识
    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin");
    /**
     * Together with errCellValue, this holds the localized header text of the error column;
     * checkErrorLine drops cells with either value so the error column does not fail the
     * header-alignment checks.
     */
    private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin");


    /**
     * The maps are filled as a side effect: sheetFieldMap maps a sheet key to its row-1 header
     * values, and sheetDimMap maps the dimension and data-range keys to their leading header rows
     * in reading order. A KDBizException from reading is shown to the user and swallowed, so the
     * maps may be left partly filled; other exceptions reach the caller.
     */
    @Override
    protected void checkTemplate(String localPath, Set<String> sheetSet, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap) throws Exception {
        FileInputStream inputStream = null;
        try {
            // Created once per call, outside the handler, so every row of one sheet appends to the
            // same list, and that same list is what sheetDimMap holds.
            List<Map<Integer, String>> dimList = Lists.newArrayListWithExpectedSize(16);
            List<Map<Integer, String>> dataRangeList = Lists.newArrayListWithExpectedSize(16);
            inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)));
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    String sheetName = row.getSheetName();
                    // The key is taken from the raw sheet name and is the name used in
                    // sheetFieldMap, sheetDimMap and the import result keys.
                    String sheetKey = PermRoleTemplateFieldMap.getRoleTemplateSheetName(sheetName);
                    // Rows of sheets the role service does not recognise are ignored entirely,
                    // including their headers.
                    if (!roleInitImportService.containsValue(sheetName)) {
                        return;
                    }
                    // Empty rows are skipped before any capture, so a blank header row makes the
                    // captured list shorter; this is why checkDim and checkDataRange also accept
                    // shorter lists.
                    if (row.getData().size() == 0) {
                        return;
                    }
                    // 字段名行
                    if (row.getRowNum() == 1) {
                        sheetFieldMap.put(sheetKey, Sets.newHashSet(row.getData().values()));
                        LOGGER.info("HRPermImportStartPlugin initFSheetData  sheetFieldMap:{}", sheetFieldMap);
                    }

                    // For the dimension sheet only rows 1 to 3 are kept: the inner range test
                    // admits rows 2 and 3, and the block below adds row 1. Read in order, the list
                    // becomes [row1, row2, row3].
                    if ("importRoleDim".equals(sheetKey) && row.getRowNum() < 4) {
                        if (row.getRowNum() <= 4 && row.getRowNum() > 1) {
                            dimList.add(row.getData());
                            // Putting the same list again on every row is harmless, because the
                            // map always points at the one growing list.
                            sheetDimMap.put("importRoleDim", dimList);
                        }
                        // 字段名行
                        if (row.getRowNum() == 1) {
                            dimList.add(row.getData());
                            sheetDimMap.put("importRoleDim", dimList);
                        }
                    }
                    // The data-range sheet keeps one more header row than the dimension sheet:
                    // rows 1 to 4 give [row1, row2, row3, row4].
                    if (row.getRowNum() < 5 && "importRoleDataRange".equals(sheetKey)) {
                        if (row.getRowNum() <= 5 && row.getRowNum() > 1) {
                            dataRangeList.add(row.getData());
                            sheetDimMap.put("importRoleDataRange", dataRangeList);
                        }
                        // 字段名行
                        if (row.getRowNum() == 1) {
                            dataRangeList.add(row.getData());
                            sheetDimMap.put("importRoleDataRange", dataRangeList);
                        }
                    }
                    // Rows after the fourth in the role-list sheet are data rows; each one adds to
                    // the inherited count that validate limits to 300.
                    if (PermRoleTemplateFieldMap.getRoleTemplateName("importRoleList").contains(sheetName) && row.getRowNum() > 4) {
                        count++;
                    }
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                    setInterrupt(false);
                    // Once a sheet has been read, its normalised name is removed from sheetSet if
                    // the role service knows it. Names still in sheetSet afterwards are expected
                    // sheets the workbook did not supply.
                    String sheetName = roleInitImportService.dealSheetName(getSheetName());
                    boolean isContains = roleInitImportService.containsValue(sheetName);
                    LOGGER.info("HRPermRoleImportStartPlugin upload:{},isContains:{}", sheetName, isContains);
                    if (isContains) {
                        sheetSet.removeIf(it -> it.equals(sheetName));
                    }
                }
            });

        } catch (KDBizException kdBizException) {
            getView().showErrorNotification(kdBizException.getMessage());
            return;
        } finally {
            // Runs on success, on the swallowed KDBizException and on any other exception, so the
            // file handle is released on every path.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    /**
     * Appends one localized line to content for each problem found and returns false if any was
     * found. The field sets in sheetFieldMap are altered here: the data-range and dimension sets
     * lose their fixed columns.
     */
    @Override
    protected boolean validate(StringBuilder content, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap) {
        boolean checkResult = true;
        // count comes from checkTemplate, so this check only reflects the file when checkTemplate
        // has run first.
        if (count > 300) {
            content.append(ResManager.loadKDString("【角色基本信息】数据超过300个角色，请分批导入", "HRPermRoleImportStartPlugin_1", "hrmp-hrcs-formplugin"));
            checkResult = false;
        }
        //获取启用的语言
        InteServiceImpl intService = new InteServiceImpl();
        // Role names and remarks need one column per enabled language, so the list of required
        // role-list columns changes with the languages enabled in the system.
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // 获取所有维度
        Map<String, Long> dims = new PermInitImportService().getDims(true);
        // 角色基本信息字段
        Set<String> roleListSet = getRoleListField();
        // 角色功能权限字段
        Set<String> roleFuncPermSet = getRoleFuncPermField();
        // 角色维度
        Set<String> roleDimSet = getRoleDimField();
        // 角色数据范围
        Set<String> roleDataRangeSet = getRoleDataRangeField();
        // 角色字段
        Set<String> roleFieldSet = getRoleField();

        // A language whose number is xx adds the required columns roleName_xx and roleRemark_xx.
        for (EnabledLang enabledLang : enabledLangList) {
            roleListSet.add("roleName_" + enabledLang.getNumber());
            roleListSet.add("roleRemark_" + enabledLang.getNumber());
        }
        // 角色基本信息Excel字段
        Set<String> roleListExcelSet = sheetFieldMap.get("importRoleList");
        // 角色功能权限Excel字段
        Set<String> roleFuncPermExcelSet = sheetFieldMap.get("importRoleFunc");
        // 角色维度Excel字段
        Set<String> roleDimExcelSet = sheetFieldMap.get("importRoleDim");
        // 角色数据范围Excel字段
        Set<String> roleDataRangeExcelSet = sheetFieldMap.get("importRoleDataRange");
        // 角色栏位权限Excel字段
        Set<String> roleFieldExcelSet = sheetFieldMap.get("importRoleFp");

        // 判断模板字段正确性
        roleListSet.removeAll(roleListExcelSet);
        // After these removals, each set holds only the required columns missing from its sheet. A
        // non-empty result fails the sheet; columns the sheet has beyond these are not reported.
        roleFieldSet.removeAll(roleFieldExcelSet);

        if (roleListSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色基本信息】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_2", "hrmp-hrcs-formplugin"));
        }


        // checkFixField only reports whether any fixed column is missing, not which ones.
        if (checkFixField(roleFuncPermExcelSet, roleFuncPermSet)) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色功能权限】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_3", "hrmp-hrcs-formplugin"));
        }
        // errorDim stops the same dimension message from being added twice. checkDim below is
        // still evaluated first and still strips error cells from the captured rows.
        boolean errorDim = false;
        if (checkFixField(roleDimExcelSet, roleDimSet)) {
            checkResult = false;
            errorDim = true;
            content.append(ResManager.loadKDString("【角色维度】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_4", "hrmp-hrcs-formplugin"));
        }
        if (!checkDim(sheetDimMap) && !errorDim) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色维度】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_4", "hrmp-hrcs-formplugin"));
        }

        // errorDataR is the data-range counterpart of errorDim: missing fixed columns and
        // misaligned header rows give only one message.
        boolean errorDataR = false;
        if (checkFixField(roleDataRangeExcelSet, roleDataRangeSet)) {
            checkResult = false;
            errorDataR = true;
            content.append(ResManager.loadKDString("【角色数据范围】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_5", "hrmp-hrcs-formplugin"));
        }
        if (!checkDataRange(sheetDimMap) && !errorDataR) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色数据范围】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_5", "hrmp-hrcs-formplugin"));
        }

        if (roleFieldSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色字段权限】页签错误，请下载最新模板\n", "HRPermRoleImportStartPlugin_6", "hrmp-hrcs-formplugin"));
        }
        // 判断维度列是否为已有维度
        roleDataRangeExcelSet.removeAll(roleDataRangeSet);
        // After the fixed columns are removed, every column left is treated as a dimension code.
        // Because these are the sets stored in sheetFieldMap, the caller's map now holds only
        // those codes.
        roleDimExcelSet.removeAll(roleDimSet);
        // Collects the codes that match no known dimension; they are reported together in one
        // message.
        Set<String> dimSet = Sets.newHashSetWithExpectedSize(roleDimExcelSet.size());
        for (String dimCode : roleDimExcelSet) {
            // A code containing '#' is looked up by the text before its first '#', so "abc#x" is
            // checked as "abc". A code without '#' is trimmed before lookup, but the untrimmed
            // text is what the message shows.
            if (dimCode.contains("#")) {
                if (!dims.containsKey(dimCode.split("#")[0])) {
                    dimSet.add(dimCode);
                }
            } else {
                if (!dims.containsKey(dimCode.trim())) {
                    dimSet.add(dimCode);
                }
            }
        }

        // The data-range columns use the same lookup rule as the dimension columns above.
        Set<String> dataFunSet = Sets.newHashSetWithExpectedSize(roleDataRangeExcelSet.size());
        for (String dimCode : roleDataRangeExcelSet) {
            if (dimCode.contains("#")) {
                if (!dims.containsKey(dimCode.split("#")[0])) {
                    dataFunSet.add(dimCode);
                }
            } else {
                if (!dims.containsKey(dimCode.trim())) {
                    dataFunSet.add(dimCode);
                }
            }
        }
        // The data-range message is appended before the dimension message. The codes are joined
        // with commas in set iteration order, which need not match the column order in the file.
        if (dataFunSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色数据范围】页签以下列不存在：%s，请检查。\n"
                    , "HRPermRoleImportStartPlugin_8"
                    , "hrmp-hrcs-formplugin"
                    , String.join(",", dataFunSet)));
        }
        if (dimSet.size() > 0) {
            checkResult = false;
            content.append(ResManager.loadKDString("【角色维度】页签以下列不存在：%s，请检查。\n"
                    , "HRPermRoleImportStartPlugin_7"
                    , "hrmp-hrcs-formplugin"
                    , String.join(",", dimSet)));
        }
        return checkResult;
    }

    /**
     * Passes only when every column index used by a lower header row also appears in row 1, the
     * code row. Example: row 1 has columns {0,1,2} and row 2 has {0,1,2,3}; index 3 is left over,
     * so the check fails, unless row 2's cell 3 holds the error-column text and is stripped first.
     * Lists of one row, or of more than four, fail.
     */
    private boolean checkDataRange(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        List<Map<Integer, String>> list = sheetDimMap.get("importRoleDataRange");
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        // 整张表的列的序号集合
        Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
        // 移除第二行中值为"错误原因"或"错误说明"的单元格
        if (list.size() > 1) {
            // Scrubbing needs at least two rows because it alters the second captured row; it runs
            // before the size check so the stripped error cell is not counted below.
            this.checkErrorLine(list);
        }
        if (list.size() == 4) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.addAll(list.get(3).keySet());
            // Removing the code-row indices from the union leaves the lower-row columns that have
            // no code above them; the check passes only if none are left.
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 3) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else {
            return false;
        }

    }

    /**
     * Applies the same column-alignment rule as checkDataRange to the dimension sheet, which keeps
     * at most three header rows. Only lists of two or three rows can pass. The error cells are
     * stripped only inside those two branches, so a list of one row returns false without being
     * altered.
     */
    private boolean checkDim(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        List<Map<Integer, String>> list = sheetDimMap.get("importRoleDim");
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        if (list.size() == 3) {
            this.checkErrorLine(list);
            // 整张表的列的序号集合
            Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            this.checkErrorLine(list);
            // 整张表的列的序号集合
            Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else {
            return false;
        }
    }

    /**
     * Removes, in place, the cells of the second captured row whose text is either error-column
     * label. The row's data map from the reader is changed, so the cells stay removed for any
     * later use of sheetDimMap.
     */
    private void checkErrorLine(List<Map<Integer, String>> list) {
        Map<Integer, String> integerStringMap = list.get(1);
        integerStringMap.entrySet().removeIf(it ->
                it.getValue().equals(errCellValue) || it.getValue().equals(errCellValue2));
    }

    /**
     * 校验固定字段是否缺失，缺失时返回true
     */
    private boolean checkFixField(Set<String> fieldExcelSet, Set<String> fixFieldSet) {
        // An empty fixed set never reports a missing field; the excel set must be non-null
        // whenever the fixed set has entries.
        for (String code : fixFieldSet) {
            if (!fieldExcelSet.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each getter builds a new mutable set per call, because validate adds language columns to
     * these sets and removes columns from them. A shared set would carry those changes into the
     * next validation.
     */
    private Set<String> getRoleDimField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        // 角色维度
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("buCaFuncName");
        return fieldSet;
    }

    private Set<String> getRoleField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        // 角色栏位权限
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("appNum");
        fieldSet.add("appName");
        fieldSet.add("entityNum");
        fieldSet.add("entityName");
        fieldSet.add("fieldNumber");
        fieldSet.add("fieldName");
        fieldSet.add("edit");
        fieldSet.add("view");
        return fieldSet;
    }

    private Set<String> getRoleDataRangeField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        // 角色数据范围
        fieldSet.add("roleNumber");
        fieldSet.add("roleName");
        fieldSet.add("orgRange");
        fieldSet.add("buCaFuncName");
        return fieldSet;
    }

    private Set<String> getRoleFuncPermField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        // 角色功能权限
        fieldSet.add("cloudNum");
        fieldSet.add("cloudName");
        fieldSet.add("appNum");
        fieldSet.add("appName");
        fieldSet.add("entityNum");
        fieldSet.add("entityName");
        fieldSet.add("name");
        fieldSet.add("buCaFuncName");
        fieldSet.add("dimName");
        return fieldSet;
    }

    private Set<String> getRoleListField() {
        HashSet<String> fieldSet = Sets.newHashSetWithExpectedSize(16);
        // 角色基本信息
        fieldSet.add("roleNumber");
        fieldSet.add("roleGroupNumber");
        fieldSet.add("roleGroupName");
        fieldSet.add("roleProperty");
        fieldSet.add("roleCBisIntersection");
        fieldSet.add("useScope");
        fieldSet.add("createAdminGrpNumber");
        fieldSet.add("createAdminGrpName");
        fieldSet.add("openRangeWithView");
        fieldSet.add("openRangeWithEdit");
        return fieldSet;
    }

    /**
     * Always grants the base class's permission check for this import, without any lookup.
     */
    @Override
    protected boolean checkPermission() {
        return true;
    }

    /**
     * info carries, for each sheet key, its success count under the key and its failure count
     * under the key followed by "F", for example importRoleList and importRoleListF. The values
     * are put into the labels as they are, without any conversion.
     */
    @Override
    protected void handleBeforeEnd(JSONObject info) {
        String roleListFailed = info.getString("importRoleListF");
        String roleListSucceed = info.getString("importRoleList");
        String roleFuncFailed = info.getString("importRoleFuncF");
        String roleFuncSucceed = info.getString("importRoleFunc");
        String roleDimFailed = info.getString("importRoleDimF");
        String roleDimSucceed = info.getString("importRoleDim");
        String roleDataRangeFailed = info.getString("importRoleDataRangeF");
        String roleDataRangeSucceed = info.getString("importRoleDataRange");
        String fieldFailed = info.getString("importRoleFpF");
        String fieldSucceed = info.getString("importRoleFp");

        // The view is switched to its finished state before the counts are written, and the
        // progress bar is stopped after they are written.
        statusControlDisplay("finished");
        Label roleListLb = (Label) this.getControl("lblsuccesscount21");
        roleListLb.setText(roleListSucceed);

        Label roleFuncLb = (Label) this.getControl("lblsuccesscount22");
        roleFuncLb.setText(roleFuncSucceed);

        Label roleDimLb = (Label) this.getControl("lblsuccesscount23");
        roleDimLb.setText(roleDimSucceed);

        Label roleDataRangeLb = (Label) this.getControl("lblsuccesscount24");
        roleDataRangeLb.setText(roleDataRangeSucceed);

        Label roleFieldLb = (Label) this.getControl("lblsuccesscount241");
        roleFieldLb.setText(fieldSucceed);

        Label roleListFLb = (Label) this.getControl("lblfailcount21");
        roleListFLb.setText(roleListFailed);

        Label roleFuncFLb = (Label) this.getControl("lblfailcount22");
        roleFuncFLb.setText(roleFuncFailed);

        Label roleDimFLb = (Label) this.getControl("lblfailcount23");
        roleDimFLb.setText(roleDimFailed);

        Label roleDataRangeFLb = (Label) this.getControl("lblfailcount24");
        roleDataRangeFLb.setText(roleDataRangeFailed);

        Label roleFieldFLb = (Label) this.getControl("lblfailcount241");
        roleFieldFLb.setText(fieldFailed);

        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();

        // The download button is hidden only when all five failure counts are exactly the string
        // "0". Any other value, including a missing count, leaves it visible.
        if (HRStringUtils.equals(roleListFailed, "0") && HRStringUtils.equals(roleFuncFailed, "0") && HRStringUtils.equals(roleDimFailed, "0")
                && HRStringUtils.equals(roleDataRangeFailed, "0") && HRStringUtils.equals(fieldFailed, "0")) {
            hideDownLoadBtn();
        }
        // Clears serverUrl on every finished import, whether or not any rows failed.
        this.getModel().setValue("serverUrl", "");
    }

    /**
     * Wraps each remaining sheet name in the localized 《%s》 template and joins the results with
     * commas. With the default text, {"A","B"} gives "《A》,《B》", in set iteration order.
     */
    @Override
    protected String getSheetName(Set<String> sheetSet) {
        List<String> result = Lists.newArrayListWithExpectedSize(5);
        for (String sheetName : sheetSet) {
            String tip = String.format(ResManager.loadKDString("《%s》", "HRPermImportStartPlugin_4", "hrmp-hrcs-formplugin"), sheetName);
            result.add(tip);
        }
        List<String> collect = result.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        return String.join(",", collect);
    }
}
