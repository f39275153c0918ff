package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The URL where the task's documents are previewed.
 */
public class SignTaskPreviewUrlRes {

    /**
     * Asked for with SignTaskBaseReq, like the owner's download URL.
     */
    private String previewUrl;

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
