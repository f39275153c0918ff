// Stand-in for the host's HR base layer: the templates an entity can inherit from; history-model
// entities keep versions of one business object (boid), common ones do not.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    COMMON_TPL("common"),
    HIS_TPL("his");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
