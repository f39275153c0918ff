// Stand-in for the host's HR base layer: the base class of compiled formula functions.
package kd.hr.hbp.business.service.formula.cal.template;

public class FormulaParse {
}
