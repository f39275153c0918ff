/*
 * Drives a form that records disabled entries in hrcs_entityforbid. The user picks a forbid type;
 * candidate apps, entities or entity and permission-item pairs are loaded into entryentity;
 * selected rows are copied to the assigned entry and then saved or deleted. State that must
 * survive between requests lives in the page cache: pending additions and removals, the keys
 * already in the assigned entry, saved ids by key, and memoised query results. afterCreateNewData
 * has to run before add, remove, save and close, because it seeds the empty pending lists those
 * handlers deserialize. Closing with unsaved pending work is held back behind a confirmation.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * hrcs_entityforbid
 * 禁用实体单据表单控制插件
 *
 */
public class EntityForBidPlugin extends HRDataBaseEdit {

    /**
     * 页面缓存key
     */
    private static final String KEY_TO_ADD_FORBID_INFOS = "toAddForBidInfos";
    /**
     * Each pending-add entry is a row key of the form app#entity#permitem, while pending removals
     * hold saved record ids. The key format has to match what addDataToAssignedEntry, removeData
     * and saveForbidInfo build and split.
     */
    private static final String KEY_TO_REMOVE_FORBID_INFOS = "toRemoveForBidInfos";
    /**
     * Row keys currently present in the assigned entry, whether saved or not;
     * addDataToAssignedEntry uses it to skip rows added earlier.
     */
    private static final String KEY_ADDED_FORBID_INFOS = "addedForBidInfos";
    /**
     * Map from row key to the id of the record saved for it in this page session; removeData looks
     * keys up here to queue deletions.
     */
    private static final String KEY_ADDED_FORBID_IDS = "addedForBidIds";
    /**
     * Key of the entry that holds the user's chosen rows; the candidate rows live in entryentity.
     */
    private static final String KEY_ASSIGNED_ENTITYENTITY = "assignedentryentity";

