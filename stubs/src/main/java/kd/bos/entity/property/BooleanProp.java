// Stand-in for the host platform: a field holding a Boolean.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toBoolean(value);
    }
}
