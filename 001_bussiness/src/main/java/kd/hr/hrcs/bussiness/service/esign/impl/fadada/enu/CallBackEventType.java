package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

/**
 * The kinds of event the e-sign service calls back with about a seal.
 */
public enum CallBackEventType {
    /**
     * New kinds go last, so existing names and ordinals keep their values.
     */
    SEAL_CREATE,
    SEAL_VERIFY
}
