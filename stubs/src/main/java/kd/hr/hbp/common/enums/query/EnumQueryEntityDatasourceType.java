// Stand-in for the host's HR base layer: where a query entity's data is read from: the algorithm
// engine, KSQL on the database, or the search storage.
package kd.hr.hbp.common.enums.query;

public enum EnumQueryEntityDatasourceType {
    ALGO("ALGO"), KSQL("KSQL"), ES("ES");

    private final String type;

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
