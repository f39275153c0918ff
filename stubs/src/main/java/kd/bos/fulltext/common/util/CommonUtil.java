// Stand-in for the host platform: full-text search utilities.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {

    private CommonUtil() {
    }

    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
