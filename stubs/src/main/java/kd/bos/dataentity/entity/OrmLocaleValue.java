// Stand-in for the host platform: a multi-language text as a loaded row holds it.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(Map<String, String> items) {
        super(items);
    }
}
