// Stand-in for the host platform: the encrypter of stored secrets. A value it encoded is
// "{enc}" followed by the text in Base64; decoding anything else returns it as it is.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypter {

    private static final String PREFIX = "{enc}";

    public String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String decode(String text) {
        return text == null || !text.startsWith(PREFIX) ? text
                : new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
