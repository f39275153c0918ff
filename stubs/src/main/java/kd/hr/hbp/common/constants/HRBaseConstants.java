// Stand-in for the host platform: constants of the HR base platform.
package kd.hr.hbp.common.constants;

public class HRBaseConstants {

    /** The HR base platform's template entities (forms inheriting one of them are its own templates). */
    public static final String[] templateDlg = {"hbp_basedatatpl", "hbp_billtpl", "hbp_bd_tpl"};

    private HRBaseConstants() {
    }
}
