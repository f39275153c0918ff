package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

/**
 * 按树的标识取树节点服务
 */
public class TreeNodeServiceFactory {

    private TreeNodeServiceFactory() {
    }

    /**
     * "orgTeam" 为组织团队树；其它标识取接口的默认实现（空结果）。
     */
    public static TreeNodeService getTreeNodeService(String identify) {
        if ("orgTeam".equals(identify)) {
            return new OrgTeamServiceImpl();
        }
        return new TreeNodeService() {
        };
    }
}
