// Stand-in for the host platform: a field holding an Integer.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toInteger(value);
    }
}
