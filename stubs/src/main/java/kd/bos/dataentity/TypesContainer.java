// Stand-in for the host platform: classes by name.
package kd.bos.dataentity;

public class TypesContainer {

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }
}
