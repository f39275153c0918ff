/*
 * Maps a tree identify to a new tree node service on each call: the org team tree, the shared
 * business-org and common tree, or an empty default.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

/**
 * 按树的标识取树节点服务
 */
public class TreeNodeServiceFactory {

    private TreeNodeServiceFactory() {
    }

    /**
     * "orgTeam" 为组织团队树；"bizOrg"、"funcDim"、"common" 为业务组织与通用分配树；其它标识取接口的默认实现（空结果）。
     */
    public static TreeNodeService getTreeNodeService(String identify) {
        if ("orgTeam".equals(identify)) {
            return new OrgTeamServiceImpl();
        }
        if ("bizOrg".equals(identify) || "funcDim".equals(identify) || "common".equals(identify)) {
            return new PermCommonTreeServiceImpl();
        }
        // Null or unknown identifiers end here, because the equals checks above are false for
        // them. The anonymous class overrides nothing, so every call gets the interface's default
        // methods.
        return new TreeNodeService() {
        };
    }
}
