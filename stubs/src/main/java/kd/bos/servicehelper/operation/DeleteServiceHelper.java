// Stand-in for the host platform: deletes rows from the store.
package kd.bos.servicehelper.operation;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Store.query(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
