package kd.hr.hrcs.formplugin.web.perm.init.task;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化模板导出任务
 * Writes the user-permission template (import flag "userRole": the current user's viewable roles)
 * or the role template, and reports its URL as exportUrl for the record's download.
 */
public class PermInitTemplateExportTask extends AbstractPermTask {

    @Override
    protected void doExecute(RequestContext requestContext, Map<String, Object> param,
            Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        // Any other importFlag, a missing one included, writes the role template.
        String url = "userRole".equals(param.get("importFlag"))
            ? PermSheetHelper.getTemplateExcelWriter(feedbackProgress).flush(
                ResManager.loadKDString("用户权限模板", "PermInitTemplatePlugin_2", "hrmp-hrcs-formplugin"), 7200)
            : PermSheetHelper.getRoleTemplateExcelWriter(feedbackProgress).flush(
                ResManager.loadKDString("角色权限模板", "PermInitTemplatePlugin_3", "hrmp-hrcs-formplugin"), 7200);
        // The URL goes out as custom data while the export runs, so it arrives before the base
        // class reports "complete".
        Map<String, Object> data = new HashMap<>(1);
        data.put("exportUrl", url);
        feedbackCustomdata(data);
    }
}
