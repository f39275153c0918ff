// Stand-in for the host platform: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends RefEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property holding a row's name. */
    public String getNameProperty() {
        return "name";
    }
}
