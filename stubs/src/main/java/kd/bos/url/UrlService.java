// Stand-in for the host platform: full URLs of stored files.
package kd.bos.url;

import kd.bos.host.FileStore;

public class UrlService {

    private UrlService() {
    }

    /** The download URL of an attachment path (kd.bos.host.FileStore resolves it back). */
    public static String getAttachmentFullUrl(String path) {
        return FileStore.attachmentUrl(path);
    }

    /** The full URL of a stored picture path (an http URL as it is). */
    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : FileStore.attachmentUrl(path);
    }
}
