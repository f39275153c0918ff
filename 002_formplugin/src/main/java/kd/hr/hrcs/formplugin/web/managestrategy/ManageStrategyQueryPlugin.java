/*
 * Base list plugin for management strategies that opens related forms from the list and keeps the
 * list current. The bar_viewchange toolbar button opens the change-record list for the selected
 * rows. It passes along whether the list is showing disabled organisation strategies. That flag is
 * set in setFilter when the list loads data, so the button only reflects the filter of the latest
 * load. Clicking the orgteam_number hyperlink or double-clicking a row cancels the default
 * behaviour and opens the current row's form in view mode in a new tab. A close callback on that
 * form refreshes this list. Subclasses supply the entity and change-record list identifiers.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
* 管控策略列表插件
*/
public  abstract class ManageStrategyQueryPlugin extends HRDataBaseList{

    /**
     * Field name of the column whose hyperlink clicks are intercepted; clicks on other columns
     * keep the default behaviour.
     */
    private static final String ADMINORG_NUMBER = "orgteam_number";

    private static final String BILLLIST = "billlistap";

    private static final String BAR_VIEWCHANGE = "bar_viewchange";

    //显示禁用的 行政组织管控策略
    private boolean showDisable = false;

    /**
     *  注册事件监听
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        this.addItemClickListeners(BAR_VIEWCHANGE);
    }

    /**
     * 查看方案变更记录按钮监听
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        IListView view = (IListView)getView();
        //用于打开方案变更列表的pageId标识
        String pageId = "";

        // The selection is read for every toolbar item, but it is only used by the change-record
        // button below.
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows))
        {
            // Primary keys must be Long or the cast fails. Sorting into an insertion-ordered set
            // drops duplicates and makes the string independent of selection order. For example,
            // picking rows 7 then 3 gives "[3, 7]", so the same selection always yields the same
            // page id.
            Set<Long> ids =
                    selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).sorted().collect(Collectors.toCollection(LinkedHashSet::new));
            //获取选中行的id数组字符串
            pageId = ids.toString();
        }
        if (BAR_VIEWCHANGE.equals(key))
        {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setBillFormId(getChangeRecordPageName());
            //自定义pageid标识
            String pageIdNew = "";
            // pageId is empty only when no row is selected. The id then combines this list's page
            // id with the change-record form id, and the appended pageId adds nothing. With rows 3
            // and 7 selected, the id is "strategyhis_[3, 7]" instead.
            if (HRStringUtils.isEmpty(pageId)) {
                pageIdNew = this.getView().getPageId() + "_" + formShowParameter.getBillFormId() + pageId;
            } else {
                pageIdNew = "strategyhis_" + pageId;
            }
            formShowParameter.setPageId(pageIdNew);
            formShowParameter.setListSelectedRowCollection(selectedRows);
            // Carries the value recorded by the most recent setFilter call; it stays false if no
            // load has set it.
            formShowParameter.getCustomParams().put("chkshowdisable", showDisable);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 列表拉数据之前判断参数是否包括了禁用数据
     * @param event 参数过滤监听
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        if (!CollectionUtils.isEmpty(qFilters)) {
            for (QFilter filter : qFilters) {
                // A value of "true" sets showDisable to false; any other value, such as "false",
                // sets it to true. When several such filters exist, the last one wins. When none
                // exists, the previous value is kept.
                if (filter != null && filter.getProperty().equals("orgteam.enable")) {
                    showDisable = !Boolean.parseBoolean(filter.getValue().toString());
                }
            }
        }
    }

    /**
     * 功能描述用户点击了行政组织编码列
     * @param hyperLinkClickArgs 列表匹配链接参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs){
        //当前点击列不为行政组织，则不处理
        if(StringUtils.equals(ADMINORG_NUMBER, hyperLinkClickArgs.getHyperLinkClickEvent().getFieldName()))
        {
            //取消默认hyperLink的弹窗方式
            hyperLinkClickArgs.setCancel(true);

            //打开单据
            clickRow();
        }
    }

    /**
     * 列表双击事件
     * @param rowClickEvent
     */
    public void listRowDoubleClick(ListRowClickEvent rowClickEvent)
    {
        // Cancels the default open so that clickRow below is the only form opened.
        rowClickEvent.setCancel(true);

        //打开单据
        clickRow();
    }

    /**
     * 点击行自动打开单据
     */
    private void clickRow()
    {
        BillList billList = (BillList)this.getControl(BILLLIST);
        // Uses the row under focus rather than the whole selection; when there is none, nothing is
        // opened.
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        if (selectedRow == null)
        {
            return;
        }
        showManageStrategyEditForm(selectedRow.getPrimaryKeyValue());
    }

    /**
     * 打开编辑页面
     */
    private void showManageStrategyEditForm(Object pkId)
    {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The callback returns to this plugin with action id "VIEW", which leads to closedCallBack
        // refreshing the list.
        formShowParameter.setCloseCallBack(genClosedCallBack(this,OperationStatus.VIEW.name()));
        formShowParameter.setPkId(pkId);
        formShowParameter.setFormId(this.getEntityName());
        // Including the primary key gives each record its own page id, for example
        // "<listPageId>_<formId>_42" for record 42.
        String pageId = getView().getPageId() + "_" + formShowParameter.getFormId() + "_" + formShowParameter.getPkId();
        formShowParameter.setPageId(pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 生成关闭回调，页面关闭时，回调该插件
     * @param plugin 插件实现
     * @param actionId 动作标识
     * @return CloseCallBack 关闭回调
     */
    private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId)
    {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * 页面关闭时，回调该插件
     * @param e 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        //刷新列表
        ((ListView)this.getView()).refresh();
    }

    /**
     * 该子类返回实体标识
     * @return
     */
    public abstract String getEntityName();

    /**
     * 该子类返回方案变更记录列表标识
     * @return
     */
    public abstract String getChangeRecordPageName();
}
