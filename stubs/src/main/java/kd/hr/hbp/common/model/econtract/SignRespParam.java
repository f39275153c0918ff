// Stand-in for the host's HR base layer: the answer of an e-contract signing step (contract
// number and the URL a person signs at).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contractNo;
    private String handSignUrl;

    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getHandSignUrl() {
        return handSignUrl;
    }

    public void setHandSignUrl(String handSignUrl) {
        this.handSignUrl = handSignUrl;
    }

    private String authUrl;
    private ContractView sealInfo;

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }

    @Override
    public String toString() {
        return "SignRespParam{contractNo=" + contractNo + ", handSignUrl=" + handSignUrl + ", authUrl=" + authUrl + "}";
    }
}
