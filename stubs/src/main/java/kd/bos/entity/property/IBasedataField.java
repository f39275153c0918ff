// Stand-in for the host platform: a field that references rows of a base-data entity.
package kd.bos.entity.property;

public interface IBasedataField {

    String getBaseEntityId();
}
