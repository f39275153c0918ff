// Stand-in for the host's HR base layer: error codes of the query and search storage.
package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

public class BosEsErrorCode {

    public static final ErrorCode esException = new ErrorCode("bos.esException", "%s");

    private BosEsErrorCode() {
    }
}
