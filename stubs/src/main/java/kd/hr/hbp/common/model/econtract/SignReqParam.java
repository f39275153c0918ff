// Stand-in for the host's HR base layer: the request of an e-contract signing (who signs, which
// template, which files), as the e-contract service hands it to the e-sign services.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long org;
    private Long templateId;
    private Long templateTypeId;
    private boolean autoSign;
    private String contractNo;
    private String cloud;
    private String appNum;
    private String businessId;
    private Long lawEntityId;
    private String fileName;
    private List<String> fileNameList = new ArrayList<>();
    private List<String> filePathList = new ArrayList<>();
    private String name;
    private String identity;
    private String identityType;
    private String mobile;
    private String signMode;
    private String handSignFrontUrl;

    public SignReqParam() {
    }

    public SignReqParam(long org, Long templateId, Long templateTypeId, boolean autoSign) {
        this.org = org;
        this.templateId = templateId;
        this.templateTypeId = templateTypeId;
        this.autoSign = autoSign;
    }

    /** Adds a file to sign: its name (without suffix) and its path in the host's file service. */
    public void addFile(String fileName, String filePath) {
        fileNameList.add(fileName);
        filePathList.add(filePath);
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public boolean isAutoSign() {
        return autoSign;
    }

    public void setAutoSign(boolean autoSign) {
        this.autoSign = autoSign;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(Long templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getFileNameList() {
        return fileNameList;
    }

    public void setFileNameList(List<String> fileNameList) {
        this.fileNameList = fileNameList;
    }

    public List<String> getFilePathList() {
        return filePathList;
    }

    public void setFilePathList(List<String> filePathList) {
        this.filePathList = filePathList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSignMode() {
        return signMode;
    }

    public void setSignMode(String signMode) {
        this.signMode = signMode;
    }

    public String getHandSignFrontUrl() {
        return handSignFrontUrl;
    }

    public void setHandSignFrontUrl(String handSignFrontUrl) {
        this.handSignFrontUrl = handSignFrontUrl;
    }

    private long fiorg;
    private String authFrontUrl;
    private Long naturalId;
    private Long candidateId;

    public long getFiorg() {
        return fiorg;
    }

    public void setFiorg(long fiorg) {
        this.fiorg = fiorg;
    }

    public String getAuthFrontUrl() {
        return authFrontUrl;
    }

    public void setAuthFrontUrl(String authFrontUrl) {
        this.authFrontUrl = authFrontUrl;
    }

    public Long getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(Long naturalId) {
        this.naturalId = naturalId;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }
}
