// Stand-in for the host's HR rule engine: the messages of a rule check; no message is a success.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {

    private final List<String> msgList = new ArrayList<>();

    public void addMsg(String msg) {
        msgList.add(msg);
    }

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }
}
