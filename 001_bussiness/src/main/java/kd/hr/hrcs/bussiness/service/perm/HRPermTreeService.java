package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The function permission tree of the HR apps: one row per app and business object that has
 * function permission items (burf_appid, entd_num), in the items' order.
 */
public class HRPermTreeService {

    public DataSet getAllFuncPermTree() {
        // Only function permission items of HR apps are read, in seq order.
        DynamicObject[] items = new HRBaseServiceHelper("perm_functionperm").query("entitytype.id,entitytype.bizapp.id",
                new QFilter[] {new QFilter("entitytype.bizapp.id", "in", HRAppServiceHelper.getAllHRAppIds())}, "seq");
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("burf_appid", DataType.StringType),
            new Field("entd_num", DataType.StringType)});
        // The Algo name comes from the class and method so the data set can be identified.
        DataSetBuilder builder = Algo.create(getClass().getName() + ".getAllFuncPermTree").createDataSetBuilder(rowMeta);
        for (DynamicObject item : items) {
            // Both ids are taken as text to match the StringType columns, one row per item read.
            builder.append(new Object[] {item.getString("entitytype.bizapp.id"), item.getString("entitytype.id")});
        }
        return builder.build();
    }
}
