// Stand-in for the host platform: the event before a form loads its stored data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
