package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Runner;

/** Loads the rows, SQL and app parameters of examples/permdimension.json (or another session of the folder), without its steps. */
public final class PermDimensionSession {

    /**
     * Static helpers only; never instantiated.
     */
    private PermDimensionSession() {
    }

    public static void load() throws IOException {
        load("permdimension.json");
    }

    public static void load(String file) throws IOException {
        // The file name is resolved under "../examples/", relative to the working directory.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/" + file)), StandardCharsets.UTF_8));
        // Steps are removed so tests drive the forms themselves.
        session.remove("steps");
        Runner.load(session);
        // Discards what loading showed, so tests start with no pending messages.
        Host.drainShown();
    }
}
