// Stand-in for the host's HR layer: publishes business messages (actions) to the message center.
// Nothing subscribes here: a published action is kept and shown.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = new ArrayList<>();

    private HRProducerServiceHelper() {
    }

    public static synchronized void publishAction(Map<String, Object> actionInfo) {
        PUBLISHED.add(new LinkedHashMap<>(actionInfo));
        Host.show("action published: msgNumber " + actionInfo.get("msgNumber") + ", tag " + actionInfo.get("msgTag")
                + ", actionId " + actionInfo.get("actionId"));
    }

    /** The actions published since the host started (what a subscriber would get). */
    public static synchronized List<Map<String, Object>> getPublished() {
        return new ArrayList<>(PUBLISHED);
    }
}
