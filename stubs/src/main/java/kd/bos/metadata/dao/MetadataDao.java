// Stand-in for the host platform: the form metadata store; a form's number by its id (forms and
// entities are bos_entityobject rows, whose ids are their numbers).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MetadataDao {

    private MetadataDao() {
    }

    public static String getNumberById(String id) {
        DynamicObject form = Store.load("bos_entityobject", id);
        return form == null ? null : form.getString("number");
    }
}
