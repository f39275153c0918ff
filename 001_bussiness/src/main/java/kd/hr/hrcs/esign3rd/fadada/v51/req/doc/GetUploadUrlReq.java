package kd.hr.hrcs.esign3rd.fadada.v51.req.doc;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Asks for a URL to upload a file of a type ("doc") to.
 */
public class GetUploadUrlReq extends BaseReq {

    /**
     * Only the type goes here; the bytes go later to GetUploadUrlRes.uploadUrl.
     */
    private String fileType;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
