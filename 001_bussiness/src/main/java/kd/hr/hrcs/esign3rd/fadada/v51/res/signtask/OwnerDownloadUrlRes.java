package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The URL where the task's owner downloads the task's documents.
 */
public class OwnerDownloadUrlRes {

    /**
     * Asked for with SignTaskBaseReq, which carries only the task id.
     */
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
