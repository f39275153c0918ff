// Stand-in for the host platform: the entry operation that moves the selected rows of an entry
// grid to the bottom, keeping their order, and numbers the rows' seq again.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom extends FormOperate {

    private final String entryKey;

    public SetEntryBottom(String entryKey, IFormView view) {
        super("setentrybottom", "setentrybottom", view, null);
        this.entryKey = entryKey;
    }

    public void invokeOperation() {
        SetEntryTop.move(getView(), entryKey, false);
    }
}
