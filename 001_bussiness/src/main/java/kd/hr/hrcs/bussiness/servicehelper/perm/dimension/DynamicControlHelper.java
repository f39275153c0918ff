package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Struct projects (haos_structproject) of the dimensions that are controlled per struct project.
 */
public class DynamicControlHelper {

    /** The struct projects with the given numbers (id, number, name), ordered by number. */
    public static List<DynamicObject> sortStructProjectsByNumber(Set<String> numbers) {
        return Arrays.asList(new HRBaseServiceHelper("haos_structproject").query("id,number,name",
                new QFilter[] {new QFilter("number", "in", numbers)}, "number"));
    }
}
