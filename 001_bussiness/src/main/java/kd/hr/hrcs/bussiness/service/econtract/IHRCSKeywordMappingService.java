package kd.hr.hrcs.bussiness.service.econtract;

import java.util.List;

import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;

/**
 * The keyword mapping micro-service of hrcs (called by name, `IHRCSKeywordMappingService`): the
 * template variables of a contract template document, matched to common variables and saved as
 * the template's mapping.
 */
public interface IHRCSKeywordMappingService {

    /**
     * Splits the document's template variables into well-formed and malformed ones.
     */
    CheckVariableResp keyWordCheck(String url, boolean isTempFile);

    /**
     * Maps each word to a common variable of the main entity, where one matches.
     */
    KeyWordMappingParam matchingVariable(List<String> words, String mainEntityNumber);

    /**
     * Saves the template's mapping, replacing its entries.
     */
    void saveContempMapping(KeyWordMappingParam param);
}
