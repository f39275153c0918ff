// Stand-in for the host platform: the log of one import: messages per row (the first argument
// of log is the row index they belong to), the failed count and the rows deleted from the file.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ImportLogger {

    private final Map<Integer, List<ImportLog>> logCache = new ConcurrentSkipListMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int rowIndex;
    private int lastRowIndex;
    private int failed;

    public synchronized ImportLogger log(int rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(new ImportLog(message));
        return this;
    }

    public ImportLogger log(int rowIndex, Throwable error) {
        return log(rowIndex, error.getMessage() != null ? error.getMessage() : error.toString());
    }

    public synchronized ImportLogger fail() {
        failed++;
        return this;
    }

    public static String formatException(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** Messages per row index, in row order; callers may add to it. */
    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }


    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }


    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    /** The rows after the header row up to the last row. */
    public int getTotal() {
        return Math.max(0, lastRowIndex - rowIndex);
    }

    public synchronized int getFailed() {
        return failed;
    }

    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
            this.msg = message;
        }

        @Override
        public String toString() {
            return message;
        }

        /** The message, as the host's log entry names it. */
        public final String msg;
    }
}
