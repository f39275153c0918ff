// Stand-in for the host platform: a field holding a Date.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private int regionType;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toDate(value);
    }

    /** The format the field shows its value in. */
    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }
}
