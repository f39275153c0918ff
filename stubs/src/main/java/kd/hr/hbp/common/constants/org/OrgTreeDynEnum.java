// Stand-in for the host's HR base layer: the entities an org tree is read from.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {

    ORG_TEAM_STRUCT("haos_adminorgteam"), ORG_TEAM_MAIN("haos_adminorgteam");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
