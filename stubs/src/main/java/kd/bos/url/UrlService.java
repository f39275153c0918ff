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
}
