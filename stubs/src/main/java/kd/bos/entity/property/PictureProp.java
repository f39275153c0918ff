// Stand-in for the host platform: a picture field holding the picture's stored path.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {

    public PictureProp() {
        setPropertyType(String.class);
    }
}
