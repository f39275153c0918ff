// Stand-in for the host's designer: the template of a model type. A designer item with a
// BaseEntityId is a base-data field, any other a plain field (Id, Key, Name).
package kd.bos.designer.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class FormTemplateFactory {

    private FormTemplateFactory() {
    }

    public static IFormTemplate createTemplate(String modelType) {
        return (item, option) -> {
            Field field;
            if (item.get("BaseEntityId") != null) {
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityId(String.valueOf(item.get("BaseEntityId")));
                field = basedataField;
            } else {
                field = new Field();
            }
            field.setId((String) item.get("Id"));
            field.setKey((String) item.get("Key"));
            field.setName(item.get("Name") == null ? null : new LocaleString(String.valueOf(item.get("Name"))));
            return field;
        };
    }
}
