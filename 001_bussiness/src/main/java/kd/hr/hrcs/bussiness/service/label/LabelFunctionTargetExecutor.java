/*
 * Evaluates label target-value expressions through HRFunctionHelper after replacing $name$
 * placeholders with values from a data map. executeFunction fills variables only for a non-empty
 * map, then execute passes the text to HRFunctionHelper with no parameter map. Strings, dates and
 * locale values go in as double-quoted, escaped literals, and anything else via String.valueOf. If
 * any placeholder has no non-null value, an error is logged and an empty expression is evaluated.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 获取标签结果项的目标值（目标值的表达式有可能是一个函数或者一个普通数字值）：
 * <br/>1. 只能处理数字，日期，字符串等结果.
 * <br/>2. 函数：使用 HRFunctionHelper 完成对函数的解析执行, 函数的结果为数字或日期或字符串.
 */
public class LabelFunctionTargetExecutor {

  private final static Log LOGGER = LogFactory.getLog(LabelFunctionTargetExecutor.class);

  private LabelFunctionTargetExecutor(){}

  /**
   * 针对函数的处理.
   */
  public static Object executeFunction(String function, Map<String, Object> data) throws Exception {
    // 函数: year($birthdate$) > 80
    if (data != null && data.size() > 0) {
      // With null or empty data the placeholders stay in the expression unresolved.
      function = fillVariable(function, data);
    }
    return execute(function);
  }

  public static Object execute(String function) throws Exception {
    // 函数: year($birthdate$) > 80
    return HRFunctionHelper.executeFunction(function, null);
  }

  /**
   * 从表达式/函数中提取出变量，并将变量使用 inputParams 中 key 取得的值填充
   */
  private static String fillVariable(String expression, Map<String, Object> inputParams){
    // Variable names come from a set, so a placeholder used twice is replaced everywhere by one
    // replaceAll.
    Set<String> variables = getExprVariables(expression);
    Iterator<String> iterator = variables.iterator();
    while (iterator.hasNext()){
      String k = iterator.next();
      Object v = null;
      if (inputParams.containsKey(k)) {
        v = inputParams.get(k);
      }
      String strValue;
      if(v instanceof String){
        strValue = "\"" + escapeText((String) v) + "\"";
      }else if(v instanceof Date){
        strValue = HRDateTimeUtils.formatDate(((Date)v));
        strValue = "\"" + strValue + "\"";
      }else if(v instanceof OrmLocaleValue){
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue)v;
        strValue = "\"" + escapeText(ormLocaleValue.getLocaleValue()) + "\"";
      }else{
        // Numbers and booleans go in unquoted, so $age$ with 85 becomes 85.
        strValue = String.valueOf(v);
      }
      if (v != null) {
        //文本值加引号，否则在函数中可能被视为运算符
        //$key$ 替换成 value，如果value是数字类型（不能带单引号）
        expression = expression.replaceAll("\\$" + k + "\\$", Matcher.quoteReplacement(strValue));
      } else {
        // Returns an empty string rather than a partly filled expression.
        LOGGER.error("parse_function_target_error: expression: '{}' lacks parameter value '{}' error.", expression, k);
        return "";
      }
    }
    return expression;
  }

  /**
   * Unlike fillVariable, every value goes in via String.valueOf without quotes or escaping, and a
   * missing key is treated like a null value.
   */
  private static String fillVariableForPreExecute(String expression, Map<String, Object> inputParams){
    Set<String> variables = getExprVariables(expression);
    for (String k: variables) {
      Object v = inputParams.get(k);
      if (v != null) {
        //$key$ 替换成 value，如果value是数字类型（不能带单引号）
        expression = expression.replaceAll("\\$" + k + "\\$", Matcher.quoteReplacement(String.valueOf(v)));
      } else {
        LOGGER.error("parse_function_target_error: expression: '{}' lacks parameter value '{}' error.", expression, k);
        return "";
      }
    }
    return expression;
  }

  /**
   * 转义文本值中的反斜杠和双引号，使其在双引号内保持为一个完整的字符串字面量
   */
  private static String escapeText(String text){
    if (text == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added for each quote is
    // not doubled again.
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * 从表达式中提取出所有变量（$ $ 包围）
   */
  private static Set<String> getExprVariables(String expression){
    // Example: in "year($birthdate$) > 80", the first $ turns flag on, "birthdate" is collected,
    // and the second $ turns it off and adds the name. Text outside $ pairs is ignored, "$$" adds
    // nothing, and an unpaired trailing $ leaves its collected text unadded.
    Set<String> varSet = new HashSet<>();
    StringBuilder varSb = new StringBuilder();
    boolean flag = false;
    for (int i = 0; i < expression.length(); i++) {
      char ex = expression.charAt(i);
      if (ex != '$' && flag) {
        varSb.append(ex);
      }
      if (ex == '$') {
        flag = !flag;
      }
      if (!flag && varSb.length() > 0) {
        varSet.add(varSb.toString());
        varSb = new StringBuilder();
      }
    }
    return varSet;
  }

}
