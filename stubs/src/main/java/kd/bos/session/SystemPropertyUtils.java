// Stand-in for the host platform: system settings per tenant, read from the JVM's system
// properties (the same value for every tenant of this one-tenant host).
package kd.bos.session;

public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
