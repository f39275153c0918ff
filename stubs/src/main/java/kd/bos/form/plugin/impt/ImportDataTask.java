// Stand-in for the host platform: the import task; here only the key of an import run.
package kd.bos.form.plugin.impt;

public class ImportDataTask {

    private ImportDataTask() {
    }

    /** The key of the import of a kind started from a page: "kind_pageId". */
    public static String getCacheKey(String kind, String pageId) {
        return kind + "_" + pageId;
    }
}
