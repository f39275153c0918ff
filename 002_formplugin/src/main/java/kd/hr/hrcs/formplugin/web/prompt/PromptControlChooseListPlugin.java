/*
 * Lists the controls of a form's design metadata for selection. It leaves out any control whose
 * key is already recorded as "controlnumber" on a prompt rule for the same entity.
 * beforeCreateListDataProvider stores the "entityId" parameter in a field and installs the
 * provider, which reads it when building rows. Each row carries the control's name, key, id and
 * localized element type name, paged in memory.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public class PromptControlChooseListPlugin extends AbstractListPlugin {

    /**
     * This is set before the provider is created, and getData depends on it being populated.
     */
    private String entityId = null;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        args.setListDataProvider(new ControlListProvider());
    }

    @ExcludeFromJacocoGeneratedReport
    class ControlListProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            MetadataReader reader = new MetadataReader(false);
            // The form's design metadata is loaded by the id held in entityId, and its items are
            // the controls listed.
            FormMetadata formMeta = (FormMetadata) reader.readMeta(entityId, OrmUtils.getDataEntityType(DesignFormMeta.class));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_controlchoose");
            DynamicObjectCollection data = new DynamicObjectCollection(helper.generateEmptyDynamicObject().getDynamicObjectType(), null);
            List<ControlAp<?>> controlAps = formMeta.getItems();
            HRBaseServiceHelper ruleServiceHelper = new HRBaseServiceHelper("hrcs_promptrule");
            // These are the control numbers of every "hrcs_promptrule" whose business object's
            // dentityid equals entityId.
            List<String> existControls = Arrays.stream(ruleServiceHelper
                            .queryOriginalArray("controlnumber",
                                    new QFilter[]{new QFilter("businessobject.dentityid", QCP.equals, entityId)}))
                    .map(dy -> dy.getString(
                            "controlnumber")).collect(Collectors.toList());
            // 过滤掉已经存在的控件
            controlAps = controlAps.stream()
                    .filter(control -> !existControls.contains(control.getKey()))
                    .collect(Collectors.toList());
            // When start equals the list size, no rows are added. For example, with 25 controls,
            // start 20 and limit 10, min(10, 5) gives 5 rows, covering indices 20 to 24.
            if (controlAps.size() >= start) {
                //截取部分数据
                for (int i = 0; i < Math.min(limit, controlAps.size() - start); i++) {
                    ControlAp<?> controlAp = controlAps.get(i + start);
                    DynamicObject controlChooseDy = helper.generateEmptyDynamicObject();
                    controlChooseDy.set("name", controlAp.getName());
                    controlChooseDy.set("number", controlAp.getKey());
                    //获取控件类型
                    LocaleString type = DomainModelTypeFactory.getDomainModelType(formMeta.getModelType(), true)
                            .getElementType(controlAp.getClass().getSimpleName()).getName();
                    // The type is the localized name that the form's domain model gives to the
                    // control's simple class name.
                    controlChooseDy.set("id", controlAp.getId());
                    controlChooseDy.set("type", type);
                    data.add(controlChooseDy);
                }
            }
            // The data count is the number of controls left after the exclusion, not the page
            // size.
            this.getQueryResult().setDataCount(controlAps.size());
            this.getQueryResult().setCollection(data);
            return data;
        }

        @Override
        public int getRealCount() {
            return this.getDataCount();
        }

        @Override
        public int getBillDataCount() {
            return this.getDataCount();
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            return null;
        }
    }

}
