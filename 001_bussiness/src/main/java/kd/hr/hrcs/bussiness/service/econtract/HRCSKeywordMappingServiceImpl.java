/*
 * Checks a .docx contract template for ${...} variables, matches the variable words to enabled
 * common variables of a main entity, and saves the matches as the template's keyword mapping. The
 * three methods share no state, and each reads or writes only through the two entity helpers. A
 * saved mapping keeps its header but has its entry rows fully replaced on each save, so it mirrors
 * the last param passed.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.econtract.HRWordUtils;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

/**
 * The keyword mapping service: a keyword is a template variable `${name}` of the document; one
 * without its closing brace is malformed. A keyword matches the main entity's enabled common
 * variable of the same name or number.
 */
public class HRCSKeywordMappingServiceImpl implements IHRCSKeywordMappingService {

    /**
     * Stateless helpers for the common-variable and mapping entities, shared by all calls.
     */
    private static final HRBaseServiceHelper COMMON_VARIABLE = new HRBaseServiceHelper("hrcs_commonvariable");
    private static final HRBaseServiceHelper KEYWORD_MAPPING = new HRBaseServiceHelper("hrcs_keywordmapping");

    @Override
    public CheckVariableResp keyWordCheck(String url, boolean isTempFile) {
        CheckVariableResp resp = new CheckVariableResp();
        // try-with-resources closes the document on every path. A null document returns at once
        // with a false result and the .docx prompt.
        try (XWPFDocument document = HRWordUtils.getXWPFDocumentFromUrl(url, isTempFile)) {
            if (document == null) {
                resp.setCheckResult(Boolean.FALSE);
                resp.setMsg(ResManager.loadKDString("请上传.docx格式文件", "KeywordMappingPlugin_0", "hrmp-hrcs-business"));
                return resp;
            }
            Set<String> keywords = HRWordUtils.getAllKeywords(HRWordUtils.getStringFormWord(document));
            // Each word is sorted by its ending alone: "${name}" goes to the success words and
            // "${name" to the fail words.
            for (String keyword : keywords) {
                (keyword.endsWith("}") ? resp.getSuccessWords() : resp.getFailWords()).add(keyword);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the interface method needs no throws
            // clause.
            throw new UncheckedIOException(e);
        }
        // The check passes when no word failed, so a document with no variables at all passes.
        resp.setCheckResult(resp.getFailWords().isEmpty());
        if (!resp.getCheckResult()) {
            // The message reports how many words failed, e.g. two unclosed variables give a count
            // of 2.
            resp.setMsg(String.format(ResManager.loadKDString("识别出%s个格式错误的模板变量，请修改模板中的变量格式，如${员工姓名}。",
                    "KeywordMappingPlugin_2", "hrmp-hrcs-business"), resp.getFailWords().size()));
        }
        return resp;
    }

    @Override
    public KeyWordMappingParam matchingVariable(List<String> words, String mainEntityNumber) {
        KeyWordMappingParam param = new KeyWordMappingParam();
        param.setMainEntityNumber(mainEntityNumber);
        // Only variables of this main entity are loaded, and every enable value other than "0"
        // counts as enabled.
        DynamicObject[] variables = COMMON_VARIABLE.query("id,number,name,multilang", new QFilter[]{
                new QFilter("mainentity", "=", mainEntityNumber), new QFilter("enable", "not in", "0")});
        for (String word : words) {
            // The first two characters and the last one are dropped and the rest is trimmed, e.g.
            // "${ 员工姓名 }" becomes "员工姓名". Each word must be at least three characters long.
            String name = word.substring(2, word.length() - 1).trim();
            for (DynamicObject variable : variables) {
                // A word matches on name or on number. The first matching variable wins because of
                // the break, and a word with no match adds no entry.
                if (name.equals(variable.getString("name")) || name.equals(variable.getString("number"))) {
                    KeyWordMappingEntryParam entry = new KeyWordMappingEntryParam();
                    entry.setWordField(word);
                    entry.setCommonVarId(variable.getLong("id"));
                    entry.setLang(variable.getString("multilang"));
                    param.getEntryParam().add(entry);
                    break;
                }
            }
        }
        return param;
    }

    @Override
    public void saveContempMapping(KeyWordMappingParam param) {
        // An existing mapping for this form number and template version is reused; otherwise a new
        // one is built with those two keys.
        DynamicObject mapping = KeywordMappingServiceHelper.loadKeywordMapping(param.getMainEntityNumber(), param.getContempVid());
        if (mapping == null) {
            mapping = KEYWORD_MAPPING.generateEmptyDynamicObject();
            mapping.set("formnumber", param.getMainEntityNumber());
            mapping.set("contempid", param.getContempVid());
        }
        // The main template id is rewritten on every save, for new and reused mappings alike.
        mapping.set("contempmainid", param.getMainContempId());
        DynamicObjectCollection rows = mapping.getDynamicObjectCollection("entryentity");
        // Old rows are cleared first so that removed variables do not linger in the saved mapping.
        rows.clear();
        for (KeyWordMappingEntryParam entry : param.getEntryParam()) {
            DynamicObject row = rows.addNew();
            row.set("wordfield", entry.getWordField());
            // A row is enabled ("1") only when its word ends with "}"; any other word is saved as
            // "0".
            row.set("isenablekeyword", entry.getWordField().endsWith("}") ? "1" : "0");
            row.set("variableid", entry.getCommonVarId());
            row.set("multlang", entry.getLang());
        }
        // One save writes the header and all of its rebuilt rows.
        KEYWORD_MAPPING.saveOne(mapping);
    }
}
