// Stand-in for the host platform: the app operation log of imports and exports, shown to the user
// (kd.bos.host.Host).
package kd.bos.form.util;

import kd.bos.host.Host;

public class ImportOperationLog {

    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String entityNumber, String opName, String opDesc) {
        Host.show("app log " + entityNumber + ": " + opName + " - " + opDesc);
    }

    public enum OperationEnum {
        DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS("下载引出结果", "下载引出结果成功，共%s条数据"),
        DOWNLOAD_FROM_VIEW_EXPORT_RESULT_FAIL("下载引出结果", "下载引出结果失败");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
