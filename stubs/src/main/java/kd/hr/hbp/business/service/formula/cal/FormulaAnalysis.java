// Stand-in for the host's HR base layer: the formula analysis; here only the packages that
// formula functions may use without importing them.
package kd.hr.hbp.business.service.formula.cal;

import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaAnalysis {

    private FormulaAnalysis() {
    }

    public static Set<String> getFormulaImportPackage() {
        Set<String> packages = new LinkedHashSet<>();
        packages.add("java.math.BigDecimal");
        packages.add("java.math.RoundingMode");
        packages.add("java.util.*");
        return packages;
    }
}
