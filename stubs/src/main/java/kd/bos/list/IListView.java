// Stand-in for the host platform: an open list as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();


    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
