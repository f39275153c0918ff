package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * The configuration of the provider whose open API the package esign3rd.fadada speaks: the
 * provider (`hrcs_esignsp` number {@link #SP_NUMBER}), its online app and the service's base URL,
 * which the system setting {@link #SERVER_URL_PROPERTY} holds.
 */
public class FddConfig {

    /**
     * Number of the provider's hrcs_esignsp row; getFddSpId finds the provider by it.
     */
    public static final String SP_NUMBER = "fadada";
    /**
     * A JVM system property, read again each time a client is built.
     */
    public static final String SERVER_URL_PROPERTY = "hrcs.esign.fdd.serverurl";

    private final ESignAppInfo appInfo;

    /** The provider's first online app. */
    public FddConfig() {
        // Queries the database while constructing, and throws when the provider has no online app.
        this(onlineApp());
    }

    public FddConfig(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /** The client of the app's open API, at the base URL of the setting. */
    public Object initConfig() {
        // Every call builds a new client around the app's id and secret.
        return new OpenApiClient(appInfo.getAppId(), appInfo.getAppSecret(), getServerUrl());
    }

    public String getSpId() {
        return String.valueOf(appInfo.getSpId());
    }

    public ESignAppInfo getAppInfo() {
        return appInfo;
    }

    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        // An unset or empty property refuses every call to the service.
        if (url == null || url.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未设置电子签章服务地址", "FddConfig_0", "hrmp-hrcs-business"));
        }
        return url;
    }

    /** The id of the provider, or 0 when it is not set up. */
    public static long getFddSpId() {
        DynamicObject sp = ESignDBServiceUtil.eSignSPService.queryOne("id", new QFilter("number", QFilter.equals, SP_NUMBER));
        // A provider that isn't set up gives 0. No app matches 0, so onlineApp then refuses.
        return sp == null ? 0L : sp.getLong("id");
    }

    private static ESignAppInfo onlineApp() {
        // Ordered by id, so of several online apps the one with the lowest id is taken.
        DynamicObject app = ESignDBServiceUtil.eSignAppService.queryOne("id", new QFilter[] {
                new QFilter("esignsp", QFilter.equals, getFddSpId()),
                new QFilter("appstatus", QFilter.equals, ESignAppCfgUtil.APP_STATUS_ONLINE)}, "id");
        if (app == null) {
            throw new KDBizException(ResManager.loadKDString("电子签章服务商没有在线的应用", "FddConfig_1", "hrmp-hrcs-business"));
        }
        // Loads the row again in full, since only its id was selected.
        return ESignAppCfgUtil.getESignAppInfo(app.getLong("id"));
    }
}
