package ai.flux.up;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own OpenAI-compatible provider, called straight from the device.
 */
final class CoreApi {
    private CoreApi() {}

    /** The trimmed HTTPS base without a trailing slash; its path must end in /v1. */
    static String base(String value) throws IOException {
        String text = value.trim();
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        URI uri;
        try { uri = new URI(text); } catch (Exception error) { throw new IOException("Некорректный адрес API"); }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
            || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawPath() == null || !uri.getRawPath().endsWith("/v1")) {
            throw new IOException("Нужен HTTPS-адрес API, оканчивающийся на /v1");
        }
        return text;
    }

    static JSONObject config(String base, String model, String key, int tokens) throws Exception {
        if (model.isEmpty() || key.isEmpty()) throw new IOException("Укажите модель и ключ");
        if (tokens < 256 || tokens > 32768) throw new IOException("Токены ответа: 256–32768");
        return new JSONObject().put("base", base).put("model", model).put("key", key).put("tokens", tokens);
    }

    /**
     * POST {base}/chat/completions; returns choices[0].message.content. Redirects are not
     * followed, and a time-out reaches the caller as it is.
     */
    static String chat(JSONObject config, JSONArray messages) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(config.getString("base") + "/chat/completions").toURL().openConnection();
        try {
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000); connection.setReadTimeout(120000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + config.getString("key"));
            byte[] data = new JSONObject().put("model", config.getString("model")).put("messages", messages)
                .put("max_tokens", config.getInt("tokens")).put("reasoning_effort", "low").toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Провайдер не ответил: " + status);
            String text;
            try (InputStream input = stream) { text = new String(Api.read(input, 8 * 1024 * 1024), StandardCharsets.UTF_8); }
            if (status < 200 || status >= 300) {
                String message = "Ошибка провайдера: " + status;
                try { message = new JSONObject(text).getJSONObject("error").getString("message"); } catch (JSONException ignored) {}
                throw new IOException(message);
            }
            JSONObject message = new JSONObject(text).getJSONArray("choices").getJSONObject(0).getJSONObject("message");
            if (message.isNull("content") || message.getString("content").isEmpty()) throw new IOException("Провайдер не вернул ответ");
            return message.getString("content");
        } finally {
            connection.disconnect();
        }
    }
}
