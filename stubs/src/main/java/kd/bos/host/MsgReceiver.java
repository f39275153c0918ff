// Stand-in for a subscriber app's message service: the message center delivers a published
// message to the service a subscription names (consumerservice, consumermethod); a subscription
// naming this class and "receive" gets it here, where it is shown and accepted.
package kd.bos.host;

import java.util.Map;

public final class MsgReceiver {

    private MsgReceiver() {
    }

    public static Boolean receive(Map<String, Object> message) {
        Host.show("message " + message.get("msgNo") + " of " + message.get("msgPublisherNo") + " delivered to "
                + message.get("msgSubNo") + ": " + message.get("content"));
        return Boolean.TRUE;
    }
}
