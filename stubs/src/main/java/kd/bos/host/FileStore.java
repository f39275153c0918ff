// Host stand-in: the file store behind the temp-file cache and the attachment service. Files live
// on this machine's disk under one folder: the system property "hrcs.files", else target/files
// (relative to the working folder); temp files under tempfile/<id>/<name>, attachments under
// attachment/<path>. Every URL or path handed out resolves back to its file (resolve).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.stream.Stream;

public final class FileStore {

    private static final String TEMP_URL = "http://localhost/tempfile/download.do?id=";
    private static final String ATTACHMENT_URL = "http://localhost/attachment/download.do?path=";

    private FileStore() {
    }

    /** The folder all files are kept under. */
    public static Path root() {
        return Paths.get(System.getProperty("hrcs.files", "target/files")).toAbsolutePath().normalize();
    }

    /** Keeps a temp file and returns its URL. */
    public static String saveTemp(String name, InputStream in) {
        String id = UUID.randomUUID().toString();
        write(root().resolve("tempfile").resolve(id).resolve(name), in);
        return TEMP_URL + id;
    }

    /** Keeps an attachment at its path (as given by the caller) and returns that path. */
    public static String saveAttachment(String path, InputStream in) {
        write(attachmentFile(path), in);
        return path;
    }

    public static String attachmentUrl(String path) {
        return path.startsWith("http") ? path : ATTACHMENT_URL + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /**
     * The file of a temp-file URL, of an attachment URL or path, or a local file path as it is.
     */
    public static Path resolve(String url) {
        if (url.startsWith(TEMP_URL)) {
            Path folder = root().resolve("tempfile").resolve(url.substring(TEMP_URL.length()));
            try (Stream<Path> files = java.nio.file.Files.list(folder)) {
                return files.findFirst().orElseThrow(() -> new IllegalArgumentException("No temp file " + url));
            } catch (IOException e) {
                throw new UncheckedIOException("No temp file " + url, e);
            }
        }
        if (url.startsWith(ATTACHMENT_URL)) {
            return attachmentFile(URLDecoder.decode(url.substring(ATTACHMENT_URL.length()), StandardCharsets.UTF_8));
        }
        Path local = Paths.get(url);
        return local.isAbsolute() && java.nio.file.Files.exists(local) ? local : attachmentFile(url);
    }

    public static InputStream open(String url) {
        try {
            return java.nio.file.Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean delete(String url) {
        try {
            return java.nio.file.Files.deleteIfExists(resolve(url));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static Path attachmentFile(String path) {
        String relative = path.replace('\\', '/').replaceAll("^/+", "");
        return root().resolve("attachment").resolve(relative).normalize();
    }

    private static void write(Path file, InputStream in) {
        try (InputStream source = in) {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.show("file written: " + file);
    }
}
