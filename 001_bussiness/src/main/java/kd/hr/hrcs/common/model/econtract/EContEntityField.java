package kd.hr.hrcs.common.model.econtract;

import java.io.Serializable;

/**
 * A field offered by the entity-field mapping picker: the field (number, local name, whether
 * multi-language) and the template-variable node it belongs to (config id, entity or entry
 * number, names, whether an entry). Kept as the JSON id of the picker's rows.
 */
public class EContEntityField implements Serializable {

    /**
     * Because the serialized object is the row's id, renaming or adding a field can change every
     * id the picker produces.
     */
    private String number;
    private String localName;
    /**
     * Held as text, not a boolean, so compare its text rather than unboxing a flag.
     */
    private String isMuliLang;
    /**
     * Boxed, so it may be null when the config id is not set.
     */
    private Long entityId;
    private String entityNumber;
    private String entityLocalName;
    private String entityLongName;
    /**
     * A text flag like isMuliLang. It is not a boolean.
     */
    private String entityIsEntry;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getIsMuliLang() {
        return isMuliLang;
    }

    public void setIsMuliLang(String isMuliLang) {
        this.isMuliLang = isMuliLang;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityLocalName() {
        return entityLocalName;
    }

    public void setEntityLocalName(String entityLocalName) {
        this.entityLocalName = entityLocalName;
    }

    public String getEntityLongName() {
        return entityLongName;
    }

    public void setEntityLongName(String entityLongName) {
        this.entityLongName = entityLongName;
    }

    public String getEntityIsEntry() {
        return entityIsEntry;
    }

    public void setEntityIsEntry(String entityIsEntry) {
        this.entityIsEntry = entityIsEntry;
    }
}
