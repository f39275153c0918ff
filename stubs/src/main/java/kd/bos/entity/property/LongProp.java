// Stand-in for the host platform: a field holding a Long.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toLong(value);
    }
}
