// Stand-in for the host platform: an item of an entity's design-time metadata (a field, an entry...).
package kd.bos.metadata.entity;

public class EntityItem<T> {
}
