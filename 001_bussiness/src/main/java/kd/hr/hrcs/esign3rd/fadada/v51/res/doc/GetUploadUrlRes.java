package kd.hr.hrcs.esign3rd.fadada.v51.res.doc;

/**
 * Where to PUT the file's bytes, and the service URL naming the uploaded file.
 */
public class GetUploadUrlRes {

    /**
     * Keep this after the upload: it, not uploadUrl, names the file in FddFileUrl for processing.
     */
    private String fddFileUrl;
    private String uploadUrl;

    public String getFddFileUrl() {
        return fddFileUrl;
    }

    public void setFddFileUrl(String fddFileUrl) {
        this.fddFileUrl = fddFileUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
