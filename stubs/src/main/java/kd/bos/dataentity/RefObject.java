// Stand-in for the host platform: a value filled in by the method it is passed to.
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
