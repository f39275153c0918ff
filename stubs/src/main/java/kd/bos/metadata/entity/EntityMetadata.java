// Stand-in for the host platform: the design-time metadata of an entity: its items, one field per
// property of the entity type (entries and the key left out).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata extends kd.bos.metadata.AbstractMetadata {

    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The root entity of the design (a query entity's QueryEntity). */
    private Object rootEntity;

    public Object getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(Object rootEntity) {
        this.rootEntity = rootEntity;
    }
}
