package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * An app with an e-sign service provider (one `hrcs_esignapp` row): the configuration a sign
 * file refers to, the provider, the company it signs for and the app's credentials there.
 */
public class ESignAppInfo {

    /**
     * The app row's id as a string; a sign file's signconfig.id refers to this row.
     */
    private String configId;
    private Long spId;
    private Long corporateId;
    private String appId;
    /**
     * Sent with the app id each time an access token is asked for.
     */
    private String appSecret;
    /**
     * The id the provider knows the company by; seal authorisation sends it as openCorpId.
     */
    private String openCorpId;
    /**
     * The business scene that sign tasks and seal authorisations of this app are made under.
     */
    private String businessId;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public Long getCorporateId() {
        return corporateId;
    }

    public void setCorporateId(Long corporateId) {
        this.corporateId = corporateId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
