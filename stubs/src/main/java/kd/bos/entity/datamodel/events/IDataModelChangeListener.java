// Stand-in for the host platform: hears the data model before a value typed in a field is set.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    default void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
    }
}
