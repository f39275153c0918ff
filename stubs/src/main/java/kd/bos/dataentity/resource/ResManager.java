// Stand-in for the host platform: text resources. Only the default texts exist here, so a text
// is its default, formatted with the arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String component, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The default text as a multi-language text. */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String component) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
