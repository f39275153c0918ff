// Stand-in for the host platform's permission module: an entity of an admin group's permission
// tree, as its search looks it up (the node key, the entity's name, its permission items).
package kd.bos.permission.formplugin.bean;

import java.util.ArrayList;
import java.util.List;

public class AdminGroupSysSearchBean {

    private String key;
    private String entityName;
    private List<String> permItems = new ArrayList<>();

    public AdminGroupSysSearchBean() {
    }

    public AdminGroupSysSearchBean(String key, String entityName, List<String> permItems) {
        this.key = key;
        this.entityName = entityName;
        this.permItems = permItems;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<String> getPermItems() {
        return permItems;
    }

    public void setPermItems(List<String> permItems) {
        this.permItems = permItems;
    }
}
