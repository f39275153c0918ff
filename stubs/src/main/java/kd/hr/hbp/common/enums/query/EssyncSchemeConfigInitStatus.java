// Stand-in for the host's HR base layer: the state of a search sync scheme's initial sync.
package kd.hr.hbp.common.enums.query;

public enum EssyncSchemeConfigInitStatus {
    UNSTART("0"), SYNCING("1"), FINISHED("2");

    private final String status;

    EssyncSchemeConfigInitStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
