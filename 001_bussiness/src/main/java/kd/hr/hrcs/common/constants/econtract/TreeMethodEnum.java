package kd.hr.hrcs.common.constants.econtract;

/**
 * How a template-variable tree is built: laid out when the page opens, or built again after a
 * change (a child entity added).
 */
public enum TreeMethodEnum {

    INIT_TREE("initTree"),
    UPDATE_TREE("updateTree");

    private final String method;

    TreeMethodEnum(String method) {
        // getMethod returns this text, e.g. "initTree", not the constant name INIT_TREE.
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
