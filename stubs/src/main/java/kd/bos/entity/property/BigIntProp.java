// Stand-in for the host platform: a field holding a 64-bit whole number (like LongProp).
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
