// Stand-in for the host platform: a text field holding a ILocaleString; a value set as a text or a
// map is held as a loaded row holds it (OrmLocaleValue).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.ILocaleString.class);
    }

    /** No default text: an unset field holds no locale value. */
    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null || value instanceof ILocaleString) {
            return value;
        }
        return new OrmLocaleValue(value instanceof Map ? new LocaleString((Map<String, String>) value) : new LocaleString(value.toString()));
    }
}
