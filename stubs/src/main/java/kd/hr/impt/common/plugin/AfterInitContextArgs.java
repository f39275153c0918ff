// Stand-in for the host's HR import/export layer: the import run being set up: the operation its bills are submitted with.
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs {

    private String submitOP = "save";

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }
}
