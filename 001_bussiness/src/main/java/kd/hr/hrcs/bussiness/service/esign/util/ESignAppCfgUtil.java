package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * The apps with e-sign service providers (`hrcs_esignapp`): one per provider and company, online
 * when `appstatus` is "1".
 */
public class ESignAppCfgUtil {

    /**
     * Compared as a string with the appstatus field.
     */
    public static final String APP_STATUS_ONLINE = "1";

    /** The fields of an app that {@link #toAppInfo} reads. */
    private static final String APP_INFO_FIELDS = "id,esignsp.id,corporate.id,appid,appsecret,opencorpid,businessid";

    private ESignAppCfgUtil() {
    }

    /** The app configuration with this id; an unknown id is refused. */
    public static ESignAppInfo getESignAppInfo(long configId) {
        // Loads the whole row by id.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne(configId);
        if (app == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("电子签章应用配置%s不存在", "ESignAppCfgUtil_0",
                    "hrmp-hrcs-business"), configId));
        }
        return toAppInfo(app);
    }

    /** The online app of the company (legal entity); a company without one is refused. */
    public static ESignAppInfo getOnlineAppInfoByCorpId(Long lawEntityId) {
        // Ordered by id, so of several online apps the one with the lowest id is taken. The
        // provider isn't part of the filter.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne(APP_INFO_FIELDS, new QFilter[] {
                new QFilter("corporate", QFilter.equals, lawEntityId),
                new QFilter("appstatus", QFilter.equals, APP_STATUS_ONLINE)}, "id");
        if (app == null) {
            throw new KDBizException(ResManager.loadKDString("签署法人未配置在线的电子签章应用", "ESignAppCfgUtil_1",
                    "hrmp-hrcs-business"));
        }
        return toAppInfo(app);
    }

    /** The open id the provider knows the company by (its app's), or null when it has no app there. */
    public static String getOwnerOpenCorpId(Long spId, Long corpId) {
        // Any app status counts here, online or not.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("opencorpid", new QFilter[] {
                new QFilter("esignsp", QFilter.equals, spId), new QFilter("corporate", QFilter.equals, corpId)}, "id");
        return app == null ? null : app.getString("opencorpid");
    }

    /** The id of the app with this number, or null. */
    public static Long getESignAppId(String appNumber) {
        // Numbers are matched exactly; no status filter applies.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("id", new QFilter("number", QFilter.equals, appNumber));
        return app == null ? null : app.getLong("id");
    }

    /**
     * The row must carry APP_INFO_FIELDS, or be fully loaded.
     */
    static ESignAppInfo toAppInfo(DynamicObject app) {
        ESignAppInfo info = new ESignAppInfo();
        // The row id as a string, e.g. 1024 gives "1024".
        info.setConfigId(String.valueOf(app.getLong("id")));
        info.setSpId(app.getLong("esignsp.id"));
        info.setCorporateId(app.getLong("corporate.id"));
        info.setAppId(app.getString("appid"));
        info.setAppSecret(app.getString("appsecret"));
        info.setOpenCorpId(app.getString("opencorpid"));
        info.setBusinessId(app.getString("businessid"));
        return info;
    }
}
