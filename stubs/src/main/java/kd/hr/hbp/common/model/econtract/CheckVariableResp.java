// Stand-in for the host's HR base layer: the answer of the keyword check of a contract template
// (the template variables ${...} found in a Word document, well formed or not).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheckVariableResp implements Serializable {

    private Boolean checkResult;
    private String msg;
    private List<String> successWords = new ArrayList<>();
    private List<String> failWords = new ArrayList<>();

    public Boolean getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(Boolean checkResult) {
        this.checkResult = checkResult;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<String> getSuccessWords() {
        return successWords;
    }

    public void setSuccessWords(List<String> successWords) {
        this.successWords = successWords;
    }

    public List<String> getFailWords() {
        return failWords;
    }

    public void setFailWords(List<String> failWords) {
        this.failWords = failWords;
    }
}
