package kd.hr.hrcs.bussiness.service.perm.check;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The data of examples/permcheck.json: users 1001 (roles R1 by admin org, R2 by data rule), 1002 (R3, custom) and 1003 (R1). */
final class PermCheckSession {

    static final String APP = "1HBPM";
    static final String ENTITY = "hbpm_positionhr";
    static final String VIEW = "47150e89000000ac";

    private PermCheckSession() {
    }

    /**
     * The file is parsed anew on every call, so a test may edit the returned tree before
     * Runner.load without touching other tests. OrderedField keeps the key order of the file.
     */
    static JSONObject session() {
        try {
            // The path is relative to the working directory.
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permcheck.json")), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void load() {
        Runner.load(session());
    }

    /** The ids of the entity's rows that pass the filter (all rows for null). */
    static Set<Long> ids(String entity, QFilter filter) {
        // A TreeSet gives sorted iteration, and equality with Set.of still compares contents only.
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalCollection("id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
