/*
 * Loads the example session's rows into the host and reads back what the user was shown; it also
 * gives the enable flag of a data source row, or null when that row is absent.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** The rows and SQL of examples/permdyna.json, and what the user was shown. */
final class DynaTestData {

    private DynaTestData() {
    }

    static void load() {
        try {
            JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permdyna.json")), StandardCharsets.UTF_8));
            // Only the session's data is loaded; its recorded steps are removed first.
            session.remove("steps");
            Runner.load(session);
            // Discards whatever loading displayed, so a test's first shown() sees only its own
            // messages.
            Host.drainShown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static boolean shown(String text) {
        // Each call takes the collected messages through drainShown, and the tests match a message
        // only once after the step that shows it.
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }

    static String enable(long id) {
        DynamicObject row = Store.load("hrcs_dynadatasource", id);
        // Returns null when no data source row has that id.
        return row == null ? null : row.getString("enable");
    }
}
