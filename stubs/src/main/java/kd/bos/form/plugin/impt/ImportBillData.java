// Stand-in for the host platform: one row read from an import file, as a JSON object, with the
// rows of the file it came from.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final String entryKey;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, String entryKey) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entryKey = entryKey;
    }

    public JSONObject getData() {
        return data;
    }

    /** The file row (from 0) the data starts at. */
    public int getStartIndex() {
        return startIndex;
    }


    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public String toString() {
        return startIndex + ":" + data;
    }
}
