// Stand-in for the host's HR base layer: a parser that turns a dynamic permission condition into
// fixed dimension values for a user.
package kd.hr.hbp.business.service.perm.dyna.condhandler;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.FixedDimValue;

public interface IDynaCondParser {

    List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam);
}
