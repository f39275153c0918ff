package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * The seal free-sign authorisation edit page (`hrcs_esignsealauth`).
 */
public interface ESignSealAuthEditPage {

    /**
     * The page's form number, as the platform looks it up.
     */
    String PAGE_ID = "hrcs_esignsealauth";
}
