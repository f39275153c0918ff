// Stand-in for the host platform: permission settings. Whether the validity period of role
// assignments is checked is the parameter "enablevalidatetime" of the app "perm" (a session's
// appParams), whether the permission log is kept its parameter "enablepermlog"; both off when not
// set. An admin is a user in an admin group (perm_useradmingroup).
package kd.bos.permission.cache.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.Host;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static boolean isEnableValidateTime() {
        Map<String, Object> params = Host.getAppParams("perm");
        return params != null && Boolean.TRUE.equals(params.get("enablevalidatetime"));
    }

    public static boolean isEnablePermLog() {
        Map<String, Object> params = Host.getAppParams("perm");
        return params != null && Boolean.TRUE.equals(params.get("enablepermlog"));
    }

    /** Entity number to entity name, of every entity (bos_entityobject). */
    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> names = new LinkedHashMap<>();
        Queries.query("bos_entityobject", "number, name", null, null, -1).forEach(entity -> names.put(entity.getString("number"), entity.getString("name")));
        return names;
    }

    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /** Cancels the opening of the form, with a message, when the current user is in no admin group. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (Store.query("perm_useradmingroup", new QFilter("user", "=", RequestContext.get().getCurrUserId())).isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您不是管理员，无权打开此页面。", "PermCommonUtil_0", "bos-permission-cache"));
        }
    }

    /** The id of the app given by its id or its number; the text as given when no app has it. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        DynamicObjectCollection apps = Queries.query("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))}, null, 1);
        return apps.isEmpty() ? appIdOrNumber : apps.get(0).getString("id");
    }
}
