// Stand-in for the host platform: the design-time metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
}
