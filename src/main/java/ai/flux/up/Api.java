/*
 * Sends JSON requests to one HTTPS origin and keeps its cookie session across restarts. The
 * constructor reloads unexpired cookies from the Vault. Each request attaches them, stores any
 * cookies the reply sets, and writes the whole store back through persist. A 401 reply wipes both
 * the store and the vault. The volatile active field lets another thread cancel the request in
 * flight.
 */
package ai.flux.up;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    final String origin;
    private final Vault vault;
    /**
     * A null store argument gives the default in-memory store, so persistence happens only through
     * the vault. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the sending host.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private volatile HttpsURLConnection active;

    /**
     * Captures the connection active at call time, so the Runnable disconnects only that request;
     * captured while idle, it does nothing.
     */
    Runnable cancellation() {
        HttpsURLConnection current = active;
        return () -> { if (current != null) current.disconnect(); };
    }

    /**
     * Cookies saved for another origin are ignored, and expired ones are skipped. Max-age is
     * rebuilt from the deadline by integer division, so 90 500 ms left gives 90 s. Any failure
     * stops the restore silently.
     */
    Api(Context context, String server) {
        origin = Policy.origin(server); vault = new Vault(context);
        try {
            JSONObject stored = new JSONObject(vault.read());
            if (origin.equals(stored.optString("origin"))) {
                JSONArray values = stored.getJSONArray("cookies");
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.getJSONObject(i);
                    if (item.optLong("until") < System.currentTimeMillis()) continue;
                    HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                    cookie.setPath("/"); cookie.setSecure(true);
                    cookie.setMaxAge((item.getLong("until") - System.currentTimeMillis()) / 1000);
                    cookies.getCookieStore().add(URI.create(origin), cookie);
                }
            }
        } catch (Exception ignored) {}
    }

    void clear() { cookies.getCookieStore().removeAll(); vault.clear(); }

    /**
     * Uses GET when body is null and a JSON POST otherwise. The route check keeps every call under
     * /api/ on this origin.
     */
    JSONObject request(String route, JSONObject body) throws Exception {
        if (!route.startsWith("/api/") || route.contains("..")) throw new IOException("Некорректный маршрут");
        URI uri = URI.create(origin + route);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        // Without redirects, a 3xx reply stays on this host and ends in one of the errors below.
        connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
        // A POST gets 120 s to answer instead of 30 s.
        connection.setConnectTimeout(15000); connection.setReadTimeout(body == null ? 30000 : 120000);
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Origin", origin);
        for (Map.Entry<String, List<String>> item : cookies.get(uri, Collections.emptyMap()).entrySet()) {
            connection.setRequestProperty(item.getKey(), TextUtils.join("; ", item.getValue()));
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // Cookies from every reply, error replies included, are saved before the body is
            // checked.
            cookies.put(uri, connection.getHeaderFields()); persist();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Сервер не ответил: " + status);
            String text;
            try (InputStream input = stream) { text = new String(read(input, 32 * 1024 * 1024), StandardCharsets.UTF_8); }
            JSONObject result;
            try { result = new JSONObject(text); } catch (JSONException exception) {
                throw new IOException("Сервер вернул не JSON. Проверьте адрес и доступность Flux.");
            }
            // A 401 is reached only if the body parsed as JSON, and it drops the session before
            // reporting.
            if (status == 401) { clear(); throw new IOException("Сессия истекла. Войдите через Telegram заново."); }
            // A 2xx reply still fails if its JSON has ok:false, and the server's error text takes
            // priority.
            if (status < 200 || status >= 300 || !result.optBoolean("ok", true)) throw new IOException(result.optString("error", "Ошибка сервера: " + status));
            return result;
        } finally {
            connection.disconnect();
            // Clears active only if no newer request has replaced it meanwhile.
            if (active == connection) active = null;
        }
    }

    private void persist() throws Exception {
        JSONArray values = new JSONArray();
        // Session cookies are kept for a day, all others for at most 31 days.
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            // The deadline is absolute. For example, max-age 3600 gives until = now + 3 600 000
            // ms.
            if (!cookie.hasExpired()) values.put(new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                .put("until", System.currentTimeMillis() + Math.min(cookie.getMaxAge() < 0 ? 86400 : cookie.getMaxAge(), 2678400) * 1000));
        }
        vault.save(new JSONObject().put("origin", origin).put("cookies", values).toString());
    }

    /**
     * Throws as soon as the total would pass max. With max 10 and reads of 8 then 4 bytes, the
     * second read fails at 12.
     */
    static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int size;
        while ((size = input.read(buffer)) != -1) {
            if (output.size() + size > max) throw new IOException("Файл или ответ слишком большой");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }
}
