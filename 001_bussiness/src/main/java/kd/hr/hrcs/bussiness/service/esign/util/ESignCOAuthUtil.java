package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Company authorisations (`hrcs_esigncoauth`): a company that signs through another company's
 * app with a provider (`authapp`).
 */
public class ESignCOAuthUtil {

    /**
     * One helper, shared by every call.
     */
    private static final HRBaseServiceHelper CO_AUTH = new HRBaseServiceHelper("hrcs_esigncoauth");

    private ESignCOAuthUtil() {
    }

    /** The company's authorisation under the app, or null. */
    public static DynamicObject getCOAuthDyn(String corpNumber, String appNumber) {
        // Both numbers must match. authapp.corporate.id is loaded so callers reach the app's
        // company without another query.
        return CO_AUTH.queryOne("id,corporate,authapp,authapp.corporate.id", new QFilter[] {
                new QFilter("corporate.number", QFilter.equals, corpNumber), new QFilter("authapp.number", QFilter.equals, appNumber)});
    }
}
