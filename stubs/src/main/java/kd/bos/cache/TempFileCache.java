// Stand-in for the host platform: files kept for a while and reached by URL. Here they are kept on
// this machine's disk (kd.bos.host.FileStore); the time to keep them is not enforced.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.host.FileStore;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return FileStore.saveTemp(name, in);
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        return FileStore.open(url);
    }
}
