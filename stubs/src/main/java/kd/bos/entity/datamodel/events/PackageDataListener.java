// Stand-in for the host platform: hears the formatting of a grid's cells before they are shown.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
