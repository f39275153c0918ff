package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * The company e-seal edit page (`hrcs_esigncoseal`).
 */
public interface ESignCOSealEditPage {

    /**
     * The page's form number, as the platform looks it up.
     */
    String PAGE_ID = "hrcs_esigncoseal";
}
