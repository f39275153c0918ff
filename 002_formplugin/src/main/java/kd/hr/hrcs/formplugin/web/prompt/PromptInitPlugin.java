/*
 * Runs the edit form for a prompt text record. On load it fills an entry grid with the
 * hrcs_promptrule rules that point at the record, defaults selectcontent to "2", and caches system
 * and custom content for each locale from hrcs_promptcontent. Before binding it builds one tab
 * page per enabled language. For new records it also prefills cloud, app and business object from
 * the nodeId in the parent view's page cache. After binding it hides panels and may set the
 * caption, based on view status, selectcontent, langtype and issyspreset. The LocaleContent
 * page-cache entry written on load is removed when the form closes.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

/**
 * @description:文案配置
 */
@ExcludeFromJacocoGeneratedReport
public class PromptInitPlugin extends HRBaseDataCommonEdit {

    public void afterLoadData(EventObject e) {
        // Only a saved record, one with a non-null primary key, gets the rule grid. Every loaded
        // record gets the selectcontent default and the locale cache.
        Optional.ofNullable(getModel().getDataEntity().getPkValue()).ifPresent(pkId -> {
            //查询引用该文案的规则
            HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
            // Matches rules where any row of entryentity has entryprompt equal to this record's
            // id.
            DynamicObject[] promptRuleDys = ruleHelper.query("id,number,controlname,name,businessobject,controltype,description", new QFilter[]{new QFilter("entryentity.entryprompt","=",pkId)});
            initEntryGrid(promptRuleDys);
        });
        setSelectContent();
        setCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record gets only the selectcontent default; no rule grid or locale cache is built
        // for it.
        setSelectContent();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setLocale();
        // setLocale can call setValue on new records through getFocusNode, so the changed flag is
        // cleared afterwards and those prefilled values do not leave the form marked as modified.
        getModel().setDataChanged(false);
    }

    @Override
    protected List<String> getUnCheckField() {
        // Returns the four field keys businessobject, cloud, app and number to the base edit
        // class; the capacity of 16 is only a sizing hint.
        List<String> uncheckFieldList = Lists.newArrayListWithExpectedSize(16);
        uncheckFieldList.add("businessobject");
        uncheckFieldList.add("cloud");
        uncheckFieldList.add("app");
        uncheckFieldList.add("number");
        return uncheckFieldList;
    }
    /**
     * 按照enablelang设置页面多语言
     */
    private void setLocale() {
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Tab tab = this.getView().getControl("tabap");
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(enabledLangList.size());
        for(EnabledLang enabledLang : enabledLangList){
            TabPageAp tabPageAp = new TabPageAp();
            String langId = enabledLang.getId();
            tabPageAp.setKey(langId);
            tabPageAp.setName(new LocaleString(enabledLang.getName()));
            Map<String,Object> tabPageMap = tabPageAp.createControl();
            // Each page's control map also holds the TabPageAp object itself, under its own
            // language id as key.
            tabPageMap.put(langId,tabPageAp);
            items.add(tabPageMap);
            // Activates the tab whose language number equals the current Lang name; if no enabled
            // language matches, this loop activates no tab.
            if(Lang.get().name().equals(enabledLang.getNumber())){
                tab.activeTab(langId);
            }
        }
        // All pages are added in one call after the loop, in the order getEnabledLang returned
        // them.
        tab.addControls(items);
        // Cloud, app and business object are prefilled only when the form opens in ADDNEW status.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()))
        {
            getFocusNode();
        }
    }
    private void getFocusNode() {
        // Stays empty when there is no parent view, in which case nothing is prefilled.
        String nodeId ="";
        if(!ObjectUtils.isEmpty(getView().getParentView())){
            nodeId = getView().getParentView().getPageCache().get("nodeId");
        }
        if (!HRStringUtils.isEmpty(nodeId)) {
            // The node "1010" skips categorization but still reaches the '#' check below.
            if (!"1010".equals(nodeId)) {
                initCategorize(nodeId);
            }
            String[] split = nodeId.split("#");
            // A three-part id such as "a#b#c" sets businessobject to "c". This runs after
            // initCategorize, so it replaces any businessobject set there.
            if (split.length == 3) {
                getModel().setValue("businessobject", split[2]);
            }
        }
    }
    private void initEntityCategorize(String param) {
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Finds the entity by dentityid, then takes its app id and the cloud that app belongs to,
        // and writes all three fields.
        DynamicObject entityDy = entityHelper.queryOne("id,name,number,bizappid", new QFilter[]{new QFilter("dentityid", "=", param)});
        String appId = entityDy.getString("bizappid.id");
        DynamicObject cloudDy = BizCloudServiceHelp.getBizCloudByAppID(appId);
        getModel().setValue("cloud",cloudDy.getString("id"));
        getModel().setValue("app",appId);
        getModel().setValue("businessobject",entityDy.getString("id"));
    }

