// Stand-in for the host platform: a field holding a Date.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toDate(value);
    }
}
