// Stand-in for the host's HR base layer: one keyword of a template mapped to a common variable
// (hrcs_commonvariable) in a language.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class KeyWordMappingEntryParam implements Serializable {

    private String wordField;
    private Long commonVarId;
    private String lang;

    public String getWordField() {
        return wordField;
    }

    public void setWordField(String wordField) {
        this.wordField = wordField;
    }

    public Long getCommonVarId() {
        return commonVarId;
    }

    public void setCommonVarId(Long commonVarId) {
        this.commonVarId = commonVarId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
