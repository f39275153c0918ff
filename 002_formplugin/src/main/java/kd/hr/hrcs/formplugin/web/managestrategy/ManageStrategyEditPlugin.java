/*
 * Drives the edit form for an org team's management strategy. The form has a header with a default
 * strategy and an inherited org, plus one entry row per business field holding its own strategy,
 * inherited org, HR business unit, source org and effective date. Property-change handlers fill
 * the dependent row fields whenever a strategy or org changes. A header strategy change must be
 * confirmed, through a message box or a modal selection form, before rows are rewritten. Handlers
 * coordinate through page-cache flags, each key suffixed with the org team id, so a handler fired
 * by this plugin's own setValue can tell that case apart from a user edit.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.HrBuDutyStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.formplugin.web.utils.ManageStrategyServiceHelper;

/**
 * Form plugin and F7 listener. The getters near the end (org type, business object, team type,
 * strategy types, helper entity names) return defaults that a subclass can override to reuse the
 * same flow for another org or object type.
 */
public class ManageStrategyEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final String KEY_SAVE = "save";
    private static final String VALUE_TRUE = "true";
    private static final String VALUE_FALSE = "false";
    private static final String KEY_MODIFY = "modify";
    /**
     * Resource project passed to ResManager.loadKDString for every localized message and caption
     * in this class.
     */
    private static final String HRMP_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";
    private static final Log LOG = LogFactory.getLog(ManageStrategyEditPlugin.class);



    /**
     * Hooks this plugin as the before-F7 listener on four pickers: row strategy, row HR business
     * unit, header inherited org and row inherited org. That lets beforeF7Select filter each list.
     * It also listens for the modify item click.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit entryDefStrategyEdit = (BasedataEdit)this.getView().getControl("entrydefstrategy");
        entryDefStrategyEdit.addBeforeF7SelectListener(this);
        OrgEdit hrbuEdit = (OrgEdit)this.getView().getControl("entryhrbu");
        hrbuEdit.addBeforeF7SelectListener(this);
        BasedataEdit inheritedOrgEdit = (BasedataEdit)this.getView().getControl("inheritedorg");
        inheritedOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit entryInheritedOrgEdit = (BasedataEdit)this.getView().getControl("entryinheritedorg");
        entryInheritedOrgEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[]{"modify"});
    }

    /**
     * Routes only the save and modify operations; other operations pass through after the base
     * class handles them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            case "save":
                doBeforeSave(args);
                break;
            case "modify":
                changeViewStatus(args);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the form into edit only when status is "C" and enable is "1". In edit mode it
     * reapplies the header and row enable rules, because changing the status alone does not reset
     * them. Any other combination forces view mode and locks the header inherited org. updateView
     * runs last so the client sees both the status and the enable changes.
     */
    protected void changeViewStatus(BeforeDoOperationEventArgs e) {
        String status = (String)this.getModel().getValue("status");
        String enable = (String)this.getModel().getValue("enable");
        if (StringUtils.equals("C", status) && StringUtils.equals("1", enable)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            this.setFieldsEnableByDefStrategy();
            this.initEntryEnable();
        } else {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"inheritedorg"});
        }

        this.getView().updateView();
    }

    /**
     * Cancels the save, with the same tip, in two cases: the model reports no change at all, or it
     * reports a change but checkIsDataChange finds the compared fields equal to the stored record.
     * For example, editing only an effective date or a source org marks the model dirty but leaves
     * strategy, inherited org and HR business unit unchanged, so the save is cancelled.
     * sendFormAction pushes the tip to the client at once, since the operation stops here.
     */
    private void doBeforeSave(BeforeDoOperationEventArgs args) {
        boolean dirty = this.getModel().getDataChanged();
        if (!dirty) {
            String message = ResManager.loadKDString("无数据变更，无需保存","ManageStrategyEditPlugin_1",HRMP_HRCS_FORMPLUGIN);
            this.getView().showTipNotification(message);
            this.getView().sendFormAction(this.getView());
            args.setCancel(true);
        } else if (!this.checkIsDataChange()) {
            String message = ResManager.loadKDString("无数据变更，无需保存","ManageStrategyEditPlugin_1",HRMP_HRCS_FORMPLUGIN);
            this.getView().showTipNotification(message);
            this.getView().sendFormAction(this.getView());
            args.setCancel(true);
        }

    }

    /**
     * Compares the form with the stored record for this orgteam: first the header strategy and
     * inherited org, then each row by business field id. The stored record must exist. A current
     * row without a stored row for its business field counts as a change. The helper entity names
     * come from subclasses; here they are null.
     */
    private Boolean checkIsDataChange() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long orgteamId = dataEntity.getLong( "orgteam.id" );
        HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper(this.getStrategyPageName());
        QFilter orgteamIdQFilter = new QFilter("orgteam","=",orgteamId);
        DynamicObject strategyDy = strategyHelper.loadDynamicObject(orgteamIdQFilter);
        long oldDefstrategytypeId = strategyDy.getLong("defstrategytype.id");
        long oldnheritedorgId = strategyDy.getLong("inheritedorg.id");
        long currentDefstrategytypeId = dataEntity.getLong( "defstrategytype.id" );
        long currentInheritedorgId = dataEntity.getLong( "inheritedorg.id" );
        // Header differences decide at once; stored rows are only queried when the header matches.
        if (oldDefstrategytypeId != currentDefstrategytypeId
                || oldnheritedorgId !=currentInheritedorgId) {
            return true;
        }
        //判断明细
        DynamicObjectCollection currentEntryentityColl = this.getModel().getEntryEntity("entryentity");
        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(this.getStrategyEntryPageName());
        DynamicObject[] strategyEntryDys = strategyEntryHelper.query("bussinessfield,strategy,inheritedorg,hrbu",new QFilter[]{orgteamIdQFilter});
        Map<Long,DynamicObject> strategyEntryMap = strategyEntryConvertToMap(strategyEntryDys);
        // Only rows now on the form drive the loop, so a stored row with no matching current row
        // does not by itself return true.
        for (DynamicObject currentEntry : currentEntryentityColl) {
            Long currentBusinessFieldId = currentEntry.getLong("bussinessfield.id");
            long curStrategyId = currentEntry.getLong("entrydefstrategy.id");
            long curInheritedorgId = currentEntry.getLong("entryinheritedorg.id");
            long curHrbuId = currentEntry.getLong("entryhrbu.id");
            DynamicObject oldEntry = strategyEntryMap.get(currentBusinessFieldId);
            if (oldEntry == null) {
                return true;
            }
            long oldStrategyId = oldEntry.getLong("strategy.id");
            long oldInheritedorgId = oldEntry.getLong("inheritedorg.id");
            long oldHrbuId = oldEntry.getLong("hrbu.id");
            if (curStrategyId != oldStrategyId
            || curInheritedorgId != oldInheritedorgId
            || curHrbuId != oldHrbuId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys the stored rows by business field id for lookup in checkIsDataChange. If two rows share
     * a business field, the later one in the array wins. An empty array yields an empty map, so
     * every current row then counts as a change.
     */
    private Map<Long,DynamicObject> strategyEntryConvertToMap(DynamicObject[] strategyEntryDys) {
        Map<Long,DynamicObject> strategyEntryMap = Maps.newHashMapWithExpectedSize(strategyEntryDys.length);
        for (DynamicObject entry : strategyEntryDys) {
            Long businessfieldId = entry.getLong("bussinessfield.id");
            strategyEntryMap.put(businessfieldId,entry);
        }
        return strategyEntryMap;
    }

    /**
     * Entity that checkIsDataChange queries for the stored header record by org team.
     */
    public String getStrategyPageName() {
        return null;
    }

    /**
     * Entity that checkIsDataChange queries for the stored rows, reading bussinessfield, strategy,
     * inheritedorg and hrbu filtered by org team.
     */
    public String getStrategyEntryPageName() {
        return null;
    }

    /**
     * Dispatches by changed property name. These handlers also run when this plugin itself calls
     * setValue on these fields. That is why several of them first check page-cache flags set by
     * the caller.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String proeName = args.getProperty().getName();
        switch (proeName) {
            case "defstrategytype":
                doDefStrategyTypeChange(args);
                break;
            case "inheritedorg":
                doInheritedOrgChange(args);
                break;
            case "entrydefstrategy":
                doEntryStrategyChange(args);
                break;
            case "entryinheritedorg":
                doEntryInheritedOrgChange(args);
                break;
            case "entryhrbu":
                doEntryHrbuChange(args);
                break;
            default:
                break;
        }

    }



    /**
     * A changed row HR business unit stamps the current time as both the row and the header
     * effective date. A non-empty new value is written back to the same row by its id.
     */
    private void doEntryHrbuChange(PropertyChangedArgs e) {
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (!ObjectUtils.isEmpty(org)) {
            this.getModel().setValue("entryhrbu", org.get("id"), entryCurrentRowIndex);
        }
        this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
        this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
    }

    /**
     * Handles a changed row inherited org. If the flag "entryinheritedorg"+row is "true", the
     * change came from header-driven code (setEntryFieldsValueByDefStrategy or
     * doInheritedOrgChange). In that case the flag is reset, and the source org is recomputed only
     * when both the stored and the new org ids are present. Otherwise the change is a user edit,
     * passed to handleEntryHrBuByInherChange.
     */
    private void doEntryInheritedOrgChange(PropertyChangedArgs e) {
        DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        String entryDefStrategy = this.getEntryDefStrategy(entryCurrentRowIndex);
        DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        Long bussinessFieldId = strategyEntry.getLong("bussinessfield.id");
        Long orgId = null;
        if (!ObjectUtils.isEmpty(org)) {
            orgId = org.getLong("id");
        }

        String isFromHead = this.getValueFromPageCache("entryinheritedorg" + entryCurrentRowIndex);
        if (HRStringUtils.equals(isFromHead, "true")) {
            this.putValueFromPageCache("entryinheritedorg" + entryCurrentRowIndex, "false");
            Long entryinheritedorgId = strategyEntry.getLong("entryinheritedorg.id");
            if (entryinheritedorgId == null || orgId == null) {
                return;
            }

            Long newEntrysourceorgId = this.getNewEntrysourceorgId(strategyEntry, bussinessFieldId, orgId, orgId);
            this.getModel().setValue("entrysourceorg", newEntrysourceorgId, entryCurrentRowIndex);
            return;
        }

        // A true return sets the row-and-field flag to "false", so a later header inherited-org
        // change in doInheritedOrgChange may overwrite this row again. A false return means
        // setConsistentOrg has already marked the row "true".
        boolean flag = this.handleEntryHrBuByInherChange(org, entryCurrentRowIndex, entryDefStrategy, strategyEntry, bussinessFieldId, orgId);
        if (flag) {
            this.putValueFromPageCache("entryinheritedorg" + bussinessFieldId + entryCurrentRowIndex, "false");
        }

    }

    /**
     * For a row whose strategy type is "5", with a non-null new org, fills the row via
     * setConsistentOrg and returns false. Every other case returns true. It is protected so a
     * subclass can extend how a user's inherited-org edit is handled.
     */
    protected boolean handleEntryHrBuByInherChange(DynamicObject org, int entryCurrentRowIndex, String entryDefStrategy, DynamicObject strategyEntry, Long bussinessFieldId, Long orgId) {
        boolean flag = true;
        if (HRStringUtils.equals(entryDefStrategy, "5") && org != null) {
            setConsistentOrg(entryCurrentRowIndex, strategyEntry, bussinessFieldId, orgId);
            flag = false;
        }
        return flag;
    }

    /**
     * Applies a user-chosen inherited org on a type "5" row. It recomputes the source org, falling
     * back to the chosen org, and looks up the HR business unit for the row strategy and that org.
     * It then stamps row and header effective dates and sets the business-field-and-row flag to
     * "true". That flag makes doInheritedOrgChange skip this row, so the user's choice survives
     * later header inherited-org changes.
     */
    private void setConsistentOrg(int entryCurrentRowIndex, DynamicObject strategyEntry, Long bussinessFieldId, Long orgId) {
        Long entryinheritedorgId = strategyEntry.getLong("entryinheritedorg.id");
        if (entryinheritedorgId != null) {
            Long newEntrysourceorgId = this.getNewEntrysourceorgId(strategyEntry, bussinessFieldId, orgId, orgId);
            this.getModel().setValue("entrysourceorg", newEntrysourceorgId, entryCurrentRowIndex);
        }

        DynamicObject strategy = (DynamicObject)strategyEntry.get("entrydefstrategy");
        Map<String, Object> hrbuByStrategyType = this.getEntryHrbuByStrategyType(strategy, orgId);
        if (hrbuByStrategyType != null) {
            this.getModel().setValue("entryhrbu", hrbuByStrategyType.get("hrbu"), entryCurrentRowIndex);
        }
        this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
        this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
        this.putValueFromPageCache("entryinheritedorg" + bussinessFieldId + entryCurrentRowIndex, "true");
    }

    /**
     * Picks the source org from an existing strategy entry for the given org and business field.
     * The row's own id selects the lookup: if the id exists in hrcs_orgstrentry, org strategy
     * entries are searched, otherwise employee strategy entries. Only the first result is read.
     * With no result, the passed-in fallback is returned; callers pass the org id itself, so a
     * miss yields the chosen org.
     */
    private Long getNewEntrysourceorgId(DynamicObject strategyEntry, Long bussinessFieldId, Long orgId, Long newEntrysourceorgId) {
        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper("hrcs_orgstrentry");
        boolean exists = strategyEntryHelper.isExists(strategyEntry.getLong("id"));
        if (exists) {
            DynamicObject[] orgStrategyEntryByOrg = StrategyServiceHelper.getOrgStrategyEntryByOrgAndBussinessField(orgId, bussinessFieldId);
            if (!ObjectUtils.isEmpty(orgStrategyEntryByOrg)) {
                newEntrysourceorgId = orgStrategyEntryByOrg[0].getLong("sourceorg.id");
            }
        } else {
            DynamicObject[] empStrategyEntryByOrg = StrategyServiceHelper.getEmpStrategyEntryByOrgAndBussinessField(orgId, bussinessFieldId);
            if (!ObjectUtils.isEmpty(empStrategyEntryByOrg)) {
                newEntrysourceorgId = empStrategyEntryByOrg[0].getLong("sourceorg.id");
            }
        }

        return newEntrysourceorgId;
    }

    /**
     * Enable rules and the strategyentrytype marker are always refreshed when a row strategy
     * changes. When the flag "entrydefstrategy"+row is "true", the change came from
     * handleEntryData, which fills the row values itself, so here the flag is only cleared. A user
     * change instead records the previous row strategy type, stamps effective dates and fills the
     * orgs via handleStrategyEntry.
     */
    private void doEntryStrategyChange(PropertyChangedArgs args) {
        int entryCurrentRowIndex = args.getChangeSet()[0].getRowIndex();
        this.setEntryFieldsEnableByEntryStrategy(entryCurrentRowIndex);
        String defStrategy = this.getDefStrategy();
        String entryDefStrategy = this.getEntryDefStrategy(entryCurrentRowIndex);
        this.setStrategy(entryCurrentRowIndex, defStrategy, entryDefStrategy);
        String isFromHead = this.getValueFromPageCache("entrydefstrategy" + entryCurrentRowIndex);
        if (HRStringUtils.equals(isFromHead, "true")) {
            this.putValueFromPageCache("entrydefstrategy" + entryCurrentRowIndex, "false");
        } else {
            DynamicObject oldDefStrategy = (DynamicObject)args.getChangeSet()[0].getOldValue();
            if (oldDefStrategy == null) {
                this.putValueFromPageCache("defstrategytype", null);
            } else {
                this.putValueFromPageCache("entrydefstrategy.strategytype" + entryCurrentRowIndex, oldDefStrategy.getString("strategytype"));
            }

            this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
            this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
            DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            // The org team must be set. Its id is the org written for type "3" and "4" rows and
            // the lookup key for other types.
            DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
            Long orgId = adminorg.getLong("id");
            handleStrategyEntry(entryCurrentRowIndex, entryDefStrategy, strategyEntry, orgId);
        }
    }

    /**
     * Fills a row's orgs after a user picks its strategy. A null type or type "5" clears inherited
     * org and HR business unit so the user can choose the org. Types "3" and "4" use the org team
     * directly, and any other type asks the strategy service. It is protected so a subclass can
     * add types.
     */
    protected void handleStrategyEntry(int entryCurrentRowIndex, String entryDefStrategy, DynamicObject strategyEntry, Long orgId) {
        if (entryDefStrategy != null && !HRStringUtils.equals(entryDefStrategy, "5")) {
            if (HRStringUtils.equals(entryDefStrategy, "3")) {
                this.setDefaultCurrentOrg(entryCurrentRowIndex, orgId);
            } else if (HRStringUtils.equals(entryDefStrategy, "4")) {
                this.setDefaultCurrentBizUnit(entryCurrentRowIndex, orgId);
            } else {
                this.setForReflectionInterface(entryCurrentRowIndex, (DynamicObject)strategyEntry.get("entrydefstrategy"), orgId);
            }
        } else {
            this.getModel().setValue("entryinheritedorg", (Object)null, entryCurrentRowIndex);
            this.getModel().setValue("entryhrbu", (Object)null, entryCurrentRowIndex);
        }

    }

    /**
     * Copies inherited org, HR business unit and source org from the service result for this row's
     * strategy. When there is no result for the org, the row keeps its current values instead of
     * being cleared.
     */
    private void setForReflectionInterface(int entryCurrentRowIndex, DynamicObject strategy, Long orgId) {
        Map<String, Object> hrbuByStrategyType = this.getEntryHrbuByStrategyType(strategy, orgId);
        if (hrbuByStrategyType == null) {
            return;
        }
        this.getModel().setValue("entryinheritedorg", hrbuByStrategyType.get("inheritedorg"), entryCurrentRowIndex);
        this.getModel().setValue("entryhrbu", hrbuByStrategyType.get("hrbu"), entryCurrentRowIndex);
        this.getModel().setValue("entrysourceorg", hrbuByStrategyType.get("sourceorg"), entryCurrentRowIndex);
    }

    /**
     * Marks whether the row follows the header: "0" when the row strategy type equals the header
     * type, "1" otherwise. For example, header "5" with row "3" gives "1". Rows marked "0" are the
     * ones doInheritedOrgChange updates and initEntryEnable locks.
     */
    private void setStrategy(int entryCurrentRowIndex, String defStrategy, String entryDefStrategy) {
        if (!HRStringUtils.equals(defStrategy, entryDefStrategy)) {
            this.getModel().setValue("strategyentrytype", "1", entryCurrentRowIndex);
        } else {
            this.getModel().setValue("strategyentrytype", "0", entryCurrentRowIndex);
        }

    }

    /**
     * For a type "3" row, inherited and source org become the org team and the HR business unit is
     * cleared. setEntryFieldsEnableByEntryStrategy opens that cell for type "3" so the user can
     * enter it.
     */
    private void setDefaultCurrentOrg(int entryCurrentRowIndex, Long orgId) {
        this.getModel().setValue("entryinheritedorg", orgId, entryCurrentRowIndex);
        this.getModel().setValue("entryhrbu", (Object)null, entryCurrentRowIndex);
        this.getModel().setValue("entrysourceorg", orgId, entryCurrentRowIndex);
    }

    /**
     * For a type "4" row, the org team fills all three org fields.
     */
    private void setDefaultCurrentBizUnit(int entryCurrentRowIndex, Long orgId) {
        this.getModel().setValue("entryinheritedorg", orgId, entryCurrentRowIndex);
        this.getModel().setValue("entryhrbu", orgId, entryCurrentRowIndex);
        this.getModel().setValue("entrysourceorg", orgId, entryCurrentRowIndex);
    }

    /**
     * Acts only on a non-null new header inherited org while the header strategy type is "5". It
     * fetches all-field results for that org and stamps the header effective date. It then copies
     * the org and the per-field HR business unit into each row marked "0", skipping rows that
     * setConsistentOrg flagged as user-set. Before each setValue the flag "entryinheritedorg"+row
     * is set to "true", so doEntryInheritedOrgChange treats the write as header-driven.
     */
    private void doInheritedOrgChange(PropertyChangedArgs args) {
        DynamicObject org = (DynamicObject)args.getChangeSet()[0].getNewValue();
        if (org == null) {
            return;
        }
        String defStrategyType = this.getDefStrategy();
        if (HRStringUtils.equals(defStrategyType, "5")) {
            Long orgId = org.getLong("id");
            DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");
            Map<Long, Map<String, Object>> hrbuByStrategyType = this.getHrbuByStrategyType(defStrategy, orgId, true);
            if (ObjectUtils.isEmpty(hrbuByStrategyType)) {
                return;
            }

            Map<String, Object> strategyMap = (Map)hrbuByStrategyType.get(orgId);
            this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
            DynamicObjectCollection strategyEntrys = this.getModel().getEntryEntity("entryentity");
            int rowCount = strategyEntrys.getRowCount();

            for (int i = 0; i < rowCount; ++i) {
                String strategyEntryType = this.getEntryStrategyType(i);
                DynamicObject strategyEntry = strategyEntrys.get(i);
                if (HRStringUtils.equals(strategyEntryType, "0")) {
                    Long bussinessFieldId = strategyEntry.getDynamicObject("bussinessfield").getLong("id");
                    String isSetByCustom = this.getValueFromPageCache("entryinheritedorg" + bussinessFieldId + i);
                    if (!HRStringUtils.equals(isSetByCustom, "true")) {
                        this.putValueFromPageCache("entryinheritedorg" + i, "true");
                        this.getModel().setValue("entryinheritedorg", orgId, i);
                        // The key joins the business field id and "hrbu"; for business field id 12
                        // it is "12hrbu".
                        this.getModel().setValue("entryhrbu", strategyMap.get(bussinessFieldId + "hrbu"), i);
                    }
                }
            }
        }

    }

    /**
     * Handles a changed header strategy. Clearing it clears the header inherited org. A new value
     * that differs from the cached "defstrategytype" id starts confirmation. The cache check
     * prevents a second prompt when closedCallBack restores the old id, because the restored id
     * then equals the cached one. From empty, the cache is cleared and a confirm box opens. From a
     * previous strategy, its id and type are cached for undo and row matching, and the modal
     * selection form opens.
     */
    private void doDefStrategyTypeChange(PropertyChangedArgs args) {
        this.setFieldsEnableByDefStrategy();
        DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");
        if (defStrategy == null) {
            this.getModel().setValue("inheritedorg", (Object)null);
        } else {
            Long newStrategyId = defStrategy.getLong("id");
            String strategyCacheId = this.getValueFromPageCache("defstrategytype");
            if (!HRStringUtils.equals(strategyCacheId, newStrategyId.toString())) {
                DynamicObject oldDefStrategy = (DynamicObject)args.getChangeSet()[0].getOldValue();
                if (oldDefStrategy == null) {
                    this.putValueFromPageCache("defstrategytype", null);
                    // The callback id here is the value confirmCallBack matches on.
                    ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("strategy_confirm_change_defStrategyType", this);
                    HashMap<String, String> map = Maps.newHashMap();
                    map.put("flag", "1");
                    callBackListener.setOperateOption(map);
                    this.getView().showConfirm(ResManager.loadKDString("设置默认策略后，将会更新列表中所有数据行策略数据，确定设置吗？","ManageStrategyEditPlugin_14",HRMP_HRCS_FORMPLUGIN), MessageBoxOptions.OKCancel, callBackListener);
                } else {
                    Long oldStrategyId = oldDefStrategy.getLong("id");
                    this.putValueFromPageCache("defstrategytype", oldStrategyId.toString());
                    this.putValueFromPageCache("defstrategytype.strategytype", oldDefStrategy.getString("strategytype"));
                    this.showConfirm();
                }
            }

        }
    }


    /**
     * Opens hrcs_changeheaderselect as a modal dialog; its result comes back through
     * closedCallBack.
     */
    private void showConfirm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("hrcs_changeheaderselect");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "opearateConfirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Yes on the header-strategy confirm with no cached old id rewrites every row (isFillAll
     * true), clears the cache and stamps the header effective date. With a cached id, it defers to
     * the selection form instead. Any other result, or any other callback id, sets the header
     * strategy to null. That re-enters doDefStrategyTypeChange, which clears the header inherited
     * org.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("strategy_confirm_change_defStrategyType".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (this.getValueFromPageCache("defstrategytype") == null) {
                this.doConfirmCallBack(true);
                this.putValueFromPageCache("defstrategytype", null);
                this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
            } else {
                this.showConfirm();
            }
        } else {
            this.getModel().setValue("defstrategytype", (Object)null);
        }

    }

    /**
     * OK on the selection form applies the new header strategy. A selectvalue of "1" rewrites
     * every row; any other value rewrites only rows whose strategy type equals the cached old
     * header type. Any other close restores the cached old strategy id, or null when the cache is
     * empty. Either way the restore fires doDefStrategyTypeChange again.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        Map<String, String> returnData = (Map)event.getReturnData();
        if (returnData != null && "btnok".equals(returnData.get("operation"))) {
            boolean isFillAll = false;
            if (HRStringUtils.equals(returnData.get("selectvalue"), "1")) {
                isFillAll = true;
            }

            this.doConfirmCallBack(isFillAll);
            this.putValueFromPageCache("defstrategytype", null);
            this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
        } else {
            String defStrategy = this.getValueFromPageCache("defstrategytype");
            Long oldDefStrategyId = null;
            if (!HRStringUtils.isEmpty(defStrategy)) {
                oldDefStrategyId = Long.valueOf(defStrategy);
            }

            this.getModel().setValue("defstrategytype", oldDefStrategyId);
        }

    }

    /**
     * Fills the header inherited org for the chosen header strategy type, then pushes the strategy
     * down to the rows. For types "3" and "4" the org is the orgteam itself. For "5" it is cleared
     * for the user to choose. Other types are looked up, and a missing map entry clears it.
     */
    protected void doConfirmCallBack(boolean isFillAll) {
        DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");
        String strategyType = this.getDefStrategy();
        IDataModel dataModel = this.getModel();
        Map<Long, Map<String, Object>> strategyMap = null;
        DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
        Long orgId = adminorg.getLong("id");

        Map<String, Object> defStrategyMap;
        switch (strategyType) {
            case "3":
                dataModel.setValue("inheritedorg", adminorg.getLong("id"));
                break;
            case "5":
                dataModel.setValue("inheritedorg", (Object)null);
                break;
            case "4":
                dataModel.setValue("inheritedorg", adminorg.getLong("id"));
                break;
            default:
                // Only this branch fills strategyMap. For "3", "4" and "5" it stays null, and
                // setEntryFieldsValueByDefStrategy does not read it for those types.
                strategyMap = this.getHrbuByStrategyType(defStrategy, orgId, true);
                defStrategyMap = strategyMap.get(orgId);
                dataModel.setValue("inheritedorg", defStrategyMap == null ? null : defStrategyMap.get("inheritedorg"));
                break;
        }

        DynamicObject defStrategyDy = (DynamicObject)dataModel.getValue("defstrategytype");
        DynamicObjectCollection strategyEntrys = dataModel.getEntryEntity("entryentity");
        // Each row's business field maps to a strategy of the header's type. A business field with
        // no such strategy maps to null, and handleEntryData then clears that row's strategy.
        Map<Long, DynamicObject> strategyBussinessMap = this.getStrategyByBussinessFieldAndStrategyType(strategyEntrys, defStrategyDy);
        int rowCount = strategyEntrys.getRowCount();

        for (int index = 0; index < rowCount; ++index) {
            this.handleEntryData(isFillAll, strategyType, dataModel, strategyMap, orgId, strategyEntrys, strategyBussinessMap, index);
        }

        // Type "3" leaves the row HR business unit empty and editable, so focus moves to that cell
        // in the first row.
        if (HRStringUtils.equals(strategyType, "3") && rowCount > 0) {
            EntryGrid strategyEntryGrid = (EntryGrid)this.getView().getControl("entryentity");
            strategyEntryGrid.focusCell(0, "entryhrbu");
        }

    }

    /**
     * Rewrites one row when forced, or when its current strategy type equals the old header type
     * cached as "defstrategytype.strategytype". Other rows keep their values. The
     * "entrydefstrategy"+row flag is set before the strategy setValue, so doEntryStrategyChange
     * skips its own filling. Then come the values, the enable rules for the header type, and
     * finally those for the row's new strategy, which override them. Example: old header "3", new
     * "4", not forced: only type "3" rows change.
     */
    private void handleEntryData(boolean isFillAll, String strategyType, IDataModel dataModel, Map<Long, Map<String, Object>> strategyMap, Long orgId, DynamicObjectCollection strategyEntrys, Map<Long, DynamicObject> strategyBussinessMap, int index) {
        DynamicObject strategyEntry = strategyEntrys.get(index);
        String strategyEntryType = strategyEntry.getString("entrydefstrategy.strategytype");
        String strategyTypeCache = this.getValueFromPageCache("defstrategytype.strategytype");
        if (HRStringUtils.equals(strategyEntryType, strategyTypeCache) || isFillAll) {
            Long bussinessFieldId = strategyEntry.getDynamicObject("bussinessfield").getLong("id");
            this.putValueFromPageCache("entrydefstrategy" + index, "true");
            dataModel.setValue("entrydefstrategy", strategyBussinessMap.get(bussinessFieldId), index);
            this.setEntryFieldsValueByDefStrategy(strategyType, bussinessFieldId, orgId, strategyMap, index);
            this.setEntryFieldsEnableByDefStrategy(strategyType, index);
            this.setEntryFieldsEnableByEntryStrategy(index);
        }

    }

    /**
     * Queries one strategy per business field for the header's strategy type. Every row must have
     * a business field. If a field has several results, the last one wins.
     */
    protected Map<Long, DynamicObject> getStrategyByBussinessFieldAndStrategyType(DynamicObjectCollection strategyEntrys, DynamicObject defStrategyDy) {
        List<Long> bussinessFieldIds = new ArrayList<>();
        for (DynamicObject strategyEntry : strategyEntrys) {
            bussinessFieldIds.add(strategyEntry.getDynamicObject("bussinessfield").getLong("id"));
        }

        String stategyType = defStrategyDy.getString("strategytype");
        DynamicObject[] strategys = StrategyServiceHelper.getStrategyByBussinessFieldAndStrategyType(bussinessFieldIds, stategyType);
        Map<Long, DynamicObject> strategyMap = new HashMap<>(strategys.length);
        for (DynamicObject strategy : strategys) {
            Long bussinessFieldId = strategy.getDynamicObject("bussinessfield").getLong("id");
            strategyMap.put(bussinessFieldId, strategy);
        }

        return strategyMap;
    }

    private Map<String, Object> getEntryHrbuByStrategyType(DynamicObject defStrategy, Long orgId) {
        // Returns null when the service has no entry for the org. setForReflectionInterface checks
        // for this, and so does setConsistentOrg.
        return (Map)this.getHrbuByStrategyType(defStrategy, orgId, false).get(orgId);
    }

    /**
     * Wraps the single org id in a list for the service, whose result is keyed by org id. Callers
     * passing true read per-field keys such as business field id followed by "hrbu", and
     * doConfirmCallBack also reads plain "inheritedorg". Callers passing false read plain
     * "inheritedorg", "hrbu" and "sourceorg".
     */
    private Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject defStrategy, Long orgId, boolean isAllField) {
        List<Long> orgIds = new ArrayList(1);
        orgIds.add(orgId);
        return StrategyServiceHelper.getHrbuByStrategyType(defStrategy, orgIds, this.getBusinessObject(), isAllField);
    }

    /**
     * Writes one row's values for the new header type. It first sets "entryinheritedorg"+row to
     * "true" so doEntryInheritedOrgChange treats the writes as header-driven. For types "3" and
     * "4", the source org is written after the inherited org. It therefore replaces whatever
     * source org that listener just computed.
     */
    private void setEntryFieldsValueByDefStrategy(String strategyType, Long bussinessFieldId, Long orgId, Map<Long, Map<String, Object>> strategyMap, int rowIndex) {
        IDataModel dataModel = this.getModel();
        this.putValueFromPageCache("entryinheritedorg" + rowIndex, "true");
        dataModel.setValue("entryeffdt", new Date(System.currentTimeMillis()), rowIndex);

        Map<String, Object> strategyEntryMap;
        switch (strategyType) {
            case "3":
                dataModel.setValue("entryhrbu", (Object)null, rowIndex);
                dataModel.setValue("entryinheritedorg", orgId, rowIndex);
                dataModel.setValue("entrysourceorg", orgId, rowIndex);
                break;
            case "5":
                dataModel.setValue("entryhrbu", (Object)null, rowIndex);
                dataModel.setValue("entryinheritedorg", (Object)null, rowIndex);
                // Type "5" clears the user-set marker so a later header inherited-org change may
                // fill this row.
                this.putValueFromPageCache("entryinheritedorg" + bussinessFieldId + rowIndex, "false");
                break;
            case "4":
                dataModel.setValue("entryhrbu", orgId, rowIndex);
                dataModel.setValue("entryinheritedorg", orgId, rowIndex);
                dataModel.setValue("entrysourceorg", orgId, rowIndex);
                break;
            default:
                if (strategyMap == null) {
                    return;
                }

                strategyEntryMap = strategyMap.get(orgId);
                if (strategyEntryMap != null) {
                    dataModel.setValue("entryhrbu", strategyEntryMap.get(bussinessFieldId + "hrbu"), rowIndex);
                    dataModel.setValue("entryinheritedorg", strategyEntryMap.get(bussinessFieldId + "inheritedorg"), rowIndex);
                    dataModel.setValue("entrysourceorg", strategyEntryMap.get(bussinessFieldId + "sourceorg"), rowIndex);
                } else {
                    dataModel.setValue("entryhrbu", (Object)null, rowIndex);
                    dataModel.setValue("entryinheritedorg", (Object)null, rowIndex);
                }
                break;
        }

    }

    /**
     * Locks both org cells, then opens the inherited org for header type "5" or the HR business
     * unit for type "3". In handleEntryData, setEntryFieldsEnableByEntryStrategy runs right after
     * this and sets both cells again from the row type.
     */
    private void setEntryFieldsEnableByDefStrategy(String defStrategy, int entryRowIndex) {
        this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryhrbu"});
        this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryinheritedorg"});
        if (HRStringUtils.equals(defStrategy, "5")) {
            this.getView().setEnable(Boolean.valueOf(true), entryRowIndex, new String[]{"entryinheritedorg"});
        } else if (HRStringUtils.equals(defStrategy, "3")) {
            this.getView().setEnable(Boolean.valueOf(true), entryRowIndex, new String[]{"entryhrbu"});
        }

    }

    /**
     * Adjusts each listed picker before it opens; other fields are untouched. The HR business unit
     * picker is also forced to single select.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter;
        String name = evt.getProperty().getName();
        switch (name) {
            case "entrydefstrategy":
                this.doBeforeEntryStrategySelect(evt);
                break;
            case "entryhrbu":
                showParameter = (ListShowParameter)evt.getFormShowParameter();
                showParameter.setMultiSelect(false);
                this.filterBuByBusinessType(evt);
                break;
            case "inheritedorg":
                this.doBeforeInheritedOrgSelect(evt, "inheritedorg");
                break;
            case "entryinheritedorg":
                this.doBeforeInheritedOrgSelect(evt, "entryinheritedorg");
                break;
            default:
                break;
        }

    }

    /**
     * Excludes the org team itself from both the header and the row inherited org pickers. It is
     * protected so a subclass can change the filter.
     */
    protected void doBeforeInheritedOrgSelect(BeforeF7SelectEvent evt, String controlKey) {
        DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
        Long orgId = adminorg.getLong("id");
        QFilter qFilter = new QFilter("id", "!=", orgId);
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Restricts the row strategy list in three steps. First come the form's org type, business
     * object and team type. Then the row's business type, when known. Then the cached allowed
     * strategy types, when that list is non-empty. The local bussinessFieldId holds
     * bussinessfield.bussinesstype.id and stays 0 when the row has no business field. The row is
     * the model's current row, not the event row.
     */
    private void doBeforeEntryStrategySelect(BeforeF7SelectEvent evt) {
        QFilter qFilter = this.getStrategyCommonFilter();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject bussinessField = (DynamicObject)strategyEntry.get("bussinessfield");
        Long bussinessFieldId = 0L;
        if (bussinessField != null) {
            bussinessFieldId = bussinessField.getLong("bussinesstype.id");
        }

        QFilter entryStrategyFilter = this.getEntryDefStrategyFilter(bussinessFieldId);
        if (entryStrategyFilter != null) {
            qFilter.and(entryStrategyFilter);
        }

        List<String> strategyTypes = this.getValueListFromPageCache("strategytype", bussinessFieldId);
        LOG.info("doBeforeEntryStrategySelect() strategyTypes:{}", strategyTypes);
        if (strategyTypes != null && !strategyTypes.isEmpty()) {
            qFilter.and(new QFilter("strategytype", "in", strategyTypes));
        }

        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Returns no extra filter for 0, the value doBeforeEntryStrategySelect passes when the row has
     * no business field.
     */
    protected QFilter getEntryDefStrategyFilter(Long businessFieldId) {
        return businessFieldId == 0L ? null : new QFilter("bussinessfield.bussinesstype.id", "=", businessFieldId);
    }

    /**
     * Sorts rows by business type id before the data is bound.
     */
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        this.sortEntryByBusniessField();
    }

    /**
     * Does nothing when the view opens in edit status. Otherwise rows are re-sorted by business
     * field index and the grid refreshed. It then sets the header strategy filter and the enable
     * states, clears the cached old header strategy id, and sets captions for admin-org forms.
     */
    public void afterBindData(EventObject e) {
        BaseView view = (BaseView)e.getSource();
        OperationStatus opeStatus = view.getStatus();
        if (!opeStatus.name().equals(OperationStatus.EDIT.name())) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            Collections.sort(entry, Comparator.comparingInt((o) -> {
                return o.getInt("bussinessfield.index");
            }));
            this.getView().updateView("entryentity");
            List<String> strategyTypes = this.getStrategyTypes();
            this.initDefStrategyFilter(strategyTypes);
            this.setFieldsEnableByDefStrategy();
            this.initEntryEnable();
            this.putValueFromPageCache("defstrategytype", null);
            if (ManageStrategyConstants.LONG_ORGTYPE_ADMINORG.equals(this.getOrgType())) {
                this.initAdminorgDisplayName();
            }

        }
    }

    /**
     * Chooses the captions of the company name and number fields from the org team's org type id.
     * It uses group, company, department or region captions, and falls back to the company
     * captions for any other type.
     */
    private void initAdminorgDisplayName() {

        DynamicObject adminorg = (DynamicObject) this.getModel().getValue("orgteam");
        DynamicObject orgType = (DynamicObject) adminorg.get("orgtype");
        Long orgTypeNumber = orgType.getLong("id");

        BasedataPropEdit companyName = (BasedataPropEdit) this.getView().getControl("companyname");
        BasedataPropEdit companyNumber = (BasedataPropEdit) this.getView().getControl("companynumber");
        String name = ResManager.loadKDString("公司名称","ManageStrategyEditPlugin_8",HRMP_HRCS_FORMPLUGIN);
        String number = ResManager.loadKDString("公司编码","ManageStrategyEditPlugin_9",HRMP_HRCS_FORMPLUGIN);
        if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(orgTypeNumber)) {
            name = ResManager.loadKDString("集团名称","ManageStrategyEditPlugin_6",HRMP_HRCS_FORMPLUGIN);
            number = ResManager.loadKDString("集团编码","ManageStrategyEditPlugin_7",HRMP_HRCS_FORMPLUGIN);
        } else if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(orgTypeNumber)) {
            name = ResManager.loadKDString("公司名称","ManageStrategyEditPlugin_8",HRMP_HRCS_FORMPLUGIN);
            number = ResManager.loadKDString("公司编码","ManageStrategyEditPlugin_9",HRMP_HRCS_FORMPLUGIN);
        } else if (ManageStrategyConstants.ID_ORGTYPE_DEPARTMENT.equals(orgTypeNumber)) {
            name = ResManager.loadKDString("部门名称","ManageStrategyEditPlugin_10",HRMP_HRCS_FORMPLUGIN);
            number = ResManager.loadKDString("部门编码","ManageStrategyEditPlugin_11",HRMP_HRCS_FORMPLUGIN);
        } else if (ManageStrategyConstants.ID_ORGTYPE_REGION.equals(orgTypeNumber)) {
            name = ResManager.loadKDString("区域名称","ManageStrategyEditPlugin_12",HRMP_HRCS_FORMPLUGIN);
            number = ResManager.loadKDString("区域编码","ManageStrategyEditPlugin_13",HRMP_HRCS_FORMPLUGIN);
        }

        companyName.setCaption(new LocaleString(name));
        companyNumber.setCaption(new LocaleString(number));
    }

    /**
     * Base filter for the strategy pickers: the strategy's business field must belong to a
     * business object with this form's org type, object type and team type.
     */
    private QFilter getStrategyCommonFilter() {
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.orgtype.id", "=", this.getOrgType());
        qFilter.and("bussinessfield.bussinessobject.objecttype", "=", this.getBusinessObject());
        qFilter.and("bussinessfield.bussinessobject.teamtype.id", "=", this.getTeamTypeNumber());
        return qFilter;
    }

    /**
     * Filter for the header strategy picker. It adds the all-field condition, where
     * Character.forDigit(1, 10) is the character '1', then the strategy type list. The default
     * getStrategyTypes returns an empty, non-null list, so the "in" condition is still added.
     */
    protected void initDefStrategyFilter(List<String> strategyTypes) {
        QFilter qFilter = this.getStrategyCommonFilter();
        qFilter.and("bussinessfield.isallfield", "=", Character.forDigit(1, 10));
        if (strategyTypes != null) {
            qFilter.and(new QFilter("strategytype", "in", strategyTypes));
        }

        LOG.info("initDefStrategyFilter() filter:{}", qFilter);
        BasedataEdit defStrategy = (BasedataEdit)this.getView().getControl("defstrategytype");
        defStrategy.setQFilter(qFilter);
    }

    /**
     * Rows marked "0" follow the header, so their business field, effective date and both org
     * cells are locked. The row-strategy rule then runs for every row and may reopen one org cell
     * for types "3" or "5".
     */
    protected void initEntryEnable() {
        DynamicObjectCollection strategyEntrys = this.getModel().getEntryEntity("entryentity");
        int rowCount = strategyEntrys.getRowCount();

        for (int i = 0; i < rowCount; ++i) {
            String strategyentrytype = this.getEntryStrategyType(i);
            if (HRStringUtils.equals(strategyentrytype, "0")) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"bussinessfield"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"entryeffdt"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"entryhrbu"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"entryinheritedorg"});
            }

            this.setEntryFieldsEnableByEntryStrategy(i);
        }

    }

    /**
     * Sorts in place by business type id and writes the collection back to the model. A null or
     * empty collection is left alone.
     */
    private void sortEntryByBusniessField() {
        DynamicObjectCollection entryColl = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        if (null != entryColl && entryColl.size() != 0) {
            entryColl.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject entryDy, DynamicObject nextEntryDy) {
                    Long entryDyId = entryDy.getLong("bussinessfield.bussinesstype.id");
                    Long nextEntryDyId = nextEntryDy.getLong("bussinessfield.bussinesstype.id");
                    return entryDyId.compareTo(nextEntryDyId);
                }
            });
            this.getModel().setValue("entryentity", entryColl);
        }
    }

    /**
     * Returns "" when no header strategy is set, so a switch on the result never meets null.
     * getEntryDefStrategy instead returns null for a missing row or row strategy.
     */
    protected String getDefStrategy() {
        DynamicObject strategy = (DynamicObject)this.getModel().getDataEntity().get("defstrategytype");
        return strategy == null ? "" : strategy.getString("strategytype");
    }

    protected String getEntryDefStrategy(int rowIndex) {
        DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (strategyEntry == null) {
            return null;
        } else {
            DynamicObject strategy = strategyEntry.getDynamicObject("entrydefstrategy");
            return strategy == null ? null : strategy.getString("strategytype");
        }
    }

    /**
     * Reads the "0"/"1" marker written by setStrategy; returns null for a missing row.
     */
    private String getEntryStrategyType(int rowIndex) {
        DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        return strategyEntry == null ? null : strategyEntry.getString("strategyentrytype");
    }

    /**
     * Locks both org cells first. Type "3" then opens the HR business unit and type "5" opens the
     * inherited org. Any other type leaves both locked.
     */
    protected void setEntryFieldsEnableByEntryStrategy(int entryRowIndex) {
        String entryDefstrategy = this.getEntryDefStrategy(entryRowIndex);
        this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryhrbu"});
        this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryinheritedorg"});
        if (HRStringUtils.equals(entryDefstrategy, "3")) {
            this.getView().setEnable(Boolean.valueOf(true), entryRowIndex, new String[]{"entryhrbu"});
            this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryinheritedorg"});
        } else if (HRStringUtils.equals(entryDefstrategy, "5")) {
            this.getView().setEnable(Boolean.valueOf(false), entryRowIndex, new String[]{"entryhrbu"});
            this.getView().setEnable(Boolean.valueOf(true), entryRowIndex, new String[]{"entryinheritedorg"});
        }

    }

    /**
     * The header inherited org is editable only for header type "5"; for the other types
     * doConfirmCallBack fills it.
     */
    protected void setFieldsEnableByDefStrategy() {
        String strategyType = this.getDefStrategy();
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"inheritedorg"});
        if (HRStringUtils.equals(strategyType, "5")) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"inheritedorg"});
        }

    }

    /**
     * Allowed strategy types for the header picker; initDefStrategyFilter shows how the empty
     * default is applied.
     */
    protected List<String> getStrategyTypes() {
        return new ArrayList();
    }

    /**
     * Org type used in the picker filters and in the strategy-type lookup. afterBindData also
     * checks it to decide whether to set org captions.
     */
    protected Long getOrgType() {
        return ManageStrategyConstants.LONG_ORGTYPE_ADMINORG;
    }

    /**
     * Object type code compared in the picker filter and passed to the strategy service.
     */
    protected String getBusinessObject() {
        return "2";
    }

    /**
     * getValueListFromPageCache computes strategy types through the service only when this id is
     * the employee or org business object constant. Other ids get an empty list.
     */
    protected Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    protected Long getTeamTypeNumber() {
        return ManageStrategyConstants.VALUE_ADMINORG_NUMBER;
    }

    /**
     * Stores the list as JSON; putValueFromPageCache then appends the org team id once more.
     * Nothing is stored when no org team is set.
     */
    private void putValueListFromPageCache(String key, List<String> value) {
        DynamicObject orgTeam = (DynamicObject)this.getModel().getValue("orgteam");
        if (orgTeam != null) {
            String orgTeamIdStr = orgTeam.getString("id");
            this.putValueFromPageCache(key + orgTeamIdStr, SerializationUtils.toJsonString(value));
            LOG.info("putValueListFromPageCache() key:{},value:{}", key + orgTeamIdStr, SerializationUtils.toJsonString(value));
        }

    }

    /**
     * Returns the allowed strategy types for a business type, from the page cache when present. On
     * a miss, for employee or org business objects, it asks ManageStrategyServiceHelper and caches
     * the result; otherwise it returns an empty list. The org team id is appended both here and
     * inside getValueFromPageCache, matching the write path. With business type 7 and org team
     * 100, both paths use "strategytype7100100".
     */
    private List<String> getValueListFromPageCache(String key, Long businessTypeId) {
        DynamicObject orgTeam = (DynamicObject)this.getModel().getValue("orgteam");
        String orgTeamIdStr = orgTeam.getString("id");
        String value = this.getValueFromPageCache(key + businessTypeId + orgTeamIdStr);
        LOG.info("getValueListFromPageCache() key:{},value:{}", key + orgTeamIdStr, value);
        List<String> results = Lists.newArrayList();
        if (value != null) {
            results = SerializationUtils.fromJsonString(value, List.class);
        } else if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.equals(this.getBusinessObjectId()) || ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG.equals(this.getBusinessObjectId())) {
            results = ManageStrategyServiceHelper.getStrategyTypes(orgTeam, this.getOrgType(), this.getBusinessObjectId(), businessTypeId);
            this.putValueListFromPageCache(key + businessTypeId, (List)results);
        }

        return (List)results;
    }

    /**
     * Writes to the page cache under key + org team id, so flags for one org team do not affect
     * another. Nothing is written when the page id is null. An org team must be set. Example:
     * "entrydefstrategy2" for org team 100 is stored as "entrydefstrategy2100".
     */
    private void putValueFromPageCache(String key, String value) {
        LOG.info("putValueFromPageCache() key:{},value:{}", key, value);
        String pageId = this.getView().getFormShowParameter().getPageId();
        if (pageId != null) {
            PageCache pageCache = new PageCache(pageId);
            DynamicObject orgTeam = (DynamicObject)this.getModel().getValue("orgteam");
            String orgTeamIdStr = orgTeam.getString("id");
            LOG.info("putValueFromPageCache() orgTeamIdStr:{}", orgTeamIdStr);
            pageCache.put(key + orgTeamIdStr, value);
        }
    }

    /**
     * Reads with the same org team suffix as putValueFromPageCache. An absent key gives null,
     * which callers treat as not set.
     */
    protected String getValueFromPageCache(String key) {
        String pageId = this.getView().getFormShowParameter().getPageId();
        PageCache pageCache = new PageCache(pageId);
        DynamicObject orgTeam = (DynamicObject)this.getModel().getValue("orgteam");
        String orgTeamIdStr = orgTeam.getString("id");
        LOG.info("getValueFromPageCache() key:{},value:{}", key + orgTeamIdStr, pageCache.get(key + orgTeamIdStr));
        return pageCache.get(key + orgTeamIdStr);
    }

    /**
     * For the row HR business unit picker, looks up a control function type for the row's business
     * type. When one exists (non-null and non-zero), it passes "orgFuncId" "11" and that type as
     * the view scheme number to the picker. Otherwise the picker opens unchanged. The event row
     * must exist in the entry collection.
     */
    protected void filterBuByBusinessType(BeforeF7SelectEvent evt) {
        // 获取所有分录行
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int entryCurrentRowIndex = evt.getRow();
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        // 分录行存在指标带出指标对应HR业务单元
        long businessTypeId = dynamicObject.getLong("bussinessfield.bussinesstype.id");
        Long controlFuncType = HrBuDutyStrategyServiceHelper.getHrBuCaDyByBusinessTypeId(businessTypeId);
        if (controlFuncType == null || controlFuncType == 0L) {
            return;
        }
        evt.getFormShowParameter().setCustomParam("orgFuncId", "11");
        evt.getFormShowParameter().setCustomParam("orgViewSchemeNumber", String.valueOf(controlFuncType));
    }

}
