// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: every click listener hears it, unless one cancels it before. */
    public boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        new ArrayList<>(clickListeners).forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(l -> l.click(evt));
        return true;
    }

    /** Upload buttons and attachment panels tell these listeners of the files uploaded to them. */
    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files uploaded by the user: every upload listener hears of them. */
    public void fireUpload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        new ArrayList<>(uploadListeners).forEach(l -> l.upload(evt));
    }
}
