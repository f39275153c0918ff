// Stand-in for the host's HR base layer: what an org tree shows (its structure and main entities).
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {

    private final String structEntity;
    private final String mainEntity;
    private final Boolean showHis;
    private final Boolean lazyLoad;
    private final Boolean showVirtual;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean showHis, Boolean lazyLoad, Boolean showVirtual) {
        this.structEntity = structEntity;
        this.mainEntity = mainEntity;
        this.showHis = showHis;
        this.lazyLoad = lazyLoad;
        this.showVirtual = showVirtual;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public Boolean getShowHis() {
        return showHis;
    }

    public Boolean getLazyLoad() {
        return lazyLoad;
    }

    public Boolean getShowVirtual() {
        return showVirtual;
    }
}
