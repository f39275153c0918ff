// Stand-in for the host platform: the user moved a list to another page.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    public PagerClickEvent(Object source) {
        super(source);
    }
}
