package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.formplugin.web.perm.init.task.AbstractPermTask;

import org.apache.commons.lang3.tuple.Triple;

/** A small export task for the export progress form: reports 40 of 100, then its file, or fails when asked. */
public class DemoPermExportTask extends AbstractPermTask {

    @Override
    protected void doExecute(RequestContext requestContext, Map<String, Object> param,
            Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // Progress goes out before the failure check, so a failing run still reports 40 of 100
        // first.
        feedbackProgress.accept(Triple.of("解析中", 100L, 40L));
        if (param.containsKey("failWith")) {
            throw new KDBizException((String) param.get("failWith"));
        }
        String url = "tempfile/" + param.get("entityname") + ".xlsx";
        // Both keys get the same path, e.g. entityname hrcs_perminitrecord gives
        // tempfile/hrcs_perminitrecord.xlsx.
        feedbackCustomdata(Map.of("downloadurl", url, "exportUrl", url));
    }
}
