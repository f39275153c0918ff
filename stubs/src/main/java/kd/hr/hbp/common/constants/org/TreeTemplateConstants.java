// Stand-in for the host's HR base layer: constants of the org tree templates.
package kd.hr.hbp.common.constants.org;

public interface TreeTemplateConstants {

    /** Org-team class: project teams (haos_otclassify). */
    Long OT_CLASS_PRO = 1020L;
}
