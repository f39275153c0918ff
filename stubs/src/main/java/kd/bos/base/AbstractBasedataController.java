// Stand-in for the host platform: the controller of a base data entity (named by the entity's
// metadata, "controller"), asked for the core filter of the entity's selection lists.
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Adds the entity's own conditions to the selection list's filters (none here). */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent customControllerEvent) {
    }
}
