// Stand-in for the host platform: the attachments kept for a saved record's attachment panel,
// rows of bos_attachment (billtype = form number, interid = the record's id, attachmentpanel =
// the panel's key) in the store, as maps with "url", "name", "size" and "uid".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_attachment", new QFilter("billtype", QFilter.equals, formId),
                new QFilter("interid", QFilter.equals, String.valueOf(pkId)), new QFilter("attachmentpanel", QFilter.equals, attachKey))) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getString("id"));
            attachment.put("url", row.getString("url"));
            attachment.put("name", row.getString("name"));
            attachment.put("size", row.getLong("size"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
