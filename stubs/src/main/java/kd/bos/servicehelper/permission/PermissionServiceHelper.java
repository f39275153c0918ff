// Stand-in for the host platform: function permissions. A user has a permission item on an
// entity of an app when a row of perm_userfuncperm (user, bizapp, entitytype, permitem) grants it.
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !Store.query("perm_userfuncperm", new QFilter("user", "=", userId), new QFilter("bizapp", "=", appId),
                new QFilter("entitytype", "=", entityNumber), new QFilter("permitem", "=", permItemId)).isEmpty();
    }

    /** A super user is named by a row of perm_superuser. */
    public static boolean isSuperUser(long userId) {
        return !Store.query("perm_superuser", new QFilter("user", "=", userId)).isEmpty();
    }
}
