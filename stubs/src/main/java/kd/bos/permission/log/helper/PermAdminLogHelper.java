// Stand-in for the host platform's permission module: the image of an admin group's permissions
// that its permission log keeps before and after a save: the group (perm_admingroup), its
// function permissions (perm_admingroupfunperm) and its apps (perm_admingroupapp), read from the
// store as text.
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class PermAdminLogHelper {

    private PermAdminLogHelper() {
    }

    /** The group's permissions now; after a save (isAfter) the image taken before is not part of it. */
    public static String adminGroupPermSaveImage(long adminGroupId, String lang, boolean isAfter, String preData) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject group : Queries.query("perm_admingroup", "number, name", new QFilter[] {new QFilter("id", "=", adminGroupId)}, null, 1)) {
            lines.add("group " + group.getString("number") + " " + group.getString("name"));
        }
        QFilter ofGroup = new QFilter("usergroup", "=", adminGroupId);
        for (DynamicObject perm : Queries.query("perm_admingroupfunperm", "app, entitynum, permitem", new QFilter[] {ofGroup}, "app, entitynum, permitem", -1)) {
            lines.add("function " + perm.get("app") + "/" + perm.get("entitynum") + "/" + perm.get("permitem"));
        }
        for (DynamicObject app : Queries.query("perm_admingroupapp", "app", new QFilter[] {ofGroup}, "app", -1)) {
            lines.add("app " + app.get("app"));
        }
        return String.join("\n", lines);
    }
}
