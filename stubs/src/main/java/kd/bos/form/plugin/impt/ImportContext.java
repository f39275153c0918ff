// Stand-in for the host platform: one import run started from an import form: its files (URLs),
// per file a row queue between the reading and the importing step, a "read to the end" mark and a
// logger; options; progress written to the form's page cache ("Cached_Import_Logger").
package kd.bos.form.plugin.impt;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class ImportContext {

    /** Rows a queue holds before the reading step waits for the importing step. */
    private static final int QUEUE_SIZE = 10000;

    private final IFormView view;
    private final Object logId;
    private final String appId;
    private final String checkRightAppId;
    private final String importSource;
    private final String billFormId;
    private final String opSaveKey;
    private final List<String> urls;
    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new ConcurrentHashMap<>();
    private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();
    private boolean fromTask;

    public ImportContext(IFormView view, Object logId, String appId, String checkRightAppId, String importSource,
            String billFormId, String opSaveKey, String url) {
        this.view = view;
        this.logId = logId;
        this.appId = appId;
        this.checkRightAppId = checkRightAppId;
        this.importSource = importSource;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        this.urls = url == null ? Collections.emptyList() : Collections.singletonList(url);
    }

    public ImportContext addOption(String key, Object value) {
        if (value != null) {
            options.put(key, value);
        }
        return this;
    }


    public void setFromTask(boolean fromTask) {
        this.fromTask = fromTask;
    }


    public Object getLogId() {
        return logId;
    }

    public String getAppId() {
        return appId;
    }


    public String getBillFormId() {
        return billFormId;
    }


    public List<String> getAllUrls() {
        return urls;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, key -> new LinkedBlockingQueue<>(QUEUE_SIZE));
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, key -> new ImportLogger());
    }

    /** The logger of every file, by URL. */
    public Map<String, ImportLogger> getUrlLoggers() {
        for (String url : urls) {
            getLogger(url);
        }
        return loggers;
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    /**
     * Writes the progress (and the report URLs given) into the page cache entry
     * "Cached_Import_Logger" of the import form, keeping what else the entry holds.
     */
    public void feedbackProgress(int progress, String errFileUrl, String allErrFileUrl) {
        if (view == null) {
            return;
        }
        IPageCache cache = view.getPageCache();
        synchronized (ImportContext.class) {
            String cached = cache.get("Cached_Import_Logger");
            JSONObject log = cached == null || cached.isEmpty() ? new JSONObject() : JSON.parseObject(cached);
            log.put("progress", progress);
            if (errFileUrl != null) {
                log.put("errFileUrl", errFileUrl);
            }
            if (allErrFileUrl != null) {
                log.put("allErrFileUrl", allErrFileUrl);
            }
            cache.put("Cached_Import_Logger", log.toJSONString());
        }
    }
}
