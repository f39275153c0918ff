package kd.hr.hrcs.bussiness.service.esign.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Company e-seals (`hrcs_esigncoseal`): a company's seal of a type with a provider, and the
 * companies they belong to.
 */
public class ESignCOSealMgrUtil {

    private ESignCOSealMgrUtil() {
    }

    /** The company's (legal entity's) seal of this type with the provider, or null. */
    public static DynamicObject querySealBySealType(Long spId, Long lawEntityId, Long sealTypeId) {
        return ESignDBServiceUtil.eSignCOSealService.queryOne("id,sealid,corporate,esignapp", new QFilter[] {
                new QFilter("esignsp", QFilter.equals, spId), new QFilter("corporate", QFilter.equals, lawEntityId),
                new QFilter("sealtype", QFilter.equals, sealTypeId)}, "id");
    }

    /** The id of the company (legal entity) with this number, or null. */
    public static Long getCorporateId(String corpNumber) {
        DynamicObject corp = new HRBaseServiceHelper("hbss_lawentity").queryOne("id", new QFilter("number", QFilter.equals, corpNumber));
        return corp == null ? null : corp.getLong("id");
    }

    /**
     * The authorised (authstatus "1"), enabled free-sign authorisations of the company's seals to the
     * main company, by their key (buildFreeSignInfoKey).
     */
    public static Map<String, DynamicObject> getAuthAllSeals(Long spId, Long corpId, Long mainCorpId, String openCorpId,
            String businessId) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        DynamicObject[] auths = ESignDBServiceUtil.eSignSealAuthService.query("id,seal,starttime,endtime", new QFilter[] {
                new QFilter("esignsp", QFilter.equals, spId), new QFilter("authcompany", QFilter.equals, mainCorpId),
                new QFilter("seal.corporate", QFilter.equals, corpId), new QFilter("authstatus", QFilter.equals, "1"),
                new QFilter("enable", QFilter.equals, "1")});
        // Every key here shares the same company and business id, so keys differ only by seal id
        // and the days of the period. Two authorisations of one seal whose periods fall on the
        // same days share a key, and the later one replaces the earlier in the result.
        for (DynamicObject auth : auths) {
            result.put(buildFreeSignInfoKey(openCorpId, auth.getString("seal.sealid"), businessId, auth.getDate("starttime"),
                    auth.getDate("endtime")), auth);
        }
        return result;
    }

    /** One authorisation's key: company, seal, business scene and the days of its period. */
    public static String buildFreeSignInfoKey(String openCorpId, String sealId, String businessId, Date start, Date end) {
        // A new formatter is made per call because SimpleDateFormat keeps state and is not
        // thread-safe. A missing start or end leaves its part empty, so the key always has five
        // parts, e.g. "c1|s1|b1||" when both are null.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return openCorpId + "|" + sealId + "|" + businessId + "|" + (start == null ? "" : day.format(start)) + "|"
                + (end == null ? "" : day.format(end));
    }
}
