// Stand-in for the host platform: an attachment panel; files uploaded to it are kept as its
// attachment data (maps with "url", "name", "size", "uid") until removed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void addAttachment(Map<String, Object> attachment) {
        attachments.add(attachment);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
