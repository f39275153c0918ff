// Stand-in for the host platform: files kept for a while and reached by URL. Here they are kept on
// this machine's disk (kd.bos.host.FileStore); the time to keep them is not enforced.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.host.FileStore;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return FileStore.saveTemp(name, in);
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    /** Packs the temp files at the urls into one zip file, kept as a temp file. */
    public String compress(String name, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String url : urls) {
                zip.putNextEntry(new ZipEntry(FileStore.resolve(url).getFileName().toString()));
                try (InputStream in = FileStore.open(url)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(name, bytes.toByteArray(), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        return FileStore.open(url);
    }
}
