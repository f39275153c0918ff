// Stand-in for the host platform: the model of a list: where it takes its rows from.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {

    IListDataProvider getProvider();
}
