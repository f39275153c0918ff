package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

/**
 * Creates a sign task of uploaded documents with its signers and their fields: the fields of a
 * task voiding another, less the voided task and its initiator (left unset).
 */
public class SignTaskCreateReq extends CancelSignTaskCreateReq {
}
