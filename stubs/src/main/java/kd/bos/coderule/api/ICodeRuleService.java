// Stand-in for the host platform: the code-rule service that numbers new bills. The stand-in's
// rule for every entity: its number in capitals, the date and a sequence per entity and day.
package kd.bos.coderule.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class ICodeRuleService {

    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    public String getNumber(String entityNumber, DynamicObject data, String orgId) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int seq = SEQUENCES.computeIfAbsent(entityNumber + day, key -> new AtomicInteger()).incrementAndGet();
        return entityNumber.toUpperCase() + "-" + day + String.format("%04d", seq);
    }
}
