// Stand-in for the host platform: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The parameter that opens the list of an entity; f7Style is the host's look of a lookup list. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    /** The parameter that opens the selection list of an entity. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        return createShowListForm(entityNumber, true, 0, multiSelect);
    }
}
