// Stand-in for the host's HR import/export layer: the data rows about to be written: per row, column index ->
// {"key": field key, "val": value}.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }
}
