// Stand-in for the host platform: the internationalisation service. The enabled languages are
// the app parameter "enabledlangs" of the app "inte" (language numbers, e.g. ["zh_CN", "en_US"]),
// zh_CN alone when it is not set; a language's id is its position among the platform's
// languages, from 1 (zh_CN 1, en_US 2, zh_TW 3).
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceImpl {

    public List<EnabledLang> getEnabledLang() {
        Map<String, Object> params = Host.getAppParams("inte");
        Object numbers = params == null ? null : params.get("enabledlangs");
        List<EnabledLang> enabled = new ArrayList<>();
        for (Object number : numbers instanceof Collection ? (Collection<?>) numbers : List.of(Lang.zh_CN.name())) {
            Lang lang = Lang.from(String.valueOf(number));
            enabled.add(new EnabledLang(String.valueOf(lang.ordinal() + 1), lang.name(), lang.getDisplayName()));
        }
        return enabled;
    }

    /** The user's date format. */
    public String getDateFormat(long userId) {
        // The userId is ignored here; the platform gives each user's own format.
        return "yyyy-MM-dd";
    }
}
