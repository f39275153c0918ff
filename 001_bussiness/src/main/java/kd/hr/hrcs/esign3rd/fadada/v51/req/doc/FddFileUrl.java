package kd.hr.hrcs.esign3rd.fadada.v51.req.doc;

/**
 * An uploaded file (its service URL) to process, with its type and the name it is to have.
 */
public class FddFileUrl {

    private String fileType;
    /**
     * The service URL returned beside the upload URL, not the upload URL itself;
     * FileProcessRes.FileId carries it back with each file id.
     */
    private String fddFileUrl;
    private String fileName;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFddFileUrl() {
        return fddFileUrl;
    }

    public void setFddFileUrl(String fddFileUrl) {
        this.fddFileUrl = fddFileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
