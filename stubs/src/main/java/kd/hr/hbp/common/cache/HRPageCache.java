// Stand-in for the host platform: the HR base platform's page cache of a view, keeping objects as
// their JSON text in the view's page cache.
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class HRPageCache {

    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    /** Keeps the object under the key (as its JSON text). */
    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }
}
