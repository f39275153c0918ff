package kd.hr.hrcs.esign3rd.fadada.v51.res.doc;

import java.util.List;

/**
 * The processed files, one id for each file asked for.
 */
public class FileProcessRes {

    /**
     * One FileId for each FddFileUrl sent; pair them by fddFileUrl.
     */
    private List<FileId> fileIdList;

    public List<FileId> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<FileId> fileIdList) {
        this.fileIdList = fileIdList;
    }

    /** A processed file: its id and the service URL it was made from. */
    public static class FileId {

        /**
         * This id, not the URL, is what CancelDoc.docFileId takes.
         */
        private String fileId;
        private String fddFileUrl;

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFddFileUrl() {
            return fddFileUrl;
        }

        public void setFddFileUrl(String fddFileUrl) {
            this.fddFileUrl = fddFileUrl;
        }
    }
}
