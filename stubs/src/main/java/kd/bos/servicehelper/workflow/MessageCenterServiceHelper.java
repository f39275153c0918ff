// Stand-in for the host's message center: a message sent to users is kept in the store
// (wf_msg_message, one row per message with its receivers) and shown; its id is returned.
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(Store.typeOf("wf_msg_message"));
        row.set("title", message.getTitle());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("templatenumber", message.getTemplateNumber());
        row.set("type", message.getType());
        row.set("tag", message.getTag());
        row.set("senderid", message.getSenderId());
        row.set("sendtime", message.getSendTime());
        row.set("receivers", message.getUserIds().stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
        Store.save(row);
        Host.show("message \"" + message.getTitle() + "\" sent to " + row.getString("receivers"));
        return row.getLong("id");
    }
}
