// Stand-in for the host platform: a field holding a String.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
