// Stand-in for the host platform: where an exported file is kept in the attachment service.
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /** "/tenant/account/app/export/unique/fileName". */
    public static String getExportFileName(String tenantId, String accountId, String appId, String uniqueName,
            String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/export/" + uniqueName + "/" + fileName;
    }
}
