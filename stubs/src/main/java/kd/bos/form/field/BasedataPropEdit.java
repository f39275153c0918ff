// Stand-in for the host platform: a field showing a property of a referenced row; its caption
// shows with the form.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataPropEdit extends FieldEdit {

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
