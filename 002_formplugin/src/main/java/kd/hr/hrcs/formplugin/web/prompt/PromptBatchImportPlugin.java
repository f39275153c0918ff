/*
 * Listens to prompt bill batch import and carries each bill's rich prompt content past validation
 * into the save. afterInitContext picks "importsave" as the submit operation.
 * beforeTemplateValidate exempts the per-language "promptcontent" columns from template checks.
 * afterValidate collects each bill's promptcontent JSON into the shared custom parameter
 * "richText", keyed by bill number. beforeCallOperation serializes that map into an operation
 * variable for "hrcs_prompt", so afterValidate must run first for the variable to carry content.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.prompt.PromptImportService;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * hrcs_promptimport
 * 提示语单据批量导入监听扩展。
 */
@ExcludeFromJacocoGeneratedReport
public class PromptBatchImportPlugin implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(PromptBatchImportPlugin.class);

    @Override
    public void beforeCreateHeaderColumn(final BeforeCreateHeaderColumnEventArgs args) {
        PromptImportService.addField(args.getHeaderWriterFormats());
    }

    @Override
    public void beforeTemplateValidate(final BeforeTemplateValidateEventArgs args) {
        // One ignored key is built per enabled language. For example, a language numbered "en"
        // yields "promptcontent.en", all listed under entity "hrcs_prompt".
        Map<String, List<String>> ignoreValidateMap = Maps.newHashMapWithExpectedSize(10);
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLang = intService.getEnabledLang();
        List<String> list = Lists.newArrayListWithExpectedSize(enabledLang.size());
        for (EnabledLang lang : enabledLang) {
            String key = "promptcontent." + lang.getNumber();
            list.add(key);
        }
        ignoreValidateMap.put("hrcs_prompt", list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    @Override
    public void afterValidate(final AfterValidateEventArgs args) {
        List<ImportBillData> billData = args.getBillDatas();
        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        if (!CollectionUtils.isEmpty(billData)) {
            // An existing map is reused, so entries accumulate over successive calls. A new one is
            // created only when none is stored yet.
            Map<String, JSONObject> richTextMap = (Map<String, JSONObject>) customParams.get("richText");
            if (richTextMap == null) {
                richTextMap = Maps.newHashMapWithExpectedSize(1000);
            }
            for (ImportBillData billDatum : billData) {
                JSONObject jsonObject = billDatum.getData();
                // Bills without promptcontent still get an empty JSON object. A bill number seen
                // twice keeps the later content.
                JSONObject entityData = jsonObject.getJSONObject("hrcs_prompt");
                JSONObject promptContent = entityData.getJSONObject("promptcontent");
                promptContent = promptContent == null ? new JSONObject() : promptContent;
                richTextMap.put(entityData.getString("number"), promptContent);
            }
            // The map is written back so that one created just above is visible to
            // beforeCallOperation.
            customParams.put("richText", richTextMap);
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        OperateOption operateOption = OperateOption.create();
        // The whole map travels as one JSON string in variable "richText", attached to the
        // "hrcs_prompt" operation options.
        operateOption.setVariableValue("richText", SerializationUtils.toJsonString(args.getCustomParams().get("richText")));
        operateOptions.put("hrcs_prompt", operateOption);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        args.setSubmitOP("importsave");
    }
}
