// Stand-in for the host platform: the developer (ISV) of this environment.
package kd.bos.entity;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
