/*
 * Lets a super user call a public method of any named class by reflection from a form and see its
 * result. Before binding, the form is prefilled with a class name, a method name and a JSON array
 * of arguments. Clicking the ok button checks the user's rights, picks the first public method
 * whose name and parameter count match the array, and converts the JSON into plain lists and maps.
 * It then invokes the method on a new instance and writes the result back as JSON text.
 */
package kd.hr.hrcs.formplugin.web.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ServiceTestPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ServiceTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this key reaches the branch in click, so the two strings must stay equal.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are set before binding so the form opens with a ready call that the user can
        // edit.
        this.getModel().setValue("classname","kd.hr.hrcs.mservice.HRCSMsgService");
        this.getModel().setValue("methodname","saveMsgSubscriberList");
        // Each element of the outer array is one argument, so this sample passes a single
        // argument: a list holding one object.
        this.getModel().setValue("paramsstr_tag","[[{\"suberId\":1633449423235186688,\"consumerAppId\":\"3MGVKB4AV4Z7\",\"subscribeDdId\":106010,\"subStatus\":\"1\",\"msgPublisherNo\":\"MP20230516001084\",\"consumerService\":\"eqwe\",\"consumerCloudId\":\"1VUV4LLX7ZXE\",\"consumerMethod\":\"qweqwadfsa\",\"name\":{\"GLang\":\"晋升事件\",\"zh_TW\":\"晉升事件\",\"zh_CN\":\"晋升事件\"},\"msgSubNo\":\"MS2023102600246611\",\"isNonoriginal\":false}]]");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if ("btnok".equals(button.getKey())){
            // Only a super user may call a class's method from this form.
            if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
                throw new KDBizException(ResManager.loadKDString("你没有此操作权限", "ServiceTestPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            }
            String className = (String)this.getModel().getValue("classname");
            String methodName = (String)this.getModel().getValue("methodname");
            String paramsStr = (String)this.getModel().getValue("paramsstr_tag");
            // The size of this top-level array is what getMethod compares with the parameter
            // count.
            JSONArray jsonArray = JSON.parseArray(paramsStr);
            Method method = getMethod(className, methodName, jsonArray);
            if (method==null){
                throw new KDBizException("method "+methodName+" is not match in the class "+className);
            }
            try {
                // A fresh instance is made through the no-argument constructor on every click.
                // Arguments arrive as ArrayList, HashMap or fastjson scalars, so a parameter of
                // any other type makes invoke fail.
                Object callResult = method.invoke(Class.forName(className).newInstance(), parseJsonArray(jsonArray).toArray());
                this.getModel().setValue("returnvalue",JSON.toJSONString(callResult));
            }catch (Exception e){
                // Failures here include exceptions thrown by the called method, which reach this
                // point wrapped by reflection.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Recurses so that, for example, [[{"a":1}]] becomes a list holding a list holding a map with
     * a=1.
     */
    private List<Object> parseJsonArray(JSONArray jsonArray) throws ParseException {
        List<Object> list = new ArrayList<>(10);
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject){
                list.add(parseJsonObject((JSONObject) obj));
            }else if (obj instanceof JSONArray){
                list.add(parseJsonArray((JSONArray) obj));
            }else {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Takes a Map because fastjson's JSONObject is one, and nested objects and arrays are
     * converted recursively.
     */
    private Map<String,Object> parseJsonObject(Map<String,Object> json) throws ParseException {
        Map<String, Object> dataMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : json.entrySet()) {

            if (entry.getValue() instanceof JSONArray){
                dataMap.put(entry.getKey(), parseJsonArray((JSONArray) entry.getValue()));
            } else if (entry.getValue() instanceof JSONObject) {
                dataMap.put(entry.getKey(), parseJsonObject((JSONObject) entry.getValue()));
            } else {
                dataMap.put(entry.getKey(),entry.getValue());
            }
        }
        return dataMap;
    }

    /**
     *
     * @param className 全类名
     * @param methodName 方法名
     * @param paramsJson 参数值的json数组
     */
    private Method getMethod(String className, String methodName, JSONArray paramsJson){
        Method method = null;

        try {
            Class clazz = TypesContainer.getOrRegister(className);
            Method[] methods = clazz.getMethods();
            // getMethods includes inherited public methods, and the first match in its order is
            // returned, so overloads with equal parameter counts cannot be told apart.
            for(Method m: methods){
                //先看看这个方法名是不是正确的
                if (!m.getName().equals(methodName)){
                    continue;
                }
                //再看看参数个数是否一致

                if (paramsJson != null && m.getParameters().length == paramsJson.size()){
                    return m;
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return method;
    }

}
