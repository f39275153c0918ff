/*
 * Supports exporting prompts together with their rich-text content in each enabled language.
 * addField widens the hrcs_prompt header with one promptcontent.<language number> column per
 * enabled language and shifts later header blocks to the right. writeContentData then fills those
 * cells in each data row. It finds the prompt by the number in cell 0 and reads that prompt's
 * hrcs_promptcontent rows by locale. The column keys that addField writes are the keys
 * writeContentData matches on.
 */
package kd.hr.hrcs.bussiness.service.prompt;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

/**
 * 提示信内容导入服务
 */
public class PromptImportService {

    /**
     * 需要在业务实体动态添加富文本多语字段
     */
    public static void addField(List<ExportHeaderWriterFormat> headerWriterFormats) {
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLang = intService.getEnabledLang();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            if (!"hrcs_prompt".equals(headerWriterFormat.getEnityName())) {
                continue;
            }
            for (EnabledLang lang : enabledLang) {
                // With enabled languages numbered zh_CN and en_US, this adds the keys
                // promptcontent.zh_CN and promptcontent.en_US.
                String key = "promptcontent." + lang.getNumber();
                headerWriterFormat.getFields().add(key);
                Map<String, Object> property = Maps.newHashMapWithExpectedSize(10);
                property.put("DisplayName", ResManager.loadKDString("富文本文案(%s)", "PromptBatchImportPlugin_0", "hrmp-hrcs-formplugin", new Object[]{lang.getName()}));
                property.put("InputType", "varchar");
                property.put("PropType", null);
                headerWriterFormat.getProperties().put(key, property);
            }
            if (!CollectionUtils.isEmpty(headerWriterFormat.getNext())) {
                // Following header blocks must start after the added columns: with 3 enabled
                // languages, a block starting at column 10 moves to column 13.
                headerWriterFormat.getNext().forEach(n -> n.setStartColNumber(n.getStartColNumber() + enabledLang.size()));
            }
        }
    }

    /**
     * 写实际多语内容
     *
     * @param tplDataRows 行数据
     */
    public static void writeContentData(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        Set<String> promptNumberSet = Sets.newHashSetWithExpectedSize(tplDataRows.size());
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            // Cell 0 of each row is read as the prompt number, and its "val" is cast to String.
            Map<String, Object> map = row.get(0);
            promptNumberSet.add((String) map.get("val"));
        }
        DynamicObject[] prompts = PromptServiceHelper.getPrompts(promptNumberSet);
        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(prompts.length);
        Map<String, Long> promptIdMap = Maps.newHashMapWithExpectedSize(prompts.length);
        for (DynamicObject prompt : prompts) {
            long id = prompt.getLong("id");
            promptIdSet.add(id);
            // The number-to-id map lets each row be matched to the content grouped by prompt id
            // below.
            promptIdMap.put(prompt.getString("number"), id);
        }
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        DynamicObject[] promptContent = contentHelper.query("promptcontent,contenttext,locale,prompt", new QFilter[]{new QFilter("prompt", "in", promptIdSet)});
        // Grouping content rows by prompt id means each row's locale map is built from its own
        // prompt only.
        Map<Long, List<DynamicObject>> contentGroup = Arrays.stream(promptContent).collect(Collectors.groupingBy(pc -> pc.getLong("prompt")));
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            Map<String, Object> numMap = row.get(0);
            String number = (String) numMap.get("val");
            // A number with no prompt gives a null id, and the group lookup then yields null, so
            // the row is skipped like a prompt without content.
            Long id = promptIdMap.get(number);
            List<DynamicObject> contents = contentGroup.get(id);
            if (contents == null) {
                continue;
            }
            // Keyed by locale number; two content rows of one prompt with the same locale number
            // make toMap throw IllegalStateException.
            Map<String, String> contentMap = contents.stream().collect(Collectors.toMap(ct -> ct.getString("locale.number"), ct -> ct.getString("promptcontent")));
            for (Map.Entry<Integer, Map<String, Object>> entry : row.entrySet()) {
                Map<String, Object> map = entry.getValue();
                String key = (String) map.get("key");
                if (key.startsWith("promptcontent.")) {
                    // The suffix after the last dot is the locale, so promptcontent.en_US reads
                    // the contentMap entry en_US; a locale with no content writes null into val.
                    String localeNum = key.substring(key.lastIndexOf(".") + 1);
                    String content = contentMap.get(localeNum);
                    map.put("val", content);
                }
            }
        }
    }
}
