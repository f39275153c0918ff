package kd.hr.hrcs.bussiness.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The entities an app offers for permission assignment.
 */
public class QueryEntitiesUtil {

    /**
     * The entities (id, number) of the app, its own or published to it (perm_bizobjapp), whose
     * permissions are controlled (not nopermctrl), ordered by number.
     */
    public DynamicObject[] getAllowedEntities(String appId) {
        // Numbers of the entities published to the app through perm_bizobjapp.
        Set<String> published = Arrays.stream(new HRBaseServiceHelper("perm_bizobjapp").queryOriginalArray("bizobj.number",
                new QFilter[] {new QFilter("bizapp", "=", appId)})).map(row -> row.getString("bizobj.number")).collect(Collectors.toSet());
        // Either the entity belongs to this app or it is published to it.
        QFilter inApp = new QFilter("bizappid", "=", appId).or(new QFilter("number", "in", published));
        // Sorted by number, so the list keeps the same order between calls.
        return new HRBaseServiceHelper("bos_entityobject").query("id,number",
                new QFilter[] {inApp, new QFilter("nopermctrl", "=", Boolean.FALSE)}, "number");
    }
}
