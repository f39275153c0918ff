// Stand-in for the host platform: a developer (ISV) of metadata.
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
