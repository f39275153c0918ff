// Stand-in for the host platform: a code rule of an entity, which gives numbers to new data.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private String bizObjectId;

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }
}
