// Stand-in for the host platform: a field holding a ILocaleString.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.ILocaleString.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null || value instanceof ILocaleString) {
            return value;
        }
        return value instanceof Map ? new LocaleString((Map<String, String>) value) : new LocaleString(value.toString());
    }
}
