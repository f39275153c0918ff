// Stand-in for the host platform: an entity type others refer to, with its name and number properties.
package kd.bos.entity;

public class RefEntityType extends MainEntityType {

    public RefEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
