package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApiTest extends Driver {
    final Context context = RuntimeEnvironment.getApplication();

    Api signedIn() throws Exception {
        Api api = new Api(context, server.origin());
        api.request("/api/web/sync", new JSONObject().put("code", server.code()));
        return api;
    }

    String refusal(Api api, String route) {
        return assertThrows(IOException.class, () -> api.request(route, null)).getMessage();
    }

    void serve(String route, int status, String body) {
        server.http.createContext(route, exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
        });
    }

    @Test public void routesOutsideApiOrWithDotsAreRefused() {
        Api api = new Api(context, server.origin());
        assertEquals("Некорректный маршрут", refusal(api, "/downloads.html"));
        assertEquals("Некорректный маршрут", refusal(api, "/api/../admin"));
    }

    @Test public void nonJsonOkFalseAndErrorStatusesRaiseTheServersError() {
        serve("/api/page", 200, "<html>Flux</html>");
        serve("/api/refused", 200, "{\"ok\":false,\"error\":\"Отказано\"}");
        serve("/api/busy", 503, "{\"error\":\"Перегрузка\"}");
        Api api = new Api(context, server.origin());
        assertEquals("Сервер вернул не JSON. Проверьте адрес и доступность Flux.", refusal(api, "/api/page"));
        assertEquals("Отказано", refusal(api, "/api/refused"));
        assertEquals("Перегрузка", refusal(api, "/api/busy"));
    }

    @Test public void aJson401ClearsTheCookiesAndTheVault() throws Exception {
        Api api = signedIn();
        new Api(context, server.origin()).request("/api/logout", new JSONObject());
        assertEquals("Сессия истекла. Войдите через Telegram заново.", refusal(api, "/api/state"));
        assertThrows(Exception.class, () -> new Vault(context).read());
        api.request("/api/web/sync", new JSONObject().put("code", server.code()));
        assertEquals(1, new JSONObject(new Vault(context).read()).getJSONArray("cookies").length());
    }

    @Test public void savedCookiesComeBackForTheSameOriginOnlyAndNotOnceExpired() throws Exception {
        signedIn();
        new Api(context, server.origin()).request("/api/state", null);
        refusal(new Api(context, "https://127.0.0.1:" + server.http.getAddress().getPort()), "/api/state");
        signedIn();
        Vault vault = new Vault(context);
        JSONObject stored = new JSONObject(vault.read());
        stored.getJSONArray("cookies").getJSONObject(0).put("until", System.currentTimeMillis() - 1);
        vault.save(stored.toString());
        refusal(new Api(context, server.origin()), "/api/state");
    }

    @Test public void readCapsAtItsLimit() throws Exception {
        assertEquals(10, Api.read(new ByteArrayInputStream(new byte[10]), 10).length);
        assertEquals(0, Api.read(new ByteArrayInputStream(new byte[0]), 10).length);
        assertThrows(IOException.class, () -> Api.read(new ByteArrayInputStream(new byte[11]), 10));
    }
}
