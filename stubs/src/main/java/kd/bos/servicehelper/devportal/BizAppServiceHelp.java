// Stand-in for the host platform: the app an entity (bos_entityobject) belongs to.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app of the entity, or null when the entity is not known. */
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObjectCollection entities = Queries.query("bos_entityobject", "bizapp.id as app",
                new QFilter[] {new QFilter("number", "=", formNumber)}, null, 1);
        return entities.isEmpty() ? null : entities.get(0).getString("app");
    }

    /** The app (bos_devportal_bizapp) of the form (a bos_entityobject id), or null. */
    public static kd.bos.dataentity.entity.DynamicObject getBizAppByFormID(String formId) {
        String appId = getAppIdByFormNum(kd.bos.metadata.dao.MetadataDao.getNumberById(formId));
        return appId == null ? null : kd.bos.host.Store.load("bos_devportal_bizapp", appId);
    }
}
