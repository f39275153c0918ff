// Stand-in for the host's HR base layer: one field of a search-server mapping; an object or nested
// field holds its fields in nests.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsMappingProperty {

    public final List<EsMappingProperty> nests = new ArrayList<>();
    private final String name;
    private final EsDataType dataType;
    private EsTokenizerType tokenizerType;
    private EsTokenizerType searchTokenizerType;

    public EsMappingProperty(String name, EsDataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public void setTokenizerType(EsTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public void setSearchTokenizerType(EsTokenizerType searchTokenizerType) {
        this.searchTokenizerType = searchTokenizerType;
    }

    /** The field's definition in a mapping's "properties". */
    public Map<String, Object> toMapping() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", dataType.getType());
        if (tokenizerType != null) {
            field.put("analyzer", tokenizerType.getAnalyzer());
        }
        if (searchTokenizerType != null) {
            field.put("search_analyzer", searchTokenizerType.getAnalyzer());
        }
        if (!nests.isEmpty()) {
            field.put("properties", properties(nests));
        }
        return field;
    }

    /** The "properties" of a mapping made of these fields. */
    public static Map<String, Object> properties(List<EsMappingProperty> fields) {
        Map<String, Object> properties = new LinkedHashMap<>();
        fields.forEach(field -> properties.put(field.getName(), field.toMapping()));
        return properties;
    }
}
