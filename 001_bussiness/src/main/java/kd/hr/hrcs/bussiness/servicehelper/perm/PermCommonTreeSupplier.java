/*
 * Builds the base filter list for the common tree from the form's filter custom param;
 * PermCommonTreeHelper appends to it.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 通用分配树的查询条件：页面参数 filter 给出的条件（可追加）。
 */
public class PermCommonTreeSupplier {

    private static final PermCommonTreeSupplier INSTANCE = new PermCommonTreeSupplier();

    private PermCommonTreeSupplier() {
    }

    public static PermCommonTreeSupplier getInstance() {
        return INSTANCE;
    }

    public List<QFilter> getFilter(IFormView view) {
        List<QFilter> filters = new ArrayList<>(4);
        Object filter = view.getFormShowParameter().getCustomParam("filter");
        // Only a QFilter is taken. An absent param, or one of any other type, yields an empty
        // list.
        if (filter instanceof QFilter) {
            filters.add((QFilter) filter);
        }
        return filters;
    }
}
