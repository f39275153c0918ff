// Stand-in for the host's HR base layer: what an admin-group permission extension is given when
// the group's permissions are saved: the form's data model and view.
package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AdminGroupPermSubBO {

    private final IDataModel model;
    private final IFormView view;

    public AdminGroupPermSubBO(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }
}
