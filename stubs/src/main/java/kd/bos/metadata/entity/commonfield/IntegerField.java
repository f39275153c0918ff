// Stand-in for the host platform: the design-time metadata of an integer field.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
