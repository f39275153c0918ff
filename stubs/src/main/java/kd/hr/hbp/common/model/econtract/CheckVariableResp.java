// Stand-in for the host's HR base layer: the answer of the keyword check of a contract template
// (the keywords found that can be mapped).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheckVariableResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> successWords = new ArrayList<>();

    public List<String> getSuccessWords() {
        return successWords;
    }

    public void setSuccessWords(List<String> successWords) {
        this.successWords = successWords;
    }
}
