// Stand-in for the host platform: the operation log service; here each entry is shown.
package kd.bos.log.api;

import java.util.List;

import kd.bos.host.Host;

public interface ILogService {

    default void addLog(AppLogInfo info) {
        Host.show("operation log " + info.getBizAppID() + "/" + info.getBizObjID() + " by " + info.getUserID() + ": "
                + info.getOpName() + " - " + info.getOpDescription());
    }

    default void addBatchLog(List<AppLogInfo> infos) {
        infos.forEach(this::addLog);
    }
}
