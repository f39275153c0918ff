// Stand-in for the host's HR import/export layer: the bills of a workbook that passed the checks, and the custom
// parameters the import run carries to its operation.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterValidateEventArgs {

    private final List<ImportBillData> billDatas;
    private final ConcurrentHashMap<String, Object> customParams;

    public AfterValidateEventArgs(List<ImportBillData> billDatas, ConcurrentHashMap<String, Object> customParams) {
        this.billDatas = billDatas;
        this.customParams = customParams;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
}
