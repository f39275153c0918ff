// Stand-in for the host's HR base layer: the field types of a search-server mapping.
package kd.hr.hbp.business.service.query.es;

public enum EsDataType {
    TEXT("text"), KEYWORD("keyword"), LONG("long"), INTEGER("integer"), DOUBLE("double"), BOOLEAN("boolean"),
    DATE("date"), OBJECT("object"), NESTED("nested");

    private final String type;

    EsDataType(String type) {
        this.type = type;
    }

    /** The type's name in a mapping. */
    public String getType() {
        return type;
    }
}
