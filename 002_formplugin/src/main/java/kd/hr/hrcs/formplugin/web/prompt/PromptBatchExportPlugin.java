/*
 * Listens to prompt bill batch export and delegates both steps to PromptImportService. It adds
 * extra header columns before headers are written, then fills their content into the template rows
 * before the data is written, matching the import's header columns.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import java.util.List;
import java.util.Map;

import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hrcs.bussiness.service.prompt.PromptImportService;

/**
 * 提示语单据批量导出监听扩展。
 */
public class PromptBatchExportPlugin implements HRExportPlugin {

    @Override
    public void beforeCreateHeaderColumn(final BeforeCreateHeaderColumnEventArgs args) {
        PromptImportService.addField(args.getHeaderWriterFormats());
    }

    @Override
    public void beforeWriteData(final BeforeWriteDataEventArgs args) {
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        PromptImportService.writeContentData(tplDataRows);
    }
}
