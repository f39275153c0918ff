package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Privacy data retention: the data roles (hrcs_dataroleconfig), their enabled retention periods
 * (hrcs_retentionconfig) and the persons whose retention falls due (hrcs_retaineddueperson).
 */
public class PrivacyServiceHelper {

    private static final String ENTITY_RETAINED_DUE_PERSON = "hrcs_retaineddueperson";

    /** The data role with the number, or null. */
    public static DynamicObject getPrivacyObjectRole(String number) {
        return new HRBaseServiceHelper("hrcs_dataroleconfig").loadDynamicObject(new QFilter("number", "=", number));
    }

    /** The enabled retention period configurations of the data role with the number. */
    public static DynamicObject[] getRetentionPeriod(String dataRoleNumber) {
        return new HRBaseServiceHelper("hrcs_retentionconfig").loadDynamicObjectArray(new QFilter[] {
                new QFilter("role.number", "=", dataRoleNumber), new QFilter("enable", "=", "1")});
    }

    /** The id and start date of the data subjects that pass the filters, and their person where the entity has one. */
    public static DynamicObjectCollection queryDataSubject(String entityNumber, String startDateField, QFilter[] filters) {
        String fields = "id," + startDateField;
        // person is asked for only when the entity has that property, so the query doesn't fail on
        // entities without it; readers must not expect person on every row.
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("person")) {
            fields += ",person";
        }
        return QueryServiceHelper.query(entityNumber, fields, filters);
    }

    /** The "app_subject" keys of the retained-due persons already stored. */
    public static List<String> getRetainedDuePersonKeys() {
        // A null filter reads every stored row.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_RETAINED_DUE_PERSON, "bizappid,datasubjectid", null);
        List<String> keys = new ArrayList<>(rows.size());
        // Keys join app id and subject id with "_", e.g. app 12 and subject 34 give "12_34"; a
        // matching key must be built the same way.
        rows.forEach(row -> keys.add(row.getString("bizappid") + "_" + row.getString("datasubjectid")));
        return keys;
    }

    public static void saveRetainedDuePerson(DynamicObjectCollection retainedDuePersons) {
        // One save for the whole collection; an empty collection saves an empty array.
        SaveServiceHelper.save(retainedDuePersons.toArray(new DynamicObject[0]));
    }
}
