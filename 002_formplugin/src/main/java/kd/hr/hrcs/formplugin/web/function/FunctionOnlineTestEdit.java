/*
 * Lets a user try out a formula function with sample arguments and see its result. On bind it
 * reads the "functionItem" custom parameter, builds one parameter row per declared parameter name
 * and renders a Freemarker description into an HTML control. When the "testfunction" operation
 * runs, it resolves a Method from the "funcExp" body and the merged import packages, then converts
 * each row's text value to its parameter's data type. It invokes the method on a new instance of
 * its declaring class and writes the result to the result field. Rows are matched to parameters by
 * position, so the row order created at bind must match the declared parameter order at invoke.
 */
package kd.hr.hrcs.formplugin.web.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaFreemarkerHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.util.CodeUtils;

public class FunctionOnlineTestEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(FunctionOnlineTestEdit.class);

    private static final String FIELD_FUNCTION_PARAM_ENTITY = "functionparamentity";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_PARAM_NAME = "paramname";
    private static final String FIELD_PARAM_VALUE = "paramvalue";
    private static final String HTML_FUNCTION_DESC = "functiondeschtml";

    private static final String BTN_ONLINE_TEST = "onlinetestbtn";

    private static final String TEMPLATE_NAME = "FormulaEditDesc";
    private static final String OP_TEST_FUNCTION = "testfunction";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Without a "functionItem" parameter nothing is initialized and the test button stays
        // visible.
        if (Objects.nonNull(formShowParameter.getCustomParam("functionItem"))) {

            // The custom parameter arrives as a fastjson JSONObject and is mapped onto
            // FunctionItem; any other type fails this cast.
            FunctionItem functionItem = ((JSONObject) formShowParameter.getCustomParam("functionItem")).toJavaObject(
                FunctionItem.class);

            // 1. 参数列表设置
            // 2. 函数描述HTML展示
            this.initParamEntity(functionItem);
            this.initFunctionDescHtml(functionItem);

            // The parameters and description are still filled in when the body is empty, so the
            // signature can be read, but hiding the button blocks a test run.
            if (HRStringUtils.isEmpty(formShowParameter.getCustomParam("funcExp"))) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写函数体后再进行在线调试函数。", "FunctionOnlineTestEdit_0", "hrmp-hrcs-formplugin"));
                this.getView().setVisible(Boolean.FALSE, BTN_ONLINE_TEST);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Other operations, or this one without a functionItem, pass through untouched.
        if (HRStringUtils.equals(OP_TEST_FUNCTION, operate.getOperateKey())
            && Objects.nonNull(formShowParameter.getCustomParam("functionItem"))) {
            // 1. 根据参数列表构造参数对象Object[]
            // 2. 获取method对象，执行函数。
            FunctionItem functionItem = ((JSONObject) formShowParameter.getCustomParam("functionItem")).toJavaObject(
                FunctionItem.class);
            String funcExp = formShowParameter.getCustomParam("funcExp");
            JSONArray importPackages = formShowParameter.getCustomParam("importPackages");
            // Each import entry is turned into a string and merged with the formula defaults in a
            // set, so duplicate packages collapse to one.
            Set<String> importPackageSet =
                importPackages.stream().map(String::valueOf).collect(Collectors.toSet());

            importPackageSet.addAll(FormulaAnalysis.getFormulaImportPackage());

            try {
                Method method = CodeUtils.getMethod(FormulaParse.class, funcExp, importPackageSet);
                // The grid's rows are converted in parameter order; an empty or badly typed value
                // throws a KDBizException before any invocation happens.
                Object[] paramValues = this.prepareParamValue(functionItem.getParams(),
                    this.getModel().getEntryEntity(FIELD_FUNCTION_PARAM_ENTITY));
                // A fresh instance is created per run through the declaring class's no-arg
                // constructor; if it cannot be created or accessed, the error lands in the second
                // catch.
                Object value = method.invoke(method.getDeclaringClass().newInstance(), paramValues);
                // Only Date results get special formatting; everything else goes through
                // String.valueOf, so a null result is shown as the text "null".
                if (value instanceof Date) {
                    value = HRDateTimeUtils.formatDate((Date)value);
                }
                this.getModel().setValue(FIELD_RESULT, String.valueOf(value));
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                args.setCancel(true);
            } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                // For InvocationTargetException the cause is the exception thrown inside the
                // tested function, so its message is what the user sees.
                this.getView().showErrorNotification(e.getCause().getMessage());
                args.setCancel(true);
            }
        }
    }

    /**
     * 初始化函数描述
     */
    private void initFunctionDescHtml(FunctionItem functionItem) {
        Html html = this.getView().getControl(HTML_FUNCTION_DESC);
        html.setConent(FormulaFreemarkerHelper
            .getFreemarkerString(new FormulaDescFreemarkerVO(functionItem), TEMPLATE_NAME));
    }

    /**
     * 初始化函数参数列表
     */
    private void initParamEntity(FunctionItem functionItem) {
        // Existing rows are removed first so that rebinding does not append a second set of
        // parameter rows.
        int fieldRowCount = this.getModel().getEntryRowCount(FIELD_FUNCTION_PARAM_ENTITY);

        if (fieldRowCount > 0) {
            this.getModel().deleteEntryRows(FIELD_FUNCTION_PARAM_ENTITY,
                this.getIntArray(fieldRowCount));
        }

        List<ParamItem> params = functionItem.getParams();
        if (Objects.nonNull(params) && params.size() > 0) {
            // batchCreateNewEntryRow returns the indexes of the new rows; only the name is set,
            // and the value column is left for the user to fill in.
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(FIELD_FUNCTION_PARAM_ENTITY,
                params.size());
            for (int index = 0; index < params.size(); index++) {
                this.getModel().setValue(FIELD_PARAM_NAME, params.get(index).getParamName(),
                    rowIndex[index]);
            }
        }
    }

    /**
     * 获取指定长度的数组
     */
    private int[] getIntArray(int rowCount) {
        // Builds the indexes 0..rowCount-1; for example 3 gives {0, 1, 2}, which selects every row
        // for deletion.
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * 准备参数值集合
     */
    private Object[] prepareParamValue(List<ParamItem> params,
        DynamicObjectCollection entity) {

        // entity.get(index) assumes the grid holds at least as many rows as there are declared
        // parameters, in the same order.
        Object[] paramValues = new Object[params.size()];

        for (int index = 0; index < params.size(); index++) {
            ParamItem paramItem = params.get(index);
            DynamicObject dy = entity.get(index);

            DataTypeEnum paramDataType = paramItem.getParamDataType();
            String paramName = dy.getString(FIELD_PARAM_NAME);
            String paramValueStr = dy.getString(FIELD_PARAM_VALUE);
            // An empty value rejects the whole run, even for TEXT, so an empty string can never be
            // passed as an argument.
            if (HRStringUtils.isEmpty(paramValueStr)) {
                throw new KDBizException(
                    MessageFormat.format(ResManager.loadKDString("参数 {0} 不能为空",
                        "FunctionOnlineTestEdit_4", "hrmp-hrcs-formplugin"), paramName));
            }
            Object paramValue;
            try {
                switch (paramDataType) {
                    case NUM:
                        // "1.50" becomes BigDecimal 1.50; non-numeric text throws
                        // NumberFormatException, which the generic catch below turns into the
                        // type-mismatch message.
                        paramValue = new BigDecimal(paramValueStr);
                        break;
                    case INT:
                        // Only whole numbers parse; "2.0" or "abc" fails and is reported as a type
                        // mismatch.
                        paramValue = Integer.valueOf(paramValueStr);
                        break;
                    case TEXT:
                        paramValue = paramValueStr;
                        break;
                    case BOOLEAN:
                        // "1" and "0" are accepted as shorthand; other text falls to
                        // Boolean.valueOf, so "TRUE" gives true while "yes" silently gives false.
                        paramValue = "1".equals(paramValueStr) ? Boolean.TRUE
                            : "0".equals(paramValueStr) ? Boolean.FALSE
                                : Boolean.valueOf(paramValueStr);
                        break;
                    case DATE:
                        paramValue = this.parseDate(paramValueStr);
                        break;
                    case ARRAY_NUM:
                    case ARRAY_STRING:
                    case ARRAY_INT:
                    case ARRAY_OBJECT:
                    case ARRAY_BOOLEAN:
                    case ARRAY_DATE:
                        // Any JSON parse failure gets its own message; being a KDBizException, it
                        // then passes through the catch below unchanged.
                        JSONArray paramValueObjArray = null;
                        try {
                            paramValueObjArray = JSONArray.parseArray(paramValueStr);
                        } catch (Exception e) {
                            throw new KDBizException(ResManager.loadKDString("数组参数解析JSONArray失败，请检查数据结构。",
                                "FunctionOnlineTestEdit_1", "hrmp-hrcs-formplugin"));
                        }
                        paramValue = this.parseArrayValue(paramDataType, paramValueObjArray);
                        break;
                    default:
                        // Types without a specific case are passed as the raw string.
                        paramValue = paramValueStr;
                }
                paramValues[index] = paramValue;
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                throw new KDBizException(
                    String.format(Locale.ROOT,
                        ResManager.loadKDString("参数【%1$s】输入的值与参数类型不一致，该参数需要输入【%2$s】类型的值",
                            "FunctionOnlineTestEdit_3", "hrmp-hrcs-formplugin"), paramName,
                        paramDataType.getAlias()));
            }
        }

        return paramValues;
    }

    /**
     * 根据类型转换数组值
     */
    private Object parseArrayValue(DataTypeEnum dataType, JSONArray paramValueObjArray) {
        Object paramValue = null;

        // An IntStream can be consumed only once; exactly one case below uses it.
        IntStream indexStream = IntStream.range(0, paramValueObjArray.size());
        switch (dataType) {
            case ARRAY_NUM:
                // Each element is turned into text and parsed, so [1, 2.5] gives BigDecimal 1 and
                // 2.5; a null element becomes "null" and fails to parse.
                paramValue = indexStream
                    .mapToObj(
                        i -> new BigDecimal(String.valueOf(paramValueObjArray.get(i))))
                    .toArray(BigDecimal[]::new);
                break;
            case ARRAY_INT:
                paramValue = indexStream
                    .mapToObj(i -> Integer.valueOf(String.valueOf(paramValueObjArray.get(i))))
                    .toArray(Integer[]::new);
                break;
            case ARRAY_OBJECT:
                // Elements are kept as their String.valueOf text, but the array type is Object[].
                paramValue = indexStream.mapToObj(i -> String.valueOf(paramValueObjArray.get(i)))
                    .toArray(Object[]::new);
                break;
            case ARRAY_BOOLEAN:
                // Uses the same rule as the scalar case: "1" is true, "0" is false, and anything
                // else goes through Boolean.valueOf, so JSON true becomes TRUE.
                paramValue = indexStream.mapToObj(i -> "1".equals(String.valueOf(paramValueObjArray.get(i))) ? Boolean.TRUE
                    : "0".equals(String.valueOf(paramValueObjArray.get(i))) ? Boolean.FALSE
                        : Boolean.valueOf(String.valueOf(paramValueObjArray.get(i))))
                    .toArray(Boolean[]::new);
                break;
            case ARRAY_DATE:
                paramValue =
                    indexStream.mapToObj(i -> this.parseDate(String.valueOf(paramValueObjArray.get(i))))
                        .toArray(Date[]::new);
                break;
            case ARRAY_STRING:
            default:
                // ARRAY_STRING and any type not listed end up as a String[] of element texts.
                paramValue =
                    indexStream.mapToObj(i -> String.valueOf(paramValueObjArray.get(i)))
                        .toArray(String[]::new);
        }

        return paramValue;
    }

    /**
     * 参数值字符串转日期值
     */
    private Date parseDate(String dateStr) {
        try {
            // A checked ParseException is wrapped so the user sees the input that failed instead
            // of a raw exception.
            return HRDateTimeUtils.parseDate(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("日期参数[%s]解析失败，请按照推荐格式进行填写。", "FunctionOnlineTestEdit_2", "hrmp-hrcs-formplugin"),
                    dateStr));
        }
    }

}
