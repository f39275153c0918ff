/*
 * Dialog for choosing a validity period. It opens with a start date of now and an end date 36
 * months later. When the OK button is clicked, it closes without returning anything if either date
 * is empty. Otherwise it returns both dates to the parent as JSON strings under the keys
 * validstart and validend, and then closes.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/***
 *
 * 有效期选择弹窗
 */
@ExcludeFromJacocoGeneratedReport
public class ValidDialogPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // For example, opening at some moment T gives validstart T and validend T plus 36 months,
        // as computed by PermRoleUtil.
        Date sdate = new Date();
        Date edate = PermRoleUtil.dateIncreaseByMonth(sdate, 36);
        getModel().setValue("validstart", sdate);
        getModel().setValue("validend", edate);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //确定按钮点击事件
        Button btnok = (Button) this.getControl("btnok");
        // The OK button is registered for both plain clicks and item clicks; click handles the
        // button by its key.
        btnok.addClickListener(this);
        btnok.addItemClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control obj = (Control) evt.getSource();
        String key = obj.getKey();
        if (key.equals("btnok")) {
            DynamicObject dataEntity = getModel().getDataEntity();
            Date sDate = dataEntity.getDate("validstart");
            Date eDate = dataEntity.getDate("validend");
            // If either date is cleared, the dialog closes without setting any return data.
            if (null == sDate || null == eDate) {
                getView().close();
            } else {
                // Dates are serialized to JSON strings so the parent can read them back from a
                // string map.
                Map<String, String> maps = new HashMap(2);
                maps.put("validstart", SerializationUtils.toJsonString(sDate));
                maps.put("validend", SerializationUtils.toJsonString(eDate));
                //设置返回数据
                getView().setReturnData(maps);
                //数据返回给调用处
                getView().returnDataToParent(maps);
                //关闭表单
                getView().close();
            }
        }
    }
}
