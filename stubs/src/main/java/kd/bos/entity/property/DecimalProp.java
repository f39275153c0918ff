// Stand-in for the host platform: a field holding a BigDecimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toDecimal(value);
    }
}
