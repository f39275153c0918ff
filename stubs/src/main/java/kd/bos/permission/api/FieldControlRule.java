// Stand-in for the host platform: the field permission of a user on an entity (JSON bean): the
// fields the user may not see and those the user may not edit.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {

    private Set<String> banReadFields = new HashSet<>();
    private Set<String> banWriteFields = new HashSet<>();

    public Set<String> getBanReadFields() {
        return banReadFields;
    }

    public void setBanReadFields(Set<String> banReadFields) {
        this.banReadFields = banReadFields;
    }

    public Set<String> getBanWriteFields() {
        return banWriteFields;
    }

    public void setBanWriteFields(Set<String> banWriteFields) {
        this.banWriteFields = banWriteFields;
    }
}
