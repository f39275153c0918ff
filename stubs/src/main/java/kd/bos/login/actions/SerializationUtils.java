// Stand-in for the host platform: the login layer's JSON reading, the same as the data layer's.
package kd.bos.login.actions;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
