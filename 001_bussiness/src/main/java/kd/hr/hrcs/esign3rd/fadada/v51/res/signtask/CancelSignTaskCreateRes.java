package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The id of the sign task that voids the earlier one.
 */
public class CancelSignTaskCreateRes {

    /**
     * Not the same as CancelSignTaskCreateReq.signTaskId, which names the task being voided.
     */
    private String abolishedSignTaskId;

    public String getAbolishedSignTaskId() {
        return abolishedSignTaskId;
    }

    public void setAbolishedSignTaskId(String abolishedSignTaskId) {
        this.abolishedSignTaskId = abolishedSignTaskId;
    }
}
