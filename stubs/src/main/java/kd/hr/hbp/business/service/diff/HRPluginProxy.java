// Stand-in for the host's HR base layer: the proxy of an extension point. Extensions are
// registered with the host per extension point; none is registered in this stand-in, so
// callReplace calls nothing and callAfter calls only the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final List<T> extensions;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        this.defaultImpl = defaultImpl;
        this.extensions = Collections.emptyList();
    }

    /** The results of the registered extensions, which replace the default implementation. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }

    /** The result of the default implementation, then those of the registered extensions. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        results.addAll(callReplace(call));
        return results;
    }
}