    /**
     * Sets the model context flag named for server-side entry filter and sort; it is set here and
     * in createNewData so the flag is present whichever way the model is filled.
     */
    public void loadData (LoadDataEventArgs e) {
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    /**
     * Order matters here: the caches must be seeded before rebuildForbidEntry runs, and
     * setDataChanged(false) comes last so that building the default entries does not leave the
     * form marked dirty.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 1、查询需要存在的本地禁用实体，以及对应能配置的节点
        queryExistedForBidInfo();

        // 2、默认的禁用类型为2-整个应用
        getModel().setValue("forbidtype", "2");
        // 3、重新构建禁用的实体及其对应的禁用操作
        rebuildForbidEntry("2");
        // 4、初始化数据完毕，需要把model的数据更改属性置为false
        getModel().setDataChanged(false);
    }

    /**
     * 查询出需要存在的本地禁用实体，以及对应能配置的节点
     * 相关信息缓存到PageCache中
     */
    private void queryExistedForBidInfo() {
        // 查询出需要存在的本地禁用实体，以及对应能配置的节点缓存到PageCache中
        EntityCtrlServiceHelper.queryExistedForBidInfo(getView());

        // 待新增的禁用信息集合
        getPageCache().put(KEY_TO_ADD_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));
        // 待删除的禁用信息集合
        getPageCache().put(KEY_TO_REMOVE_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));
        // 已添加了的禁用信息集合
        getPageCache().put(KEY_ADDED_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));
        // 已添加了禁用信息对应的id集合
        getPageCache().put(KEY_ADDED_FORBID_IDS, SerializationUtils.toJsonString(Maps.newHashMapWithExpectedSize(16)));
    }

    /**
     * Handles only forbidtype changes. If the assigned entry is empty, the entries are rebuilt
     * straight away; otherwise a confirmation is shown and confirmCallBack finishes the work.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change record is read, so the old value used for a rollback comes from
        // the first changed row.
        ChangeData changeData = changeSet[0];

        // 当禁用类型变更时触发
        if (HRStringUtils.equals(name, "forbidtype")) {
            // The model already holds the new type at this point; the assigned rows would be lost
            // in a rebuild, so the user is asked first.
            int rowCount = getModel().getEntryRowCount(KEY_ASSIGNED_ENTITYENTITY);
            // 该已选分录有值时提示用户是否继续
            if (rowCount > 0) {
                String tip = ResManager.loadKDString("切换类型将清空已选的数据，是否继续", "EntityForBidPlugin_3",
                    "hrmp-hrcs-formplugin", new Object[0]);
                getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeTypeConfirm", this));
                // The previous type is kept in the page cache because the confirmation is answered
                // in a later request, where only confirmCallBack can restore it.
                getPageCache().put("oldType", (String)changeData.getOldValue());
                return;
            }

            // 该已选分录无值直接构建
            String forbidType = (String)changeSet[0].getNewValue();
            // 分录重建
            rebuildAssignedEntry(forbidType);
        }
    }

    /**
     * On Yes for a type change, the model still holds the new value, so reading forbidtype gives
     * the type to rebuild for. On No, the cached old value is written back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        // 已选分录类型变更
        if (HRStringUtils.equals("changeTypeConfirm", callBackId)) {
            // 确定时清空禁用实体/应用重新加载
            if (MessageBoxResult.Yes.equals(result)) {
                // 分录重建
                String forbidType = getModelValStr("forbidtype");
                rebuildAssignedEntry(forbidType);
            } else {
                // 取消时恢复旧值
                String oldType = getPageCache().get("oldType");
                // Init mode keeps this restore from being processed as a fresh type change, and
                // updateView then pushes the restored value to the client.
                getModel().beginInit();
                getModel().setValue("forbidtype", oldType);
                getModel().endInit();
                getView().updateView("forbidtype");
            }
        } else if (HRStringUtils.equals("closeConfirm", callBackId)
                && MessageBoxResult.Yes.equals(result)) {
            // 用户主动点击关闭时，如果还有数据没保存，则需要提示；当提示打开后，用户点击是，则直接关闭界面
            getPageCache().put("closeConfirmed", "1");
            // The flag set just before close lets beforeClosed return early on this second close
            // attempt instead of asking again.
            getView().close();
        }
    }

    /**
     * Cancels the close and asks for confirmation when the page cache still holds rows to add or
     * ids to delete. The platform's own dirty flag is not used, because add and remove reset it to
     * false.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);

        List<String> addForbidInfos = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_ADD_FORBID_INFOS), List.class);
        List<Long> toRemoveForbidIds = (List<Long>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_REMOVE_FORBID_INFOS), List.class);

        // 1、检查这些数据是否已经确认过可以直接关闭
        String closeConfirmed = getPageCache().get("closeConfirmed");

        // Any non-empty value means the user already confirmed in confirmCallBack, so the pending
        // lists are ignored.
        if(HRStringUtils.isNotEmpty(closeConfirmed)) {
            return;
        }

        // 2、检查完毕后，如果有数据需要保存，则需要提示用户是否直接忽略
        if (CollectionUtils.isNotEmpty(addForbidInfos) || CollectionUtils.isNotEmpty(toRemoveForbidIds)) {
            String tip = ResManager.loadKDString("数据已变更，退出后将不保存数据。是否退出", "EntityForBidPlugin_4",
                "hrmp-hrcs-formplugin", new Object[0]);
            // 提示用户有数据没保存，需要确认是否退出
            getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeConfirm", this));
            // Cancelling here keeps the form open; if the user then answers Yes, confirmCallBack
            // closes it again with the flag set.
            evt.setCancel(true);
        }
    }

    /**
     * 操作前触发的事件
     * 1、当操作为add时，移动已选中的数据到已选分录
     * 2、当操作为remove时，移除已选中的数据
     * 3、当操作为save时，保存数据到数据库
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation (BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Add and remove change only the entries and the page-cache lists, so the model is marked
        // unchanged after each. The real pending state is whatever saveForbidInfo and beforeClosed
        // later read from the cache.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals("add", operateKey)) {
            // 1、添加数据至已选列表
            addDataToAssignedEntry();
            // 进行该操作后，单据应该被视为未改变
            getModel().setDataChanged(false);
        } else if (HRStringUtils.equals("remove", operateKey)) {
            // 2、从已选列表中移除数据
            removeData();
            // 进行该操作后，单据应该被视为未改变
            getModel().setDataChanged(false);
        } else if (HRStringUtils.equals("save", operateKey)) {
            // 3、判断是否有已选数据信息
            int rowCount = getModel().getEntryRowCount(KEY_ASSIGNED_ENTITYENTITY);
            // Save is rejected only when all three are empty: no assigned rows, no pending adds
            // and no pending removals. An assigned entry whose rows are all saved still passes and
            // runs saveForbidInfo with an empty add list.
            IPageCache pageCache = getPageCache();
            List<String> addForbidList = (List<String>)SerializationUtils.fromJsonString(pageCache.get(KEY_TO_ADD_FORBID_INFOS), List.class);
            List<Long> toRemoveForbidIds = (List<Long>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_REMOVE_FORBID_INFOS), List.class);

            // With nothing to save, cancelling the operation stops the platform from running its
            // own save after this plugin's handler.
            if (rowCount <= 0 && CollectionUtils.isEmpty(addForbidList) && CollectionUtils.isEmpty(toRemoveForbidIds)) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据", "EntityForBidPlugin_2",
                    "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 4、有数据再进行保存
            this.saveForbidInfo(addForbidList, toRemoveForbidIds);

            // 5、保存后，禁用类型不允许再变更
            getView().setEnable(Boolean.FALSE, "forbidtype");
        }
    }

    /**
     * 保存已选的禁用数据信息
     */
    private void saveForbidInfo(List<String> addForbidList, List<Long> toRemoveForbidIds) {
        // Persists each pending key as a new hrcs_entityforbid record, then records key-to-id
        // pairs so those rows can later be deleted, then deletes the queued ids. Both pending
        // lists are emptied in the page cache afterwards.
        IPageCache pageCache = getPageCache();
        DynamicObjectCollection collection = getModel().getEntryEntity(KEY_ASSIGNED_ENTITYENTITY);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        List<DynamicObject> toSaveRows = Lists.newArrayListWithCapacity(collection.size());
        String forbidType = (String)getModel().getValue("forbidtype");
        // Every new record gets the current forbid type and the current user as creator.
        long currUserId = RequestContext.get().getCurrUserId();
        // Keys are split back into their parts. For example, "A#E#null" becomes app A, entity E
        // and no permission item. The literal text null appears because null ids are concatenated
        // into the key when rows are added.
        for (String rowKey : addForbidList) {
            String[] forbidInfo = rowKey.split("#");
            // A new empty object is made per key, so toSaveRows has the same order and length as
            // addForbidList; the id loop below relies on this.
            DynamicObject temp = serviceHelper.generateEmptyDynamicObject();
            temp.set("forbidtype", forbidType);
            temp.set("app", forbidInfo[0]);
            temp.set("entitytypeid", "null".equals(forbidInfo[1]) ? null : forbidInfo[1]);
            temp.set("permitem", "null".equals(forbidInfo[2]) ? null : forbidInfo[2]);
            temp.set("creator", currUserId);
            toSaveRows.add(temp);
        }
        // 保存数据
        serviceHelper.save(toSaveRows.toArray(new DynamicObject[0]));
        // 清空已保存数据的待保存的列表
        pageCache.put(KEY_TO_ADD_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));

        // 添加了的禁用信息与id缓存至PageCache方便后续直接删除禁用信息
        Map<String, Long> forBidMap = (Map<String, Long>)SerializationUtils
            .fromJsonString(pageCache.get(KEY_ADDED_FORBID_IDS), Map.class);
        // Index i of addForbidList matches index i of toSaveRows, so each key is paired with the
        // id read back from the object that was passed to save.
        for (int index = 0; index < addForbidList.size(); index++) {
            forBidMap.put(addForbidList.get(index), toSaveRows.get(index).getLong("id"));
        }
        // 更新PageCache中禁用信息与id的缓存数据
        pageCache.put(KEY_ADDED_FORBID_IDS, SerializationUtils.toJsonString(forBidMap));

        // 删除待删除的禁用信息
        if (CollectionUtils.isNotEmpty(toRemoveForbidIds)) {
            // 删除指定数据
            serviceHelper.delete(toRemoveForbidIds.toArray(new Long[0]));
        }

        // 清空待删除的禁用信息集合
        getPageCache().put(KEY_TO_REMOVE_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));

        // The notification is shown whether or not any row was actually added or deleted.
        getView()
            .showSuccessNotification(ResManager.loadKDString("保存成功", "EntityForBidPlugin_5",
                "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * 从已选列表中移除数据
     */
    private void removeData() {
        // 已选的禁用实体分录
        EntryGrid entryGrid = (EntryGrid)getView().getControl(KEY_ASSIGNED_ENTITYENTITY);
        // Grid selections are 0-based row indexes, while seq is 1-based; that is why each index is
        // shifted by one below.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = getModel().getEntryEntity(KEY_ASSIGNED_ENTITYENTITY);

        List<Integer> selectedList = Lists.newArrayListWithCapacity(selectRows.length);
        for (int selectRow : selectRows) {
            // For example, selecting the first grid row gives index 0, which is stored as 1 to
            // match that row's seq.
            selectedList.add(selectRow + 1);
        }

        // 待新增的禁用信息
        List<String> addForbidInfos = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_ADD_FORBID_INFOS), List.class);
        // 已添加的禁用信息
        List<String> addedForbidInfos = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(KEY_ADDED_FORBID_INFOS), List.class);
        // 待移除的禁用信息
        List<Long> toRemoveForbidIds = (List<Long>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_REMOVE_FORBID_INFOS), List.class);
        // 已保存的禁用信息与id的映射
        Map<String, Long> forbidMap = (Map<String, Long>)SerializationUtils
            .fromJsonString(getPageCache().get(KEY_ADDED_FORBID_IDS), Map.class);

        // The seq match is done in a loop over the collection, before any rows are deleted,
        // because deleting first would renumber seq and break the match.
        for (DynamicObject row : collection) {
            // 待保存的库里的禁用信息移除
            if (selectedList.contains(row.getInt("seq"))) {
                String appId = row.getString("assignedapp.id");
                String entityId = row.getString("assignedentity.id");
                String permId = row.getString("assignedpermitem.id");
                // The key is built from the assigned columns, which addDataToAssignedEntry filled
                // from the same ids it used for its key, so the two keys agree. Columns left empty
                // for the current type come out as null in both.
                String rowKey = appId + "#" + entityId + "#" + permId;
                addForbidInfos.remove(rowKey);
                addedForbidInfos.remove(rowKey);
                // Only keys saved in this page session have an id; a row that was added but never
                // saved is simply dropped from the pending-add list.
                if (forbidMap.containsKey(rowKey)) {
                    toRemoveForbidIds.add(forbidMap.get(rowKey));
                }
            }
        }

        // 更新PageCache中待新增与已添加的禁用信息
        getPageCache().put(KEY_TO_ADD_FORBID_INFOS, SerializationUtils.toJsonString(addForbidInfos));
        // All three cache entries are written back because each request works on deserialized
        // copies; changes to the local lists are lost unless they are put back.
        getPageCache().put(KEY_ADDED_FORBID_INFOS, SerializationUtils.toJsonString(addedForbidInfos));
        // 更新PageCache中待删除禁用信息的缓存数据
        getPageCache().put(KEY_TO_REMOVE_FORBID_INFOS, SerializationUtils.toJsonString(toRemoveForbidIds));

        // 移除已选的禁用信息
        getModel().deleteEntryRows(KEY_ASSIGNED_ENTITYENTITY, selectRows);
        // 取消选择
        entryGrid.selectRows(new int[0], 0);
    }

    /**
     * 添加数据至已选列表
     */
    private void addDataToAssignedEntry() {
        // 禁用实体分录
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        // Copies the selected candidate rows into the assigned entry, skipping keys already there,
        // and adds the new keys to both the pending-add list and the assigned-keys list.
        int[] selectRows = entryGrid.getSelectRows();
        List<Integer> selectedList = Lists.newArrayListWithCapacity(selectRows.length);
        // Indexes stay 0-based here; the loop below subtracts 1 from seq to compare, so grid row 2
        // matches the row whose seq is 3.
        for (int selectRow : selectRows) {
            selectedList.add(selectRow);
        }
        // An empty selection stops before the cache is touched, so nothing is changed and the tip
        // is the only effect.
        if (selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据", "EntityForBidPlugin_6",
                "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }

        // 待新增的禁用信息
        List<String> addForbidInfos = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(KEY_TO_ADD_FORBID_INFOS), List.class);
        // 已添加的禁用信息
        List<String> addedForbidInfos = (List<String>)SerializationUtils.fromJsonString(getPageCache().get(KEY_ADDED_FORBID_INFOS), List.class);
        // The key always uses bizapp, entity and permitemid, whatever the type; for an app-type
        // row the entity and permission parts are null, giving "A#null#null".
        DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
        // 待添加分录的数据
        List<DynamicObject> toAddRows = Lists.newArrayListWithExpectedSize(selectRows.length);
        List<String> addForbidNew = Lists.newArrayListWithExpectedSize(selectRows.length);
        // 迭代禁用实体分录的数据
        for (DynamicObject row : collection) {
            String appId = row.getString("bizapp.id");
            String entityId = row.getString("entity.id");
            String permId = row.getString("permitemid.id");
            int seq = row.getInt("seq") - 1;
            String rowKey = appId + "#" + entityId + "#" + permId;
            // The assigned-keys check stops the same candidate row from being added twice while it
            // is still in the assigned entry.
            if (selectedList.contains(seq) && !addedForbidInfos.contains(rowKey)) {
                // 排除掉已添加过禁用的数据
                addForbidNew.add(rowKey);
                toAddRows.add(row);
            }
        }

        // 更新PageCache中待新增与已添加的禁用信息
        addedForbidInfos.addAll(addForbidNew);
        addForbidInfos.addAll(addForbidNew);
        getPageCache().put(KEY_TO_ADD_FORBID_INFOS, SerializationUtils.toJsonString(addForbidInfos));
        getPageCache().put(KEY_ADDED_FORBID_INFOS, SerializationUtils.toJsonString(addedForbidInfos));

        // The assigned columns filled depend on the type: types 1 and 3 copy cloud, app and
        // entity; type 2 copies cloud and app; any other type also copies the permission item.
        String forbidType = (String)getModel().getValue("forbidtype");
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Rows are created inside init mode so that filling the assigned columns is not handled as
        // user edits; updateView afterwards shows the new rows.
        model.beginInit();
        // 根据待添加的行数据的信息赋值给待添加的分录
        TableValueSetter setter;
        if (HRStringUtils.equals("1", forbidType) || HRStringUtils.equals("3", forbidType)) {
            // 按 实体的情况下，
            setter = new TableValueSetter("assignedcloud", "assignedapp", "assignedentity");
            toAddRows.forEach(row -> setter
                .addRow(new Object[] {row.getString("cloud.id"), row.getString("bizapp.id"), row.getString("entity.id")}));
        } else if (HRStringUtils.equals("2", forbidType)) {
            // 按 应用的情况下，
            setter = new TableValueSetter("assignedcloud", "assignedapp");
            toAddRows.forEach(
                row -> setter.addRow(new Object[] {row.getString("cloud.id"), row.getString("bizapp.id")}));
        } else {
            // 按 功能点控制 的情况下，
            setter = new TableValueSetter("assignedcloud", "assignedapp", "assignedentity", "assignedpermitem");
            toAddRows
                .forEach(row -> setter.addRow(new Object[] {row.getString("cloud.id"), row.getString("bizapp.id"),
                    row.getString("entity.id"), row.getString("permitemid.id")}));
        }
        // 构造分录并赋值
        model.batchCreateNewEntryRow(KEY_ASSIGNED_ENTITYENTITY, setter);
        model.endInit();
        // 刷新界面显示效果
        getView().updateView(KEY_ASSIGNED_ENTITYENTITY);
        // 取消选择
        entryGrid.selectRows(new int[0], 0);
    }

    /**
     * 重建已选数据
     * 1、清空分录
     * 2、根据不同的情况重新构建分录
     * 3、清空待保存的数据
     *
     * @param forbidType 当前的禁用类型的编码
     */
    private void rebuildAssignedEntry(String forbidType) {
        // Wraps rebuildForbidEntry in a loading indicator. The pending-add and assigned-keys lists
        // are emptied because the assigned entry is cleared during the rebuild. Pending removals
        // and the saved-id map are left as they are.
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载中", "EntityForBidPlugin_1",
            "hrmp-hrcs-formplugin", new Object[0])));

        // rebuildForbidEntry clears both entries before filling the candidates for the new type.
        this.rebuildForbidEntry(forbidType);
        getPageCache().put(KEY_TO_ADD_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));
        getPageCache().put(KEY_ADDED_FORBID_INFOS, SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(10)));

        getView().hideLoading();
    }

    /**
     * 重建禁用实体/应用分录
     * 1、清空分录
     * 2、根据不同的情况重新构建分录
     *
     * @param forbidType 当前的禁用类型的编码
     */
    private void rebuildForbidEntry(String forbidType) {
        // 清除分录上的过滤条件
        this.clearEntryFilter("entryentity");
        // Filters and sorting are cleared on both entries before their data is deleted, so the
        // rebuilt rows are not shown through a filter left over from the previous type.
        this.clearEntryFilter(KEY_ASSIGNED_ENTITYENTITY);

        getModel().deleteEntryData("entryentity");
        getModel().deleteEntryData(KEY_ASSIGNED_ENTITYENTITY);

        // Both grids are refreshed after clearing, so the client shows empty entries even for a
        // type the switch does not handle.
        getView().updateView("entryentity");
        getView().updateView(KEY_ASSIGNED_ENTITYENTITY);

        // Entity types differ in two flags. 1 is plain entities, 3 adds deploy-linked entities, 4
        // is plain entities with permission items, and 5 is deploy-linked entities with permission
        // items. Any other value leaves both entries empty.
        switch (forbidType) {
        // 按 实体、实体单据 的情况下，没有功能点
            case "3":
                this.buildEntityEntry(true, false);
                break;
            case "1":
                this.buildEntityEntry(false, false);
                break;
            // 按 应用的情况下
            case "2":
                this.buildAppEntry();
                break;
            // 按 功能点控制 、功能点控制（实体单据） 的情况下，有功能点
            case "4":
                this.buildEntityEntry(false, true);
                break;
            case "5":
                this.buildEntityEntry(true, true);
                break;
        }
    }

    /**
     * Builds one filter spec per active filter item, with empty Compare and Value lists, and
     * passes them to the grid. Then, when the query param asks for filter and sort, it tells the
     * client to reset them and drops the cached query param for this entry.
     */
    private void clearEntryFilter(String entryKey) {
        EntryQueryParam entryQueryParam = this.getModel().getEntryQueryParam(entryKey);
        EntryGrid entryGrid = this.getControl(entryKey);
        // Each spec keeps only the field name; the empty comparison and value lists stand for no
        // condition on that field.
        List<Map<String, List<Object>>> filters = Lists.newArrayListWithExpectedSize(10);

        for (EntryFilterItemInfo filterItem : entryQueryParam.getFilterItems()) {
            Map<String, List<Object>> temp = Maps.newHashMapWithExpectedSize(3);
            temp.put("FieldName", Lists.newArrayList(filterItem.getPropName()));
            temp.put("Compare", Lists.newArrayListWithExpectedSize(0));
            temp.put("Value", Lists.newArrayListWithExpectedSize(0));
            filters.add(temp);
        }

        entryGrid.getGridDataByFilter(filters);
        // The client reset calls are queued only when there is an active filter or sort to clear.
        if (entryQueryParam.needFilterAndSort()) {
            if (CollectionUtils.isNotEmpty(entryQueryParam.getFilterItems())) {
                this.callClientActionResetFilter(new Object[0], entryKey);
            }

            if (CollectionUtils.isNotEmpty(entryQueryParam.getSortItems())) {
                this.callClientActionSetGridSorting(new Object[0], entryKey);
            }

            IPageCache pageCache = this.getView().getPageCache();
            // Removing the cached param under "entryQueryParam." plus the entry key keeps a later
            // request from reapplying the old filter or sort.
            pageCache.remove("entryQueryParam." + entryKey);
            this.getView().updateView(entryKey);
        }

    }

    /**
     * Drops any earlier queued call of setGridSorting for this control before queueing a new one,
     * so a single request sends it at most once.
     */
    private void callClientActionSetGridSorting(Object parameter, String entryKey) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.removeInvokeControlMethod(entryKey, "setGridSorting");
        clientViewProxy.invokeControlMethod(entryKey, "setGridSorting", new Object[]{parameter});
    }

    /**
     * Same pattern as callClientActionSetGridSorting, applied to the client method resetFilter.
     */
    private void callClientActionResetFilter(Object parameter, String entryKey) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.removeInvokeControlMethod(entryKey, "resetFilter");
        clientViewProxy.invokeControlMethod(entryKey, "resetFilter", new Object[]{parameter});
    }


    /**
     * 按 应用 的分录
     */
    private void buildAppEntry() {
        // 查询不包含扩展应用的应用信息，填充到分录上
        Map<String, String> appInfos = this.queryAppInfos(false);
        // Each app gives one candidate row of cloud and app. The map value is the cloud id and the
        // key is the app id, as returned by queryAppInfos(false).
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter("cloud", "bizapp");
        // 迭代应用信息，并提供给分录赋值
        for (Map.Entry<String, String> appEntry : appInfos.entrySet()) {
            setter.addRow(new Object[] {appEntry.getValue(), appEntry.getKey()});
        }

        // 构造分录并赋值
        model.batchCreateNewEntryRow("entryentity", setter);
        // 实体、实体编码与功能点不需要显示
        getView().setVisible(Boolean.FALSE, "entity", "entitynum", "permitemid");
        // Entity, entity-number and permission-item columns are hidden on both entries, because
        // app-type rows carry none of them.
        model.endInit();
        getView().updateView("entryentity");

        // 实体、实体编码与功能点不需要显示
        getView().setVisible(Boolean.FALSE, "assignedentity", "assignedentitynum", "assignedpermitem");
        getView().updateView(KEY_ASSIGNED_ENTITYENTITY);
    }

    /**
     * 构建禁用实体
     *
     * @param containsDeploy 是否包含禁用到部署的实体
     * @param showPerm       是否展示实体对应的功能点
     */
    private void buildEntityEntry(boolean containsDeploy, boolean showPerm) {
        // 1、查询应用信息，将对应的实体信息填充到实体分录上
        Map<String, String> appInfos = this.queryAppInfos();
        // 各应用下的实体（containsDeploy时包含部署关联的实体）
        Map<String, List<String>> entityInfos = this.queryEntityInfos(appInfos.keySet(), containsDeploy);

        // entityPermMap stays empty unless permission items are shown; it is only read inside the
        // showPerm branch.
        Map<String, List<String>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        TableValueSetter setter;
        if (showPerm) {
            // 2、迭代相关实体，查询出所有实体对应的功能点
            Set<String> entitySet = Sets.newHashSetWithExpectedSize(16);
            // Entities from all apps are merged into one set, so permission items are queried once
            // for every candidate entity.
            entityInfos.forEach((key, value) -> entitySet.addAll(value));
            entityPermMap = this.queryHRFuncItemGroup(entitySet);
            // 需要展示功能点时，需要提供关联实体以及功能点
            setter = new TableValueSetter("cloud", "bizapp", "entity", "permitemid");
        } else {
            // 不需要展示功能点时，只需要提供关联实体
            setter = new TableValueSetter("cloud", "bizapp", "entity");
        }

        // 3、包含部署实体且展示功能点时，获取权限关联中的应用 - 实体 - 功能点集合
        Map<String, Map<String, List<String>>> allPermRelate = Maps.newHashMapWithExpectedSize(16);
        // The permission-relation map is loaded only for type 5. For other types it stays empty,
        // so relateNotEmpty is false and no items are removed.
        if (containsDeploy && showPerm) {
            allPermRelate = this.queryAllPermRelateInfo();
        }
        // 缓存的应用 - 实体 - 禁用操作集合
        Map<String, Map<String, List<String>>> appEntityPerm = (Map<String, Map<String, List<String>>>)SerializationUtils
            .fromJsonString(getPageCache().get("appEntityPerm"), Map.class);

        // 4、迭代应用信息 将对应的实体信息填充到实体分录上
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Rows are only gathered into the setter inside the loop; they are created in one batch
        // after it, still in init mode.
        model.beginInit();
        // 迭代不同的禁用实体所属的应用，填充对应的禁用实体信息到对应的分录上
        loop:
        for (Map.Entry<String, String> appEntry : appInfos.entrySet()) {
            String appId = appEntry.getKey();
            List<String> entitySet = entityInfos.get(appId);

            // appEntityPerm is read from the page-cache key appEntityPerm. A permission item
            // listed there for an app and entity is left out of the candidates.
            boolean containsApp = appEntityPerm.containsKey(appId);

            // 如果迭代到的禁用应用没有禁用实体，则跳过此次循环
            if (CollectionUtils.isEmpty(entitySet)) {
                continue;
            }
            // For example, if app A relates entity E to items p1 and p2, and E's items are p1, p2
            // and p3, then only p3 becomes a candidate row for A and E.
            Map<String, List<String>> relateEntityPerm = allPermRelate.get(appId);
            boolean relateNotEmpty = MapUtils.isNotEmpty(relateEntityPerm);

            // Without permission items, each entity of the app gives one row, and the loop
            // continues to the next app.
            if (!showPerm) {
                for (String entity : entitySet) {
                    setter.addRow(new Object[] {appEntry.getValue(), appId, entity});
                }
                continue loop;
            }

            for (String entity : entitySet) {
                // Computed once per entity so the inner loop can skip the nested lookup when the
                // cache has nothing for this app and entity.
                boolean containsEntity = containsApp && appEntityPerm.get(appId).containsKey(entity);

                // 不同的禁用实体对应的功能点信息
                List<String> permItems = entityPermMap.get(entity);
                // 如果迭代到的禁用实体没有对应的禁用操作，则跳过此次循环
                if (CollectionUtils.isEmpty(permItems)) {
                    continue;
                }

                // 从禁用操作中移除权限关联中的操作
                if (relateNotEmpty && relateEntityPerm.containsKey(entity)) {
                    // This is reached only for type 5 (deploy-linked entities with permitems).
                    // removeAll drops every occurrence of the related permitems from a copy of
                    // this entity's list, which other apps with the same entity still read.
                    permItems = new ArrayList<>(permItems);
                    // removeAll drops every copy of each related item, so an item listed twice for
                    // the entity disappears completely.
                    permItems.removeAll(relateEntityPerm.get(entity));
                }

                // 迭代相应的禁用操作，添加到对应的分录数据中
                for (String permItem : permItems) {
                    // 剔除掉缓存中已禁用的操作
                    if (containsEntity && appEntityPerm.get(appId).get(entity).contains(permItem)) {
                        continue;
                    }

                    // 构造分录数据
                    setter.addRow(new Object[] {appEntry.getValue(), appId, entity, permItem});
                }
            }
        }

        // 构造分录并赋值
        model.batchCreateNewEntryRow("entryentity", setter);
        // 实体、实体编码需要显示
        this.getView().setVisible(Boolean.TRUE, "entity", "entitynum");
        // 功能点信息是否显示取决于是否展示功能点
        this.getView().setVisible(showPerm, "permitemid");
        // Column visibility is set before leaving init mode: entity columns are shown, and the
        // permission column follows showPerm. The assigned entry gets the same visibility so its
        // columns match the candidate rows.
        model.endInit();
        getView().updateView("entryentity");

        // 实体、实体编码需要显示
        getView().setVisible(Boolean.TRUE, "assignedentity", "assignedentitynum");
        // 功能点信息是否显示取决于是否展示功能点
        getView().setVisible(showPerm, "assignedpermitem");
        getView().updateView(KEY_ASSIGNED_ENTITYENTITY);
    }

    /**
     * 迭代相关实体，查询出所有实体对应的功能点
     *
     * @param entityNumSet 相关实体
     * @return key-实体（id），value-实体下的功能点的信息
     */
    public Map<String, List<String>> queryHRFuncItemGroup(Set<String> entityNumSet) {
        // Returns a map from entity id to its permission item ids, leaving out items that the
        // page-cache entry entityPerm marks as controlled for that entity.
        IPageCache pageCache = getPageCache();
        // The result is cached per page together with its entity set, and reused only when a
        // later call passes the same entity set.
        String itemGroupStr = pageCache.get("itemGroup");
        String itemGroupEntitiesStr = pageCache.get("itemGroupEntities");
        // The cached entity list is compared as a set, so a different order of the same entities
        // still counts as a cache hit.
        boolean sameEntities = HRStringUtils.isNotEmpty(itemGroupEntitiesStr) && entityNumSet.equals(
            Sets.newHashSet((List<String>)SerializationUtils.fromJsonString(itemGroupEntitiesStr, List.class)));
        Map<String, List<String>> itemGroup = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(itemGroupStr) && sameEntities) {
            // On a hit, permItemMap is not rebuilt; the copy cached by the earlier miss stays in
            // the page cache.
            itemGroup = (Map<String, List<String>>)SerializationUtils.fromJsonString(itemGroupStr, Map.class);
        } else {
            // 功能点控制的实体及操作映射集合
            Map<String, List<String>> entityPerm = (Map<String, List<String>>)SerializationUtils
                .fromJsonString(pageCache.get("entityPerm"), Map.class);
            // 查询功能点信息
            Map<String, String> permItemMap = getFuncPermInfo(entityNumSet, itemGroup, entityPerm);
            // 缓存相关数据
            pageCache.put("itemGroup", SerializationUtils.toJsonString(itemGroup));
            // The entity set is stored as a list because it is serialized to JSON; the comparison
            // above turns it back into a set.
            pageCache.put("itemGroupEntities", SerializationUtils.toJsonString(new ArrayList<>(entityNumSet)));
            // queryAllPermRelateInfo reads this cached number-to-id map. buildEntityEntry calls
            // this method first for type 5, so the map is present when that lookup runs.
            pageCache.put("permItemMap", SerializationUtils.toJsonString(permItemMap));
        }
        return itemGroup;
    }

    /**
     * 查询功能点信息
     *
     * @param entityNumSet 相关实体
     * @param itemGroup    key-实体（id），value-实体下的功能点的信息
     * @param entityPerm   实体-仅可控制的禁用功能点的映射
     * @return key-功能点编码，value-功能点id
     */
    private Map<String, String> getFuncPermInfo(Set<String> entityNumSet, Map<String, List<String>> itemGroup,
        Map<String, List<String>> entityPerm) {
        // Reads function permission rows for the given entities, ordered by seq. It fills
        // itemGroup in place and returns a map from permission item number to id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        DynamicObjectCollection collection = serviceHelper
            .queryOriginalCollection("permitem.id,permitem.number,entitytype.id",
                new QFilter[] {new QFilter("entitytype", "in", entityNumSet)}, "seq");

        Map<String, String> permItemMap = Maps.newHashMapWithExpectedSize(collection.size());
        for (DynamicObject row : collection) {
            String entity = row.getString("entitytype.id");
            String permItem = row.getString("permitem.id");
            String permItemNum = row.getString("permitem.number");
            // When a number appears on several rows, the id from the first row in seq order is
            // kept.
            if (!permItemMap.containsKey(permItemNum)) {
                permItemMap.put(permItemNum, permItem);
            }
            // 控制实体优先级内的不添加
            if (!entityPerm.containsKey(entity)
                || entityPerm.containsKey(entity) && !entityPerm.get(entity).contains(permItem)) {
                // Items are appended once per row, so an item returned in several rows for one
                // entity is listed that many times.
                List<String> funcs = itemGroup.computeIfAbsent(entity, key -> Lists.newArrayListWithExpectedSize(10));
                funcs.add(permItem);
            }
        }
        // Rows without a permission item would have put a null key; it is removed so later lookups
        // only see real numbers.
        permItemMap.remove(null);
        return permItemMap;
    }

    /**
     * 查询所有的禁用实体
     *
     * @param appSet       相同的应用集合
     * @param containsDeploy 是否包含禁用到部署的实体
     * @return key-应用（id），value-应用下的实体集合
     */
    private Map<String, List<String>> queryEntityInfos(Set<String> appSet, boolean containsDeploy) {
        // Builds a map from app id to entity ids from entity metadata, and for deploy types also
        // from perm_bizobjapp. Results are cached separately for each containsDeploy value, e.g.
        // under "forbidEntity#true".
        IPageCache pageCache = getPageCache();
        String forBidEntityStr = pageCache.get("forbidEntity#" + containsDeploy);
        Map<String, List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(forBidEntityStr)) {
            appEntity = (Map<String, List<String>>)SerializationUtils.fromJsonString(forBidEntityStr, Map.class);
        } else {
            // 需要排除的实体
            List<String> entityNums = (List<String>)SerializationUtils.fromJsonString(pageCache.get("entityNums"), List.class);
            // 屏蔽的应用下的实体集合
            Map<String, List<String>> forBidAppEntity = (Map<String, List<String>>)SerializationUtils
                .fromJsonString(pageCache.get("appEntity"), Map.class);
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            QFilter filter = new QFilter("bizappid.id", "in", appSet);
            // The not-in filter is added only for a non-empty list, so an empty or missing list
            // excludes nothing.
            if (CollectionUtils.isNotEmpty(entityNums)) {
                filter = filter.and("id", "not in", entityNums);
            }
            DynamicObjectCollection collection = entityHelper.queryOriginalCollection("id,bizappid.id", new QFilter[] {filter});

            // 扩展应用需要替换成其母应用
            Map<String, String> appParentMap = queryAppMasterId();
            for (DynamicObject row : collection) {
                String appId = row.getString("bizappid.id");
                // An extension app's entities are filed under its master app, so the candidate
                // rows show the master app.
                appId = appParentMap.getOrDefault(appId, appId);
                String entity = row.getString("id");
                // 屏蔽的应用下的实体集合
                if (forBidAppEntity.containsKey(appId)
                    && (!forBidAppEntity.containsKey(appId) || forBidAppEntity.get(appId).contains(entity))) {
                    continue;
                }
                List<String> entitySet = appEntity.computeIfAbsent(appId, key -> Lists.newArrayListWithExpectedSize(10));
                entitySet.add(entity);
            }
            // Without deploy links the result is cached and returned here, before the second query
            // runs.
            if (!containsDeploy) {
                pageCache.put("forbidEntity#" + containsDeploy, SerializationUtils.toJsonString(appEntity));
                return appEntity;
            }
            // 查询关联部署的实体
            HRBaseServiceHelper objAPPHelper = new HRBaseServiceHelper("perm_bizobjapp");
            // Deploy-linked rows are filtered by the same app set and exclusions, but their app
            // ids are used as they are, without mapping to a master app.
            QFilter forBidFilter = new QFilter("bizapp.id", "in", appSet);
            if (CollectionUtils.isNotEmpty(entityNums)) {
                forBidFilter = forBidFilter.and("bizobj.id", "not in", entityNums);
            }
            DynamicObjectCollection objAppColl = objAPPHelper.queryOriginalCollection("bizobj.id,bizapp.id", new QFilter[] {forBidFilter});
            for (DynamicObject row : objAppColl) {
                String appId = row.getString("bizapp.id");
                String entity = row.getString("bizobj.id");
                // 屏蔽的应用下的实体集合
                if (forBidAppEntity.containsKey(appId)
                    && (!forBidAppEntity.containsKey(appId) || forBidAppEntity.get(appId).contains(entity))) {
                    continue;
                }
                List<String> entitySet = appEntity.computeIfAbsent(appId, key -> Lists.newArrayListWithExpectedSize(10));
                // An entity present in both queries for the same app is listed twice under that
                // app.
                entitySet.add(entity);
            }
            pageCache.put("forbidEntity#" + containsDeploy, SerializationUtils.toJsonString(appEntity));
        }

        return appEntity;
    }

    /**
     * 查询包含扩展应用的应用信息，结果缓存到PageCache中
     *
     * @return key-应用，value-对应的云
     */
    private Map<String, String> queryAppInfos() {
        // Memoises queryAppInfos(true) in the page cache under appInfos, so entity types query
        // apps once per page.
        String appInfoStr = getPageCache().get("appInfos");
        Map<String, String> appInfos;
        if (HRStringUtils.isNotEmpty(appInfoStr)) {
            appInfos = (Map<String, String>)SerializationUtils.fromJsonString(appInfoStr, Map.class);
        } else {
            // 查询出包含扩展应用的应用信息
            appInfos = this.queryAppInfos(true);
            getPageCache().put("appInfos", SerializationUtils.toJsonString(appInfos));
        }
        return appInfos;
    }

    /**
     * 查询hr域的应用信息
     *
     * @param containsExt 是否包含扩展应用
     * @return key-应用，value-对应的云
     */
    private Map<String, String> queryAppInfos(boolean containsExt) {
        // 获取所有hr系列的云
        Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
        HRBaseServiceHelper bizAppHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        // hr系列的云下
        filterList.add(new QFilter("bizcloud.id", "in", allHRCloudId));
        // 部署状态为已部署
        filterList.add(new QFilter("deploystatus", "=", "2"));
        if (!containsExt) {
            // 不包含扩展应用时，只查询没有母应用的应用
            filterList.add(new QFilter("parentid", "=", " "));
        }
        // 排除缓存中指定的应用
        List<String> apps = (List<String>)SerializationUtils.fromJsonString(getPageCache().get("apps"), List.class);
        if (CollectionUtils.isNotEmpty(apps)) {
            filterList.add(new QFilter("id", "not in", apps));
        }

        DynamicObjectCollection collection = bizAppHelper
            .queryOriginalCollection("bizcloud.id,id", filterList.toArray(new QFilter[0]));

        // The merge function keeps the value already in the map, so for a repeated id the first
        // row wins. Without a merge function, toMap would throw IllegalStateException on a
        // duplicate key.
        return collection.stream()
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("bizcloud.id"), (newVal, oldVal) -> newVal));
    }

    /**
     * 查询扩展应用的母应用
     *
     * @return key-应用，value-对应的母应用
     */
    private Map<String, String> queryAppMasterId() {
        // 获取所有hr系列的云
        Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
        // Uses the same cloud and deploy filters as queryAppInfos, but keeps only apps with a
        // parentid and maps each to its masterid. queryEntityInfos uses this map to fold extension
        // apps into master apps.
        HRBaseServiceHelper bizAppHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        // hr系列的云下
        filterList.add(new QFilter("bizcloud.id", "in", allHRCloudId));
        // 部署状态为已部署
        filterList.add(new QFilter("deploystatus", "=", "2"));
        // 存在母应用的应用
        filterList.add(new QFilter("parentid", "!=", " "));

        DynamicObjectCollection collection = bizAppHelper
            .queryOriginalCollection("id,masterid", filterList.toArray(new QFilter[0]));

        return collection.stream()
            .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("masterid"), (newVal, oldVal) -> newVal));
    }

    /**
     * 查询权限关联中的应用 - 实体 - 功能点集合，结果缓存到PageCache中
     *
     * @return 应用 - 实体 - 对应的功能点集合
     */
    private Map<String, Map<String, List<String>>> queryAllPermRelateInfo() {
        IPageCache pageCache = getPageCache();
        // The first result is cached under allPermRelate and returned on every later call in this
        // page session.
        String allPermRelateStr = pageCache.get("allPermRelate");
        if (HRStringUtils.isNotEmpty(allPermRelateStr)) {
            return (Map<String, Map<String, List<String>>>)SerializationUtils.fromJsonString(allPermRelateStr, Map.class);
        }

        // 功能点编码与功能点id的映射
        Map<String, String> permItemMap =
            (Map<String, String>)SerializationUtils.fromJsonString(pageCache.get("permItemMap"), Map.class);

        HRBaseServiceHelper permRelateHelper = new HRBaseServiceHelper("hrcs_permrelat");

        // An empty filter array loads every permission-relation record.
        DynamicObject[] allRelateArr = permRelateHelper.loadDynamicObjectArray(new QFilter[0]);
        Map<String, Map<String, List<String>>> allRelateMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : allRelateArr) {
            String mainAppId = dy.getString("bizapp.id");
            String mainEntityId = dy.getString("entitytype.id");
            String mainPermItemId = dy.getString("mainpermitem");
            // The header contributes its main app, entity and item only when all three are
            // non-empty.
            if (HRStringUtils.isNotEmpty(mainAppId) && HRStringUtils.isNotEmpty(mainEntityId)
                && HRStringUtils.isNotEmpty(mainPermItemId)) {
                Map<String, List<String>> entityPermMap = allRelateMap.computeIfAbsent(mainAppId,
                    key -> Maps.newHashMapWithExpectedSize(16));
                List<String> permNums = entityPermMap.computeIfAbsent(mainEntityId,
                    key -> Lists.newArrayListWithExpectedSize(10));
                permNums.add(permItemMap.get(mainPermItemId));
            }

            DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : coll) {
                String appId = entryRow.getString("app.id");
                String entityId = entryRow.getString("entitytypeid.id");
                String permItemStr = entryRow.getString("permitemid");
                if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityId)
                    && HRStringUtils.isNotEmpty(permItemStr)) {
                    // Entry items are stored as one comma-separated string. For example, "n1,n2"
                    // adds the ids mapped from n1 and n2 to that app and entity.
                    String[] permItemIdArr = permItemStr.split(",");
                    List<String> permIds =
                        Arrays.stream(permItemIdArr).map(it -> permItemMap.get(it)).collect(Collectors.toList());

                    Map<String, List<String>> entityPermMapTemp = allRelateMap.computeIfAbsent(appId,
                        key -> Maps.newHashMapWithExpectedSize(16));
                    List<String> permNumsTemp = entityPermMapTemp.computeIfAbsent(entityId,
                        key -> Lists.newArrayListWithExpectedSize(10));
                    // Header and entry items for the same app and entity share one list, so
                    // buildEntityEntry removes all of them together.
                    permNumsTemp.addAll(permIds);
                }
            }
        }
        pageCache.put("allPermRelate", SerializationUtils.toJsonString(allRelateMap));
        return allRelateMap;
    }

}
