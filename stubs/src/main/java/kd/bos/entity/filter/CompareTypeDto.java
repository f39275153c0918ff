// Stand-in for the host platform: a compare type as a filter grid column offers it.
package kd.bos.entity.filter;

public class CompareTypeDto {

    private final String id;
    private final String name;
    private final boolean fieldCompare;

    public CompareTypeDto(String id, String name, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Compares with another field's value (the row's value is "GetValue(field)"). */
    public boolean isFieldCompare() {
        return fieldCompare;
    }
}
