// Stand-in for the host platform: a field holding a ILocaleString (an OrmLocaleValue when set from a text).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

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
        // The host keeps a multi-language text read or set on a model as an OrmLocaleValue.
        return new OrmLocaleValue(value instanceof Map ? (Map<String, String>) value : new LocaleString(value.toString()));
    }
}
