package kd.hr.hrcs.bussiness;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Seeds the host with the rows of the dynamic permission sessions (examples/dynaperm.json, dynascheme.json). */
public final class DynaPermSession {

    private DynaPermSession() {
    }

    public static JSONObject load() {
        return load("dynaperm");
    }

    public static JSONObject load(String name) {
        try {
            // The path is relative to the module directory, so tests must run from there; an
            // unreadable file becomes IllegalStateException.
            JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/" + name + ".json")), StandardCharsets.UTF_8));
            // Steps are calls for tests to make, not rows, so only the rows reach the host.
            session.remove("steps");
            Runner.load(session);
            return session;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a service method as a session step does, with arguments written as JSON. */
    public static Object call(String target, String jsonArgs) {
        return Runner.call(target, JSON.parseArray(jsonArgs));
    }
}
