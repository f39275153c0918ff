// Stand-in for the host platform: the page cache of a page id as the form engine opens it. The
// values are the same as kd.bos.form.PageCache's for that page; with batchSave the host writes
// them out together later, here every put is kept at once.
package kd.bos.mvc.cache;

public class PageCache extends kd.bos.form.PageCache {

    public PageCache(String pageId, boolean batchSave) {
        super(pageId);
    }

    public PageCache(String pageId) {
        super(pageId);
    }
}
