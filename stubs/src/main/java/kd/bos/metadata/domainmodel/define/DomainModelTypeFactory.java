// Stand-in for the host platform: the designer's model types and the kinds of elements (fields,
// entries, panels, controls) a form of the type holds, with their names.
package kd.bos.metadata.domainmodel.define;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DomainModelTypeFactory {

    private static final Map<String, String> NAMES = Map.of("FieldAp", "字段", "EntryAp", "单据体", "FlexPanelAp", "面板",
            "TabPageAp", "页签", "ControlAp", "控件");

    private DomainModelTypeFactory() {
    }

    public static DomainModelType getDomainModelType(String modelType, boolean withExtension) {
        return new DomainModelType();
    }

    /** A model type: its element kinds by the layout class name. */
    public static class DomainModelType {

        public ElementType getElementType(String name) {
            return new ElementType(new LocaleString(NAMES.getOrDefault(name, name)));
        }
    }

    /** An element kind and its name. */
    public static class ElementType {

        private final LocaleString name;

        public ElementType(LocaleString name) {
            this.name = name;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
