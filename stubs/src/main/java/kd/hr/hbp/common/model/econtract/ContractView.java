// Stand-in for the host's HR base layer: where a signed contract can be downloaded and previewed.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContractView implements Serializable {

    private static final long serialVersionUID = 1L;

    private String downloadUrl;
    private List<String> downloadUrlList = new ArrayList<>();
    private String previewOfPcUrl;
    private String previewOfMobileUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public List<String> getDownloadUrlList() {
        return downloadUrlList;
    }

    public void setDownloadUrlList(List<String> downloadUrlList) {
        this.downloadUrlList = downloadUrlList;
    }

    public String getPreviewOfPcUrl() {
        return previewOfPcUrl;
    }

    public void setPreviewOfPcUrl(String previewOfPcUrl) {
        this.previewOfPcUrl = previewOfPcUrl;
    }

    public String getPreviewOfMobileUrl() {
        return previewOfMobileUrl;
    }

    public void setPreviewOfMobileUrl(String previewOfMobileUrl) {
        this.previewOfMobileUrl = previewOfMobileUrl;
    }
}
