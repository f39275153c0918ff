/*
 * Shows a prompt's text in a hint control, with a combo to switch languages. On new data it reads
 * the prompt id and an optional business object name from the show parameters. It then builds a
 * map from language id to rendered text, fills the locale combo with the enabled languages,
 * selects the login language and shows its text. The map is stored as JSON in the page cache under
 * "LocaleContent", so propertyChanged can swap the hint text when another language is picked
 * without querying again.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

/**
 * 键値字段提示查看
 */
@ExcludeFromJacocoGeneratedReport
public class PromptViewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long promptPkValue = (Long) this.getView().getFormShowParameter().getCustomParam("prompt");
        String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("businessobject");

        // 获取当前键值字段所有的多语信息键值配置项内容
        final HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // Each row holds both the custom and the system text for one locale; selectcontent below
        // decides which of the two is used.
        DynamicObject[] contentColl = contentHelper.query("promptcontent,locale,syscontent",
            new QFilter[] {new QFilter("prompt", "=", promptPkValue)});

        // 获取当前的hrcs_prompt数据包
        DynamicObject[] prompts = PromptServiceHelper.getPrompts(Lists.newArrayList(promptPkValue));
        // Requires the prompt to exist, since the first element is read without a length check.
        DynamicObject prompt = prompts[0];
        String selContent = prompt.getString("selectcontent");
        // A selectcontent of "1" selects the system text; any other value, including null, selects
        // the custom promptcontent.
        boolean isSys = "1".equals(selContent);
        // Keyed by locale id; Collectors.toMap throws IllegalStateException if two content rows
        // share the same locale.
        Map<String, String> localeContent = Arrays.stream(contentColl)
            .collect(Collectors.toMap(dy -> dy.getDynamicObject("locale").getString("id"), dy -> {
                String content =
                    isSys ? dy.getString("syscontent")
                        : dy.getString("promptcontent");
                //处理自定义变量信息
                content = PromptServiceHelper.parseDiyVariable(content);
                //处理模型变量信息
                String diyContent = content;
                // Model variables are resolved against an empty data object of the business entity
                // only when a business object name was passed; otherwise the text after
                // custom-variable parsing is kept as is.
                content = Optional.ofNullable(entityStr).map(entity -> {
                    HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(entityStr);
                    return PromptServiceHelper.parsePromptContent(entityStr, diyContent,
                        entityServiceHelper.generateEmptyDynamicObject());
                }).orElse(content);
                return content == null ? "" : content;
            }));

        // 获取当前系统所有可用的语言
        InteServiceImpl intService = new InteServiceImpl();
        // Enabled language ids are turned into Long values so they can be used as primary keys
        // when loading the inte_language records.
        Object[] langIdList = intService.getEnabledLang().stream().map(EnabledLang::getId).map(Long::valueOf).toArray();
        HRBaseServiceHelper languageHelper = new HRBaseServiceHelper("inte_language");
        DynamicObject[] languageDys = languageHelper.loadDynamicObjectArray(langIdList);
        ComboEdit combo = this.getControl("locale");
        List<ComboItem> languageList = Lists.newArrayListWithCapacity(languageDys.length);
        // 获取当前登陆人语言类型
        String currentLangId = null;
        // 当前键值字段是否为语言包
        boolean isLang = "2".equals(prompt.getString("langtype"));
        ILocaleString sysLang = prompt.getLocaleString("syslangcontent");
        ILocaleString promptLang = prompt.getLocaleString("promptlangcontent");
        // For each language this records the login language id by matching its number against
        // Lang.get(), and adds a combo item. For system or language-pack prompts it also
        // overwrites the map entry with the multilingual field's value for that language number,
        // so those values take precedence over rows from hrcs_promptcontent.
        for (DynamicObject languageDy : languageDys) {
            // 取出当前语言类型
            if (Lang.get().name().equals(languageDy.getString("number"))) {
                currentLangId = languageDy.getString("id");
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(languageDy.getLocaleString("name").getLocaleValue()));
            comboItem.setValue(languageDy.getString("id"));
            languageList.add(comboItem);
            if (isSys) {
                // System text replaces the row-based text only when the multilingual field holds
                // some value.
                if (!PromptServiceHelper.isMulLangEmpty(sysLang)) {
                    localeContent.put(languageDy.getString("id"), sysLang.get(languageDy.getString("number")));
                }
            } else if (isLang) {
                // For a language pack (langtype "2") the entry is overwritten even when that
                // language's value is missing.
                localeContent.put(languageDy.getString("id"), promptLang.get(languageDy.getString("number")));
            }
        }
        combo.setComboItems(languageList);

        // If no enabled language matches the login language, currentLangId stays null, the locale
        // field is cleared and the hint shows "".
        this.getModel().setValue("locale", currentLangId);
        // 设置弹窗控件
        Hint hint = this.getControl("hintap");
        hint.setContent(promptPkValue, localeContent.get(currentLangId) == null ? "" : localeContent.get(currentLangId));
        this.getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
    }

    /**
     * Reacts only to changes of the locale field, looking up the new value in the cached map. A
     * missing or empty text clears the hint by passing null.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String changeKey = args.getProperty().getName();
        Hint hint = this.getView().getControl("hintap");
        if ("locale".equals(changeKey)) {
            String contentCache = this.getPageCache().get("LocaleContent");
            Map<Object, String> localeContent = SerializationUtils.fromJsonString(contentCache, Map.class);
            // Only the first change in the change set is used.
            ChangeData changeData = args.getChangeSet()[0];
            String newContent = localeContent.get(changeData.getNewValue());
            hint.setConent(HRStringUtils.isNotEmpty(newContent) ? newContent : null);
        }
    }
}
