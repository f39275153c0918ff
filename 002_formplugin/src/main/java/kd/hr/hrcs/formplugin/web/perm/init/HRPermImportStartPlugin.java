/*
 * Checks and reports an HR permission initialization Excel upload on a form. checkTemplate streams
 * the uploaded temp file and keeps rows only from sheets the import service recognizes. It passes
 * each row to initFSheetData or initSheetData, stores the user-role sheet's field row and
 * dimension rows in sheetDimMap, and removes each recognized sheet it has read from sheetSet.
 * validate then compares the collected columns with the template enums and the known dimensions.
 * It appends localized messages to content and returns false on any mismatch or when the record
 * count passes 10000, and handleBeforeEnd later shows the per-sheet success and failure counts.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;

import org.xml.sax.SAXException;

/**
 * 权限初始化HR结构导入插件
 * <p>修改涉及控件在{@link PermImportStartBasePlugin}做修改</p>
 */
@ExcludeFromJacocoGeneratedReport
public class HRPermImportStartPlugin extends PermImportStartBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(HRPermImportStartPlugin.class);
    /**
     * Header text of an inserted error column; checkErrorLine drops cells holding this text or
     * errCellValue2 so such a column is not taken for a dimension column.
     */
    private String errCellValue = ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_5", "hrmp-hrcs-formplugin");
    private String errCellValue2 = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin");
    /**
     * Used by the row handler to recognize sheets and to normalize sheet names; validate creates
     * its own instance for the dimension lookup.
     */
    private final PermInitImportService permInitImportService = new PermInitImportService();

    /**
     * 读取excel内容
     *
     * @param localPath    本地文件路径
     * @param sheetSet     sheet页名称的集合
     * @param sheetFieldMap sheet页字段信息映射
     * @param sheetDimMap  sheet页字段信息,集合中的集合仅对用户角色有效。
     */
    @Override
    protected void checkTemplate(String localPath, Set<String> sheetSet, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap) throws Exception {
        FileInputStream inputStream = null;
        try {
            // One list collects the user-role sheet's header rows: the field row (row 1) goes in
            // first, then dimension rows 2 to 4, so checkDimCol can treat index 0 as the code row.
            // The same list object is put into sheetDimMap each time, so repeated puts only store
            // it again.
            List<Map<Integer, String>> rowList = Lists.newArrayListWithExpectedSize(16);
            //读取文件
            inputStream = new FileInputStream(new File(ImportFileUtil.checkUrl("tempfile", localPath)));
            // ExcelReader calls handleRow for each parsed row and endDocument when reading ends; a
            // KDBizException is shown as an error notification and the method returns normally,
            // keeping whatever the maps already hold.
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    String sheetName = row.getSheetName();
                    // Template key under which this sheet's data is stored; validate and
                    // checkDimCol look the maps up by keys such as importUserR.
                    String sheetKey = PermTemplateFieldMap.getTemplateSheetName(sheetName);
                    // Checked on the raw sheet name, so rows of any other sheet never reach the
                    // maps.
                    if (!permInitImportService.containsValue(sheetName)) {
                        // 不识别的sheet页,不记入excellist
                        return;
                    }
                    //获取当前行数据
                    if (row.getData().size() == 0) {
                        //行数值为空 不读取 防止出现空行问题
                        return;
                    }

                    //如果是导入用户角色则记录表头及维度行
                    if (PermTemplateFieldMap.getTemplateName("importUserR").contains(sheetName)) {
                        // Only rows 2, 3 and 4 are dimension rows; later rows are data and go only
                        // to initFSheetData. Empty rows were skipped above, so the list can end up
                        // with 2 to 4 entries.
                        if (row.getRowNum() > 1 && row.getRowNum() < 5) {
                            //第2-4行维度数据
                            rowList.add(row.getData());
                            sheetDimMap.put(sheetKey, rowList);
                        }
                        //行号为1的字段行
                        if (row.getRowNum() == 1) {
                            rowList.add(row.getData());
                            sheetDimMap.put(sheetKey, rowList);
                        }
                        initFSheetData(row, sheetKey, sheetFieldMap);
                    } else {
                        // Other recognized sheets have no dimension rows and go through
                        // initSheetData instead.
                        initSheetData(row, sheetKey, sheetFieldMap);
                    }
                }

                /**
                 * sheet页读取结束后，从待检查sheet集合中移除已识别的sheet页
                 * @throws SAXException
                 */
                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                    setInterrupt(false);
                    //获取sheetName 标准化
                    String sheetName = permInitImportService.dealSheetName(getSheetName());
                    //读取结束后操作
                    boolean isContains = permInitImportService.containsValue(sheetName);
                    LOGGER.info("HRPermImportStartPlugin upload:{},isContains:{}", sheetName, isContains);
                    if (isContains) {
                        // Matching uses contains, so every entry whose text includes the
                        // normalized name is removed, not only exact matches; entries left in
                        // sheetSet are sheets to check that were not found in the file.
                        sheetSet.removeIf((it) -> it.contains(sheetName));
                    }
                }
            });
        } catch (KDBizException kdBizException) {
            getView().showErrorNotification(kdBizException.getMessage());
            return;
        } finally {
            // The stream is still null if checkUrl or the FileInputStream constructor threw, hence
            // the null test.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 更复杂的检查规则
     */
    @Override
    protected boolean validate(StringBuilder content, Map<String, Set<String>> sheetFieldMap, Map<String, List<Map<Integer, String>>> sheetDimMap) {
        //文件状态
        boolean checkResult = true;
        // Known dimensions keyed by identifier; user-role columns outside the standard fields must
        // match one of these keys.
        Map<String, Long> dims = new PermInitImportService().getDims(false);
        //用户角色维度 （用户角色设计的维度字段一致）
        Set<String> userRoleFieldSet = Sets.newHashSetWithExpectedSize(16);
        //数据权限字段
        Set<String> dataRuleFieldSet = Sets.newHashSetWithExpectedSize(16);
        //基础资料字段
        Set<String> bdFieldSet = Sets.newHashSetWithExpectedSize(16);
        //功能权限字段
        Set<String> userFieldSet = Sets.newHashSetWithExpectedSize(16);
        //初始化模板的标准字段
        initExcelHeaderField(userRoleFieldSet, dataRuleFieldSet, bdFieldSet, userFieldSet);
        LOGGER.info("HRPermImportStartPlugin userRoleFieldSet:{},dataRuleFieldSet:{},bdFieldSet:{},userFieldSet:{}", userRoleFieldSet, dataRuleFieldSet, bdFieldSet, userFieldSet);
        //excel文件中不同sheet页对应的的字段集合
        Set<String> userRoleFieldExcelSet = sheetFieldMap.get("importUserR");

        // Map.get returns the sets stored in sheetFieldMap itself, so the later removeAll on
        // userRoleFieldExcelSet changes the caller's map.
        Set<String> dataRuleFieldExcelSet = sheetFieldMap.get("importUserDr");
        Set<String> bdFieldExcelSet = sheetFieldMap.get("importUserBD");
        Set<String> userFieldExcelSet = sheetFieldMap.get("importUserFp");
        LOGGER.info("HRPermImportStartPlugin userRoleFieldExcelSet:{},dataRuleFieldExcelSet:{},bdFieldExcelSet:{},userFieldExcelSet:{}", userRoleFieldExcelSet, dataRuleFieldExcelSet, bdFieldExcelSet, userFieldExcelSet);
        //模板中标准字段去除上传excel的字段标准字段（目的：找出当前sheet页缺失了那些标准字段）
        dataRuleFieldSet.removeAll(dataRuleFieldExcelSet);
        // After these removals each standard set holds only the template fields its sheet lacks;
        // e.g. template {a,b,c} minus sheet columns {a,c,x} leaves {b}, which marks that sheet
        // wrong below. Extra sheet columns are ignored here.
        bdFieldSet.removeAll(bdFieldExcelSet);
        userFieldSet.removeAll(userFieldExcelSet);
        //上传文件分页数据是否是合规样式
        Set<String> errorSheetSet = Sets.newHashSetWithExpectedSize(4);

        //用户角色维度 验证维度行与字段行的列一致
        if (!checkDimCol(sheetDimMap)) {
            // No rows, or a dimension row using a column that the field row leaves empty, marks
            // the user-role sheet wrong.
            checkResult = false;
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
        }

        //验证用户角色字段 控制生效日期
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        LOGGER.info("HRPermImportStartPlugin is open enableValidateTime:{}", enableValidateTime);
        //如果没有开启时间校验能力 判断excel中是否包含了生效日期 失效日期
        if (!enableValidateTime) {
            // While time validity is off, initExcelHeaderField leaves starttime and endtime out of
            // the standard set, so either column in the file is an error.
            long count = userRoleFieldExcelSet.stream().filter((it) -> HRStringUtils.equals("starttime", it) || HRStringUtils.equals("endtime", it)).count();
            if (count > 0) {
                checkResult = false;
                //当sheet页中包含了生效日期 时间维度未开启 则不允许 导入
                errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
            }
        }
        //验证用户角色sheet页是否包含全部标准字段
        if (!userRoleFieldExcelSet.containsAll(userRoleFieldSet)) {
            // With time validity on, the required fields include starttime and endtime.
            checkResult = false;
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserR"));
        }
        // Leaves only columns that may be dimensions or are unknown.
        userRoleFieldExcelSet.removeAll(userRoleFieldSet);
        //如果还有剩余字段 则有可能是维度数据 或是多余的字段
        Set<String> set = Sets.newHashSetWithExpectedSize(userRoleFieldExcelSet.size());
        if (userRoleFieldExcelSet.size() > 0) {
            // A header such as abc#1 is looked up by its part before the first '#', here abc; a
            // header without '#' is trimmed first. Any column whose identifier is not a dims key
            // is collected.
            for (String col : userRoleFieldExcelSet) {
                //字段信息关键字包含 "#"的情况
                if (col.contains("#")) {
                    //取"#"前的部分作为维度标识校验
                    if (!(dims.containsKey(col.split("#")[0]))) {
                        set.add(col);
                    }
                } else {
                    if (!dims.containsKey(col.trim())) {
                        set.add(col);
                    }
                }
            }
        }

        if (set.size() > 0) {
            //excel标题维度 减去 已知维度 还有剩余值 则失败
            set.remove("starttime");
            set.remove("endtime");
            if (set.size() > 0) {
                checkResult = false;
                // Unknown column names are joined with the separator loaded from the resource
                // bundle.
                String dot = ResManager.loadKDString("、", "HRPermImportStartPlugin_18", "hrmp-hrcs-formplugin");
                content.append(ResManager.loadKDString("《用户角色》页签%s列不存在，请检查。", "HRPermImportStartPlugin_17", "hrmp-hrcs-formplugin", new Object[]{String.join(dot, set)}));
                LOGGER.info("HRPermImportStartPlugin upload:{}", set);
            }
        }

        //数据权限字段集剩余数量大于0,则为错误标签
        if (dataRuleFieldSet.size() > 0) {
            // Sheets missing standard fields are only named in the summary message; the missing
            // fields themselves are not listed.
            checkResult = false;
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserDr"));
        }
        // UserBasicData 基础资料…同上
        if (bdFieldSet.size() > 0) {
            checkResult = false;
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserBD"));
        }
        // UserFunPerSheet 功能权限…同上
        if (userFieldSet.size() > 0) {
            checkResult = false;
            errorSheetSet.add(PermTemplateFieldMap.getTemplateName("importUserFp"));
        }

        // 根据excel分页错误表拼接字符串提示
        if (!checkResult && CollectionUtils.isNotEmpty(errorSheetSet)) {
            // dotContent puts ';' in front when content already holds a message, such as the
            // unknown-column text.
            dotContent(content);
            String sheetName = getSheetName(errorSheetSet);
            content.append(ResManager.loadKDString("%s页签数据列错误，请下载最新模板", "HRPermImportStartPlugin_7", "hrmp-hrcs-formplugin", new Object[]{sheetName}));
        }
        //是否超过数据体条数
        if (this.count > 10000) {
            // count is an inherited field; 10001 records fail and exactly 10000 pass. This runs
            // even when every column check passed.
            dotContent(content);
            checkResult = false;
            content.append(ResManager.loadKDString("只允许导入1万条用户角色记录", "HRPermImportStartPlugin_8", "hrmp-hrcs-formplugin"));
        }
        return checkResult;
    }


    /**
     * Returns true only if each column used in a dimension row (entries 1 to 3) also has a cell in
     * the field row (entry 0), after the error column is dropped from entry 1. Example: field-row
     * columns {0,1,2,5} and dimension columns {5,7} leave {7}, so false. No rows, or only the
     * field row, also gives false.
     */
    private boolean checkDimCol(Map<String, List<Map<Integer, String>>> sheetDimMap) {
        List<Map<Integer, String>> list = sheetDimMap.get("importUserR");
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        Set<Integer> nameIdx = Sets.newHashSetWithExpectedSize(16);
        if (list.size() == 4) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.addAll(list.get(3).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 3) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.addAll(list.get(2).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        } else if (list.size() == 2) {
            checkErrorLine(list);
            Set<Integer> codeIdx = list.get(0).keySet();
            nameIdx.addAll(list.get(1).keySet());
            nameIdx.removeAll(codeIdx);
            return nameIdx.size() == 0;
        }
        return false;
    }

    private void checkErrorLine(List<Map<Integer, String>> list) {
        //移除插入的错误提示列
        Map<Integer, String> integerStringMap = list.get(1);
        // Only entry 1, the first dimension row, is cleaned; removing through entrySet changes
        // that row map inside sheetDimMap itself.
        integerStringMap.entrySet().removeIf((it) -> it.getValue().equals(errCellValue) || it.getValue().equals(errCellValue2));
    }

    /**
     * Excel中缺少的页签集合字符串拼接 前端显示
     *
     * @param sheetSet 缺少字段的页签名称的集合
     * @return 缺少字段的页签集合的字符串
     */
    @Override
    protected String getSheetName(Set<String> sheetSet) {

        // Each name is wrapped with the localized pattern and inserted at the front, so output
        // runs in reverse of the set's iteration order: {A,B} read as A then B gives 《B》,《A》.
        // Empty strings are filtered out before the comma join.
        List<String> result = Lists.newArrayListWithExpectedSize(4);
        //集合循环
        for (String sheetName : sheetSet) {
            String tip = String.format(ResManager.loadKDString("《%s》", "HRPermImportStartPlugin_4", "hrmp-hrcs-formplugin"), sheetName);
            result.add(0, tip);
        }
        List<String> collect = result.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());

        return String.join(",", collect);
    }

    /**
     * 检查是否有权限
     */
    @Override
    protected boolean checkPermission() {
        //hrcs_perminitrecord 权限初始化记录表
        //34P59TIFN1NO 权限初始化方案权限点
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "15NPDX/GJFOO", "hrcs_perminitrecord", "34P59TIFN1NO");
        // Checks the current user against hrcs_perminitrecord with the given app and
        // permission-item ids; without that permission an error notification is shown and false
        // returned.
        if (!hasPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“权限初始化任务”的“用户权限初始化”权限，请联系管理员。", "HRPermImportStartPlugin_11", "hrmp-hrcs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 执行完导入数据/权限之后的操作
     *
     * @param info 结果信息
     */
    @Override
    protected void handleBeforeEnd(JSONObject info) {
        // Keys ending in F hold failed counts and the others success counts, one pair per sheet
        // key; fastjson's getString returns null for an absent key.
        String userRoleFailed = info.getString("importUserRF");
        String userRoleSucceed = info.getString("importUserR");
        String dataRuleFailed = info.getString("importUserDrF");
        String dataRuleSucceed = info.getString("importUserDr");
        String bdRuleFailed = info.getString("importUserBDF");
        String bdRuleSucceed = info.getString("importUserBD");
        String userFieldFailed = info.getString("importUserFpF");
        String userFieldSucceed = info.getString("importUserFp");
        this.statusControlDisplay("finished");
        // Labels 21 to 24 follow the order user role, data rule, basic data and function
        // permission for both the success row and the failure row.
        Label userRoleLb = (Label) this.getControl("lblsuccesscount21");
        userRoleLb.setText(userRoleSucceed);
        Label dataRuleLb = (Label) this.getControl("lblsuccesscount22");
        dataRuleLb.setText(dataRuleSucceed);
        Label bdRuleLb = (Label) this.getControl("lblsuccesscount23");
        bdRuleLb.setText(bdRuleSucceed);
        Label fieldPermLb = (Label) this.getControl("lblsuccesscount24");
        fieldPermLb.setText(userFieldSucceed);
        Label userRoleFLb = (Label) this.getControl("lblfailcount21");
        userRoleFLb.setText(userRoleFailed);
        Label dataRuleFLb = (Label) this.getControl("lblfailcount22");
        dataRuleFLb.setText(dataRuleFailed);
        Label bdRuleFLb = (Label) this.getControl("lblfailcount23");
        bdRuleFLb.setText(bdRuleFailed);
        Label fieldPermFLb = (Label) this.getControl("lblfailcount24");
        fieldPermFLb.setText(userFieldFailed);

        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.stop();

        //全部成功时隐藏下载按钮
        if (HRStringUtils.equals(userRoleFailed, "0") && HRStringUtils.equals(dataRuleFailed, "0")
                && HRStringUtils.equals(bdRuleFailed, "0") && HRStringUtils.equals(userFieldFailed, "0")) {
            // Hidden only when all four failed counts are exactly the text 0; any other value
            // keeps the button visible.
            hideDownLoadBtn();
        }
        //回调之后清空服务器路径
        this.getModel().setValue("serverUrl", "");

    }

    /**
     * 组装excel中标题
     *
     * @param userRoleFieldSet     用户角色sheet页中的表格标准字段名
     * @param dataRuleFieldSet     数据权限sheet页中的表格标准字段名
     * @param bdFieldSet           基础资料sheet页中的表格标准字段名
     * @param userFieldExcelSet    功能权限sheet页中的表格标准字段名
     */
    private void initExcelHeaderField(Set<String> userRoleFieldSet, Set<String> dataRuleFieldSet, Set<String> bdFieldSet, Set<String> userFieldExcelSet) {

        // Fills the four given sets with the keys of the template enums. With time validity off,
        // starttime and endtime are removed, so validate neither requires them nor treats them as
        // standard fields.
        for (PermTemplateFieldMap.UserRole userRole : PermTemplateFieldMap.UserRole.values()) {
            userRoleFieldSet.add(userRole.getKey());
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (!enableValidateTime) {
            //移除生效日期 失效日期
            userRoleFieldSet.remove("starttime");
            userRoleFieldSet.remove("endtime");
        }

        for (PermTemplateFieldMap.UserDr userDr : PermTemplateFieldMap.UserDr.values()) {
            dataRuleFieldSet.add(userDr.getKey());
        }
        for (PermTemplateFieldMap.UserBD userBd : PermTemplateFieldMap.UserBD.values()) {
            bdFieldSet.add(userBd.getKey());
        }
        for (PermTemplateFieldMap.UserField userField : PermTemplateFieldMap.UserField.values()) {
            userFieldExcelSet.add(userField.getKey());
        }
    }

    private void dotContent(StringBuilder content) {
        // Adds ';' only between messages: a null or empty builder gets nothing.
        if (Objects.nonNull(content) && content.length() > 0) {
            content.append(";");
        }
    }
}
