// Stand-in for the host platform: the attachment file service, kept on this machine's disk
// (kd.bos.host.FileStore). Paths are the ones given at upload; a full attachment URL works too.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import kd.bos.host.FileStore;
import kd.bos.host.Host;

public class FileService {

    /** Keeps the item's content at its path and returns that path. */
    public String upload(FileItem item) {
        return FileStore.saveAttachment(item.getPath(), item.getInputStream());
    }

    public InputStream getInputStream(String path) {
        return FileStore.open(path);
    }

    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = FileStore.open(path)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.show("file downloaded: " + FileStore.resolve(path));
    }

    public void delete(String path) {
        FileStore.delete(path);
    }
}
