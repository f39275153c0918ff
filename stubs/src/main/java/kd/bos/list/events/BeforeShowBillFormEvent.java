// Stand-in for the host platform: a list is about to show a bill form (new or opened row); its
// plug-ins may change the form's show parameter.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
