/*
 * Reads rows of the prompt import sheet. It rewrites every cell of the first row into a localized
 * title followed by " # hrcs_promptimport" and then hands each row to the standard batch import
 * handling.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * hrcs_promptimport
 * 提示语单据导入页监听扩展。
 */
@ExcludeFromJacocoGeneratedReport
public class PromptBatchImportSheetHandler extends BatchImportSheetHandler {

    public PromptBatchImportSheetHandler(final ImportContext ctx, final MainEntityType mainEntityType, final String url) {
        super(ctx, mainEntityType, url);
    }

    @Override
    public void handleRow(final SheetHandler.ParsedRow row) {
        // Empty rows return early and never reach the base handler.
        if (row.isEmpty()) {
            return;
        }
        if (row.getRowNum() == 0) {
            row.getData().entrySet().forEach(entry -> {
                String title = ResManager.loadKDString("提示语引入", "PromptBatchImportSheetHandler_0", "hrmp-hrcs-formplugin",
                        new Object[0]);
                // For example, with a title of "T" each cell becomes "T # hrcs_promptimport",
                // whatever it held before.
                entry.setValue(title + " # " + "hrcs_promptimport");
            });
        }
        super.handleRow(row);
    }
}
