// Stand-in for the host platform: a time field holding the seconds since midnight (-1: no time).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toInteger(value);
    }
}
