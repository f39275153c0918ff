// Stand-in for the host platform: a text per language (zh_CN is the current one, GLang the
// fallback).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    public static final String CURRENT_LANG = "zh_CN";
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> items) {
        super(items);
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LANG);
        return value != null ? value : get(GLANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
