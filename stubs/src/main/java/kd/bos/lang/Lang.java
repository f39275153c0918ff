// Stand-in for the host platform: the languages of the platform, with their names.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("简体中文", Locale.SIMPLIFIED_CHINESE), en_US("English", Locale.US), zh_TW("繁體中文", Locale.TRADITIONAL_CHINESE);

    private final String displayName;
    private final Locale locale;

    Lang(String displayName, Locale locale) {
        this.displayName = displayName;
        this.locale = locale;
    }

    /** The current user's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        return valueOf(name);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
