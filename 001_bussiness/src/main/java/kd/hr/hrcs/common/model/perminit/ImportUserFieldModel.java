/*
 * Adds to the shared user-sheet row one field, by its key, and whether the user may read and write
 * it.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * A checked row of the user field-permission sheet.
 */
public class ImportUserFieldModel extends ImportUserEntityRowModel {

    private static final long serialVersionUID = 1L;

    private String propKey;
    /**
     * Primitive booleans, so a row whose flags were never set reads as neither readable nor
     * writable.
     */
    private boolean canRead;
    private boolean canWrite;

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }
}
