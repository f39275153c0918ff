// Stand-in for the host platform: a design-time field referring to base data.
package kd.bos.metadata.entity.businessfield;

public interface IBasedataField {

    String getBaseEntityId();
}
