// Stand-in for the host platform: entries for the base-data log of a kind (e.g. the permission log).
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String type;
    private final List<Map<String, Object>> entries;
    private final boolean async;

    public BDLogInfo(String type, List<Map<String, Object>> entries, boolean async) {
        this.type = type;
        this.entries = entries;
        this.async = async;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public boolean isAsync() {
        return async;
    }
}
