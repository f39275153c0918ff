package kd.hr.hrcs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.Test;

class ImportFileUtilTest {

    @Test
    void uploadedFileIsCopiedKeptAndRemoved() throws Exception {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("用户权限.xlsx", new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)), 60);
        String local = ImportFileUtil.downloadTempFile(url);
        assertEquals("data", Files.readString(Path.of(ImportFileUtil.checkUrl("tempfile", local))));

        Map<String, String> uploaded = ImportFileUtil.uploadFile("用户权限.xlsx", local);
        String again = ImportFileUtil.downloadFile(uploaded.get("serverUrl"));
        assertEquals("data", Files.readString(Path.of(again)));
        assertEquals("data", Files.readString(Path.of(ImportFileUtil.downloadFile(uploaded.get("clientUrl")))));

        ImportFileUtil.deleteLocalTempFile(local);
        assertFalse(Files.exists(Path.of(local)));
        ImportFileUtil.deleteLocalTempFile(null);
        // A path outside the local temp folder is refused.
        assertThrows(KDBizException.class, () -> ImportFileUtil.checkUrl("tempfile", "../attachment/x.xlsx"));
    }
}
