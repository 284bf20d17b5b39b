/*
 * Keeps unsent text drafts per origin in memory, trimmed to 8000 characters and 30 entries.
 */
package ai.flux.up;

import java.util.LinkedHashMap;

final class ChatDrafts {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    void put(String origin, String value) {
        if (origin == null) return;
        if (value == null || value.isEmpty()) { values.remove(origin); return; }
        // The oldest-inserted origins are evicted first. Updating an existing origin keeps its
        // original position.
        values.put(origin, value.length() > 8000 ? value.substring(0, 8000) : value);
        while (values.size() > 30) values.remove(values.keySet().iterator().next());
    }

    String get(String origin) { String result = values.get(origin); return result == null ? "" : result; }
    void clearSent(String origin, String sent) { if (get(origin).trim().equals(sent.trim())) values.remove(origin); }
    void clear() { values.clear(); }
}
