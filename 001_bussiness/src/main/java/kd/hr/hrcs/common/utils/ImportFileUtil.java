package kd.hr.hrcs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Files of the imports: an uploaded workbook (a temp-file URL or an attachment path) is copied to a
 * local file under the "tempfile" folder of the system's temp folder to be read, kept in the
 * attachment service for the background import, and its local copy removed afterwards.
 */
public class ImportFileUtil {

    private static final String TEMP_DIR = "tempfile";

    private ImportFileUtil() {
    }

    /**
     * Copies the temp file of an upload URL to a local file; returns the local path.
     */
    public static String downloadTempFile(String url) throws IOException {
        // Runtime failures are rethrown as IOException, so callers handle a single exception type.
        // The stream is closed either way.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return saveLocal(fileName(url), in);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copies a file of the attachment service (path or URL) to a local file; returns the local path.
     */
    public static String downloadFile(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return saveLocal(fileName(url), in);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The local path, when it lies in the local folder dir; any other path is refused.
     */
    public static String checkUrl(String dir, String path) {
        // Both paths are resolved against the temp folder and normalized before the test, so ".."
        // segments are removed first. Path.startsWith compares whole names, so "tempfile2" does
        // not count as inside "tempfile".
        Path folder = localRoot().resolve(dir).normalize();
        if (path == null || !localRoot().resolve(path).normalize().startsWith(folder)) {
            throw new KDBizException(ResManager.loadKDString("文件路径不合法：%s", "ImportFileUtil_0",
                    "hrmp-hrcs-common", path));
        }
        return localRoot().resolve(path).normalize().toString();
    }

    /**
     * Keeps the local file in the attachment service: serverUrl (its path there), uploadid and
     * clientUrl (its download URL).
     */
    public static Map<String, String> uploadFile(String name, String localPath) throws IOException {
        String uploadId = UUID.randomUUID().toString();
        // A new UUID folder for each upload keeps two files of the same name apart.
        String path = "/hrcs/import/" + uploadId + "/" + name;
        try (InputStream in = Files.newInputStream(Path.of(checkUrl(TEMP_DIR, localPath)))) {
            // The service returns the stored path, which replaces the requested one and is what
            // the result reports.
            path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("serverUrl", path);
        result.put("uploadid", uploadId);
        result.put("clientUrl", UrlService.getAttachmentFullUrl(path));
        return result;
    }

    /**
     * Removes a local copy; nothing for an empty path.
     */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath == null || localPath.isEmpty()) {
            return;
        }
        // Only files under the tempfile folder can be removed; any other path throws.
        Files.deleteIfExists(Path.of(checkUrl(TEMP_DIR, localPath)));
    }

    private static String saveLocal(String name, InputStream in) throws IOException {
        // Each copy gets its own UUID folder, so copies with the same file name never overwrite
        // each other.
        Path file = localRoot().resolve(TEMP_DIR).resolve(UUID.randomUUID().toString()).resolve(name);
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toString();
    }

    /**
     * The name that ends the URL or path, its query decoded ("download.do?path=%2Fa%2Fb.xlsx" gives
     * "b.xlsx"; a temp-file URL gives its id).
     */
    private static String fileName(String url) {
        // Only a URL with a query is decoded; a plain path keeps its escapes.
        String path = url.indexOf('?') < 0 ? url : URLDecoder.decode(url, StandardCharsets.UTF_8);
        // The pattern is greedy: everything up to the last '/' or '=' is dropped, so "/a/b.xlsx"
        // gives "b.xlsx".
        return path.replaceAll(".*[/=]", "");
    }

    private static Path localRoot() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }
}