    private void initCategorize(String param) {
        // Expects "<kind>_split_<id>". For example, "2_split_100" sets app to 100 and sets cloud
        // to the cloud found for app 100. Kind "1" sets cloud directly, "3" resolves an entity,
        // and any other kind changes nothing.
        String[] split = param.split("_split_");
        switch (split[0]){
            case "1":
                getModel().setValue("cloud",split[1]);
                break;
            case "2":
                DynamicObject cloudDy = BizCloudServiceHelp.getBizCloudByAppID(split[1]);
                getModel().setValue("cloud",cloudDy.getString("id"));
                getModel().setValue("app",split[1]);
                break;
            case "3":
                initEntityCategorize(split[1]);
                break;
            default:
                break;
        }
    }
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        setVisible();
    }
    /**
     * @Description:根据是否系统预制调整界面显示
     */
    private void setVisible() {
        DynamicObject busObj = (DynamicObject) getModel().getValue( "businessobject");
        // Field visibility for the business object is handed to PromptServiceHelper before the tab
        // and panel rules below run.
        PromptServiceHelper.setFieldVisible(getView(),busObj);
        //页签1显示 文案关联规则界面有文案直接显示
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        boolean promptExists = ruleHelper.isExists(new QFilter("entryentity.entryprompt", "=", getModel().getDataEntity().getPkValue()));
        // The related-rules tab page is shown only if at least one rule references this record,
        // and hidden otherwise.
        this.getView().setVisible(promptExists,new String[]{"tabpageap1"});
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Object selectValue = getModel().getValue("selectcontent");
        boolean isSysPreset = (boolean)(getModel().getValue("issyspreset"));
        boolean isSelectSys = "1".equals(selectValue);
        setCaption(isSysPreset,status,isSelectSys);
        setVisibleBySelectContentAndLangType();
    }

    private void setVisibleBySelectContentAndLangType() {
        // selectcontent "1" counts as the system-text choice and langtype "1" as rich text. Apart
        // from flexpanelap6 at the end, this method only hides controls; it never shows them.
        Object selectValue = getModel().getValue("selectcontent");
        boolean isSysPreset = (boolean)(getModel().getValue("issyspreset"));
        boolean isSelectSys = "1".equals(selectValue);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        ILocaleString sysLangText = (ILocaleString) getModel().getValue("syslangcontent");
        boolean isRichType = "1".equals(getModel().getValue("langtype"));
        if(OperationStatus.VIEW.equals(status)){//查看态
            // In view status flexpanelap is always hidden, whatever the other flags are.
            this.getView().setVisible(false,new String[]{"flexpanelap"});
            if(isSelectSys){
                this.getView().setVisible(false,new String[]{"flexpanelap4","flexpanelap1","promptlangcontent"});
                // The advcontoolbarap toolbar stays visible in view status only for a preset
                // record that has the system choice selected.
                if(!isSysPreset) {
                    this.getView().setVisible(false,new String[]{"advcontoolbarap"});
                }
                // When the system text is empty in the current locale, its field is hidden;
                // otherwise the custom-text areas flexpanelap10 and tabap are hidden instead.
                if(HRStringUtils.isEmpty(sysLangText.getLocaleValue())){
                    this.getView().setVisible(false,new String[]{"syslangcontent"});
                }else{
                    this.getView().setVisible(false,new String[]{"flexpanelap10","tabap"});
                }
            }else{
                this.getView().setVisible(false,new String[]{"flexpanelap10","syslangcontent"});
                // With the custom choice, rich text hides the plain promptlangcontent field, while
                // plain text hides the rich-text areas.
                if(isRichType){
                    this.getView().setVisible(false,new String[]{"promptlangcontent"});
                }else{
                    this.getView().setVisible(false,new String[]{"flexpanelap1","tabap"});
                }
            }
        }else{//非查看态
            if(isSelectSys){
                this.getView().setVisible(false,new String[]{"flexpanelap","flexpanelap4","flexpanelap1","promptlangcontent"});
                if(HRStringUtils.isEmpty(sysLangText.getLocaleValue())) {
                    this.getView().setVisible(false,new String[]{"syslangcontent"});
                }else{
                    this.getView().setVisible(false,new String[]{"flexpanelap10","tabap"});
                }
            }else{
                this.getView().setVisible(false,new String[]{"flexpanelap10","syslangcontent"});
                if(isRichType){
                    this.getView().setVisible(false,new String[]{"promptlangcontent"});
                }else{
                    this.getView().setVisible(false,new String[]{"flexpanelap1","tabap","flexpanelap"});
                }
            }
            // Outside view status the toolbar is hidden in every case.
            this.getView().setVisible(false,new String[]{"advcontoolbarap"});
        }
        // Sets flexpanelap6 to shown or hidden to match issyspreset.
        this.getView().setVisible(isSysPreset,new String[]{"flexpanelap6"});
    }

    private void initEntryGrid(DynamicObject[] promptRuleDys) {
        int tag;
        // A null or empty result leaves any existing grid rows untouched.
        if (ArrayUtils.isNotEmpty(promptRuleDys)) {
            getModel().deleteEntryData("entryentity");
            // Old rows are removed first, and exactly one row is created per rule, so row index
            // tag lines up with array index tag.
            getModel().batchCreateNewEntryRow("entryentity",promptRuleDys.length);
            for(tag = 0; tag < promptRuleDys.length; ++tag) {
                DynamicObject promptRuleDy = promptRuleDys[tag];
                getModel().setValue("ruleid", promptRuleDy.getString("id"),tag);
                getModel().setValue("rulenumber", promptRuleDy.getString("number"),tag);
                getModel().setValue("rulename", promptRuleDy.getLocaleString("name").getLocaleValue(),tag);
                getModel().setValue("rulecontrol", promptRuleDy.get("controlname"),tag);
                DynamicObject formDy = promptRuleDy.getDynamicObject("businessobject");
                // Business object, control type and description may be null; their cells are then
                // left blank rather than failing.
                if(Objects.nonNull(formDy)){
                    getModel().setValue("ruleform",formDy.getLocaleString("name"),tag);
                }
                ILocaleString controlType = promptRuleDy.getLocaleString("controltype");
                if(Objects.nonNull(controlType)){
                    getModel().setValue("controltype",controlType.getLocaleValue(),tag);
                }
                ILocaleString description = promptRuleDy.getLocaleString("description");
                if(Objects.nonNull(description)){
                    getModel().setValue("ruledescription",description.getLocaleValue(),tag);
                }
            }
            // Sends this view's form actions after the grid is filled.
            this.getView().sendFormAction(this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Drops the per-locale content map that setCache stored for this page.
        getView().getPageCache().remove("LocaleContent");
    }

    private void setCache(){
        DynamicObject dataEntity = getModel().getDataEntity();
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Reads the stored content rows for this prompt; each row carries a locale together with
        // its custom (promptcontent) and system (syscontent) text.
        DynamicObject[] contentDys = contentHelper.query("promptcontent,locale,locale.number,syscontent", new QFilter[]{new QFilter("prompt", "=", dataEntity.getPkValue())});
        //判断业务语言是否为空
        boolean isSys = (boolean)getModel().getValue("issyspreset");
        boolean isDiyEmpty = false;
        // isDiyEmpty can only be true for preset records. It needs both no enabled-language row
        // with non-empty promptcontent and no non-empty value in promptlangcontent.
        if(isSys){
            int noRichEmptyCount = 0;
            InteServiceImpl intService = new InteServiceImpl();
            Set<Long> langIdList = intService.getEnabledLang().stream().map(EnabledLang::getId).map(Long::valueOf).collect(Collectors.toSet());
            for (DynamicObject contentDy : contentDys) {
                String promptContent = contentDy.getString("promptcontent");
                // The locale id is compared as a Long against the enabled language ids, which were
                // parsed from their string form; rows for disabled languages are ignored.
                if(!StringUtils.isEmpty(promptContent) && langIdList.contains(contentDy.getLong("locale.id"))){
                    noRichEmptyCount++;
                }
            }
            boolean isLangEmpty = false;
            if(CollectionUtils.isEmpty(dataEntity.getLocaleString("promptlangcontent"))) {
                isLangEmpty = true;
            }else{
                int noEmptyCount = 0;
                for (Map.Entry<String, String> entry : dataEntity.getLocaleString("promptlangcontent").entrySet()) {
                    if(!HRStringUtils.isEmpty(entry.getValue())) {
                        noEmptyCount++;
                    }
                }
                if(noEmptyCount==0){
                    isLangEmpty = true;
                }
            }
            // Example: two enabled languages whose rows have empty promptcontent, and
            // promptlangcontent {zh_CN: ""}. Both counts stay 0, so isDiyEmpty becomes true.
            if(noRichEmptyCount == 0 && isLangEmpty){
                isDiyEmpty = true;
            }
        }
        //系统文案不为空且自定义文案为空时，用系统文案回填
        ILocaleString sysLangText = dataEntity.getLocaleString("syslangcontent");
        boolean isSysLangEmpty = HRStringUtils.isEmpty(sysLangText.getLocaleValue());
        // The plain-text custom field is backfilled from the system text only when the system text
        // is non-empty and all custom content is empty.
        if(!isSysLangEmpty && isDiyEmpty){
            this.getModel().setValue("promptlangcontent",sysLangText);
        }
        if (ArrayUtils.isNotEmpty(contentDys)) {
            Map<String, Map<String, Object>> localeContent = Maps.newHashMapWithExpectedSize(4);
            Hint hint = this.getControl("hintap");
            RichTextEditor edit = this.getView().getControl("promptcontent");
            for (DynamicObject contentDy : contentDys) {
                String sysContent  = contentDy.getString("syscontent");
                String diyContent = contentDy.getString("promptcontent");
                Map<String, Object> contentMap = Maps.newHashMapWithExpectedSize(4);
                // Rich custom content is copied from syscontent only when custom content is empty
                // and there is no plain system text, so a preset record is backfilled one way or
                // the other, not both.
                if(isDiyEmpty && isSysLangEmpty){
                    diyContent = sysContent;
                }
                // Each locale's map pairs "1" with the system text and "2" with the custom text,
                // the same codes selectcontent uses.
                contentMap.put("2",diyContent);
                contentMap.put("1",sysContent);
                // Keyed by locale id as a string; a second row with the same locale would
                // overwrite the first.
                localeContent.put(contentDy.getString("locale.id"), contentMap);
                //设置当前登录语言系统提示初始值
                if(Objects.equals(Lang.get().name(), contentDy.getString("locale.number"))){
                    hint.setHintContent(StringUtils.isEmpty(sysContent) ? "" : sysContent);
                    this.getPageCache().put("syscontent",sysContent);
                    if(!StringUtils.isEmpty(diyContent)) {
                        edit.setText(diyContent);
                    }
                }
            }
            // Stored as JSON of the form {localeId: {"1": system, "2": custom}}. With no content
            // rows nothing is cached and the hint is left as it was.
            getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
        }
    }
    private void setSelectContent(){
        String value =(String) getModel().getValue("selectcontent");
        // Sets "2" (custom) only when the value is null or empty, so a saved choice is kept.
        if(StringUtils.isEmpty(value)){
            getModel().setValue("selectcontent","2");
        }
    }

    /**
     * @description 动态修改页面标题
     */
    private void setCaption(boolean isSysPreset, OperationStatus status,boolean isSelectSys){
        String captionStr;
        // Viewing with the system choice gives the "系统文案" caption, and editing a preset record
        // gives "文案配置". Any other case, such as viewing a preset record with selectcontent "2",
        // returns without changing the caption.
        if(OperationStatus.VIEW.equals(status) && isSelectSys){
            captionStr= ResManager.loadKDString("系统文案","PromptInitPlugin_1",
                "hrmp-hrcs-formplugin",new Object[0]);
        }else if(isSysPreset && !OperationStatus.VIEW.equals(status)){
            captionStr= ResManager.loadKDString("文案配置","PromptInitPlugin_0",
                "hrmp-hrcs-formplugin",new Object[0]);
        }else{
            return;
        }
        Map<String,Object> captionMap = Maps.newHashMapWithExpectedSize(3);
        Map<String,Object> caption = Maps.newHashMapWithExpectedSize(3);
        // The text is keyed only under the current language name before being pushed into the
        // advconap control's metadata.
        captionMap.put(Lang.get().name(),captionStr);
        caption.put("text",captionMap);
        this.getView().updateControlMetadata("advconap",caption);
    }
}
