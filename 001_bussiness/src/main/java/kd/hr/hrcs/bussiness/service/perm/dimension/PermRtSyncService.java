package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

/**
 * Keeps roles whole when related permission items may no longer be assigned on their own: such an
 * item is then granted with its main item, so every role holding the main item must hold it too.
 */
public class PermRtSyncService {

    private PermRtSyncService() {
    }

    /**
     * Per role id, the related permissions (entity, app, item number) the role lacks although it
     * holds their main permission. related carries each related permission with its main one
     * (the m* fields); mains lists the main permissions.
     */
    public static Map<String, List<RelatePermInfo>> calcRtPermRole(List<RelatePermInfo> related, List<RelatePermInfo> mains) {
        // permIds maps a permission id to the form the keys below compare. The main and related
        // keys pass their ids through it, but the grant keys use the query's perm id as it is.
        // Both must come out alike for contains to match.
        Map<String, String> permIds = PermRelateServiceHelper.getPermInfo();
        Set<String> apps = new HashSet<>(16);
        Set<String> entities = new HashSet<>(16);
        Set<String> items = new HashSet<>(16);
        for (RelatePermInfo main : mains) {
            apps.add(main.getmAppId());
            entities.add(main.getmEntityNum());
            items.add(permIds.get(main.getmPermId()));
        }
        for (RelatePermInfo rp : related) {
            apps.add(rp.getAppId());
            entities.add(rp.getEntityNum());
            items.add(permIds.get(rp.getPermId()));
        }
        // A LinkedHashMap keeps roles in the order the query returned them, and the result follows
        // that order.
        Map<String, Set<String>> grantsByRole = new LinkedHashMap<>(16);
        for (RelatePermInfo grant : UserRoleServiceHelper.queryRoleIdSetByPermItemSet(apps, entities, items, new ArrayList<>(0))) {
            // Key form is "app|entity|permId". For example, a role holding app a, entity e and
            // item p1 gets "a|e|p1". A related entry whose main is p1 and whose own item is p2 is
            // then missing for that role unless "a|e|p2" is held too.
            grantsByRole.computeIfAbsent(grant.getRoleId(), key -> new HashSet<>(16))
                    .add(grant.getAppId() + "|" + grant.getEntityNum() + "|" + grant.getPermId());
        }
        Map<String, List<RelatePermInfo>> missing = new LinkedHashMap<>(16);
        // Only roles the query returned for the collected apps, entities and items are checked. A
        // role holding none of them never appears.
        grantsByRole.forEach((roleId, grants) -> {
            for (RelatePermInfo rp : related) {
                String main = rp.getmAppId() + "|" + rp.getmEntityNum() + "|" + permIds.get(rp.getmPermId());
                String own = rp.getAppId() + "|" + rp.getEntityNum() + "|" + permIds.get(rp.getPermId());
                List<RelatePermInfo> lacking = missing.computeIfAbsent(roleId, key -> new ArrayList<>(4));
                // Whether a role lacks an item is judged on the mapped key. The duplicate test
                // uses the raw app, entity and perm id, so a related permission listed under
                // several mains is added to a role only once.
                if (grants.contains(main) && !grants.contains(own) && lacking.stream().noneMatch(it -> it.getAppId().equals(rp.getAppId())
                        && it.getEntityNum().equals(rp.getEntityNum()) && it.getPermId().equals(rp.getPermId()))) {
                    lacking.add(new RelatePermInfo(rp.getEntityNum(), rp.getAppId(), rp.getPermId(), roleId));
                }
            }
        });
        // computeIfAbsent leaves an empty list for every queried role. Dropping those means the
        // result holds only roles that need items added, and it is empty when none do.
        missing.values().removeIf(List::isEmpty);
        return missing;
    }

    /** Writes an operation log of the app's entity; a failed one carries its error text. */
    public static void writeOpLog(boolean success, String appId, String entity, String opName, String desc, String errorMsg) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        // The error text is appended only on failure and only when present, giving "desc:
        // errorMsg". Otherwise the description stands alone.
        info.setOpDescription(success || errorMsg == null ? desc : desc + ": " + errorMsg);
        info.setBizObjID(entity);
        info.setBizAppID(appId);
        info.setUserID(RequestContext.get().getCurrUserId());
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
