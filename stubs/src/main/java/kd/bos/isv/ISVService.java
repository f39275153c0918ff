// Stand-in for the host platform: the developer (ISV) this environment works as, the setting
// "hrcs.isv.id" (system property), the host's own one when unset.
package kd.bos.isv;

public class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("hrcs.isv.id", "hostisv"));
    }
}
