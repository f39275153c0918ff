/*
 * Shared helpers for the msgcenter tests. load reads a session JSON from ../examples, drops its
 * steps, loads the rest into the host and clears queued output. shown reports whether any output
 * queued since the last drain contains a given fragment.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Runner;

/** The rows of a message-center session (examples/msg*.json), and what the user was shown. */
public final class MsgTestData {

    private MsgTestData() {
    }

    public static void load(String session) {
        try {
            // The path is relative to the working directory, and UTF-8 decoding keeps the Chinese
            // texts comparable.
            JSONObject json = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/" + session)), StandardCharsets.UTF_8));
            json.remove("steps");
            Runner.load(json);
            // Clearing setup output stops it from satisfying later shown checks.
            Host.drainShown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean shown(String text) {
        // Drains every queued line even when nothing matches. Two checks on one action's output
        // therefore need a single drainShown instead.
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }
}
