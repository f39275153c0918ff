package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

/** The rows of examples/perminit-forms.json: record 900 with role base, function, dimension and data-range entries, record 901 with user entries. */
final class PermInitSession {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private PermInitSession() {
    }

    static void load() {
        try {
            JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/perminit-forms.json")), StandardCharsets.UTF_8));
            // The steps entry is removed, so only the rest of the session reaches Runner.load.
            session.remove("steps");
            Runner.load(session);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a viewer on a record; returns the run-time columns it printed. */
    static String open(String form, String recordId) {
        // Drains first, so the returned text holds only what opening printed.
        Host.drainShown();
        // A null recordId opens the form with no parameters at all. Map.of would reject a null
        // value.
        Runner.open(form, OperationStatus.ADDNEW, null, recordId == null ? null : Map.of("recordId", recordId));
        return String.join("\n", Host.drainShown());
    }

    /** The rows of the entry on the form on top, as the store prints them. */
    static List<String> rows(String entry) {
        FormView view = Host.top();
        // Reads from the form on top, which is the one the last open left there.
        return view.getModel().getEntryEntity(entry).stream().map(PermInitSession::print).toList();
    }

    private static String print(DynamicObject row) {
        return kd.bos.host.Rows.print(row);
    }
}
