// Host stand-in: the host's search storage (a document index server), replaced by named indexes of
// documents kept in memory. A document is a map with an "id"; filters are QFilters on its keys,
// a dotted key ("labels.from") looking into a list of nested documents. Safe for concurrent use.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class SearchIndexes {

    private static final Map<String, Map<String, Map<String, Object>>> INDEXES = new LinkedHashMap<>();

    private SearchIndexes() {
    }

    public static synchronized void reset() {
        INDEXES.clear();
    }

    /** Creates an empty index; one that exists is emptied when asked to. */
    public static synchronized void create(String index, boolean replace) {
        if (replace || !INDEXES.containsKey(index)) {
            INDEXES.put(index, new LinkedHashMap<>());
            Host.show("index " + index + " created");
        }
    }

    public static synchronized boolean exists(String index) {
        return INDEXES.containsKey(index);
    }

    public static synchronized void delete(String index) {
        if (INDEXES.remove(index) != null) {
            Host.show("index " + index + " deleted");
        }
    }

    /** Writes documents by their "id", merging their keys into a stored document with that id. */
    public static synchronized void upsert(String index, Collection<Map<String, Object>> documents) {
        Map<String, Map<String, Object>> docs = INDEXES.computeIfAbsent(index, key -> new LinkedHashMap<>());
        for (Map<String, Object> document : documents) {
            docs.computeIfAbsent(String.valueOf(document.get("id")), key -> new LinkedHashMap<>()).putAll(document);
        }
    }

    public static synchronized void deleteDocuments(String index, Collection<?> ids) {
        Map<String, Map<String, Object>> docs = INDEXES.get(index);
        if (docs != null) {
            ids.forEach(id -> docs.remove(String.valueOf(id)));
        }
    }

    /** Copies of the documents passing all filters, in the order written, from start, at most size. */
    public static synchronized List<Map<String, Object>> search(String index, List<QFilter> filters, int start, int size) {
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Map<String, Object>> docs = INDEXES.get(index);
        if (docs == null) {
            return found;
        }
        int skipped = 0;
        for (Map<String, Object> doc : docs.values()) {
            if (found.size() >= size) {
                break;
            }
            if (filters == null || filters.stream().allMatch(filter -> Filters.matches(path -> value(doc, path), filter))) {
                if (skipped++ >= start) {
                    found.add(new LinkedHashMap<>(doc));
                }
            }
        }
        return found;
    }

    public static synchronized int count(String index, List<QFilter> filters) {
        return search(index, filters, 0, Integer.MAX_VALUE).size();
    }

    private static Object value(Map<String, Object> doc, String path) {
        if (doc.containsKey(path) || !path.contains(".")) {
            return doc.get(path);
        }
        Object nested = doc.get(path.substring(0, path.indexOf('.')));
        if (nested instanceof Collection) {
            // A nested list passes when one of its documents does: the first one that has the key is given.
            String rest = path.substring(path.indexOf('.') + 1);
            for (Object item : (Collection<?>) nested) {
                if (item instanceof Map && ((Map<?, ?>) item).containsKey(rest)) {
                    return ((Map<?, ?>) item).get(rest);
                }
            }
        }
        return null;
    }
}
