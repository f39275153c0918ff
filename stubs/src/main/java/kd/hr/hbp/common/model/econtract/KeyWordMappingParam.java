// Stand-in for the host's HR base layer: a contract template's keyword mapping as the keyword
// mapping service takes and gives it (main entity, template version and main template, rows).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeyWordMappingParam implements Serializable {

    private String mainEntityNumber;
    private Long contempVid;
    private Long mainContempId;
    private List<KeyWordMappingEntryParam> entryParam = new ArrayList<>();

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public Long getContempVid() {
        return contempVid;
    }

    public void setContempVid(Long contempVid) {
        this.contempVid = contempVid;
    }

    public Long getMainContempId() {
        return mainContempId;
    }

    public void setMainContempId(Long mainContempId) {
        this.mainContempId = mainContempId;
    }

    public List<KeyWordMappingEntryParam> getEntryParam() {
        return entryParam;
    }

    public void setEntryParam(List<KeyWordMappingEntryParam> entryParam) {
        this.entryParam = entryParam;
    }
}
