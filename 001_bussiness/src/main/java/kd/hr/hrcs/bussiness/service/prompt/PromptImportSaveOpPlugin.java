/*
 * After the prompt import save transaction, writes each imported prompt's rich text into
 * hrcs_promptcontent. It creates or updates one row per prompt and language, taking the texts from
 * the operation option rather than from the saved entities.
 */
package kd.hr.hrcs.bussiness.service.prompt;

import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hrcs_prompt importsave
 * 提示语导入保存：按语言保存导入的富文本内容。
 */
public class PromptImportSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * The "richText" option maps each prompt number to its rich text per language number, as the
     * import collects it; each saved prompt gets one hrcs_promptcontent row per language given,
     * the stored row of that language being overwritten.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        RefObject<String> richText = new RefObject<>();
        // When the operation carries no richText option, nothing is written.
        if (!getOption().tryGetVariableValue("richText", richText)) {
            return;
        }
        Map<String, Map<String, String>> richTextMap = SerializationUtils.fromJsonString(richText.getValue(), Map.class);
        if (richTextMap == null) {
            return;
        }
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        HRBaseServiceHelper languageHelper = new HRBaseServiceHelper("inte_language");
        for (DynamicObject prompt : e.getDataEntities()) {
            // Prompts are matched by number; a prompt missing from the map keeps its stored
            // content unchanged.
            Map<String, String> contents = richTextMap.get(prompt.getString("number"));
            if (contents == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : contents.entrySet()) {
                // Looks up the existing row by prompt id and language number, so a repeated import
                // overwrites it instead of adding a second row.
                DynamicObject content = contentHelper.loadDynamicObject(new QFilter[]{
                        new QFilter("prompt", "=", prompt.getPkValue()), new QFilter("locale.number", "=", entry.getKey())});
                if (content == null) {
                    content = contentHelper.generateEmptyDynamicObject();
                    content.set("prompt", prompt);
                    // A new row is tied to the prompt and to the inte_language row whose number is
                    // the map key.
                    content.set("locale", languageHelper.loadDynamicObject(new QFilter("number", "=", entry.getKey())));
                }
                content.set("promptcontent", entry.getValue());
                // Each language is saved on its own, so texts saved before a later failure stay
                // written.
                contentHelper.saveOne(content);
            }
        }
    }
}
