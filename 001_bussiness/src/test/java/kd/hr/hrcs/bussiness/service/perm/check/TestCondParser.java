package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.perm.dyna.condhandler.IDynaCondParser;
import kd.hr.hbp.common.model.FixedDimValue;

/** A dynamic condition that gives the sales department (503) to every user. */
public class TestCondParser implements IDynaCondParser {

    /**
     * This is reached through the parserclass of an hrcs_dynacond row.
     */
    @Override
    public List<FixedDimValue> parseDynaCond(String propType, Long userId, Map<String, Object> customParam) {
        // The prop type, user and params are ignored, so every call gives 503.
        return List.of(new FixedDimValue("503"));
    }
}
