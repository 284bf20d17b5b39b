package ai.flux.up.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server and for the user's OpenAI-compatible AI provider: one HTTPS
 * server on localhost, its certificate the key store that the build makes with keytool (the run's
 * javax.net.ssl.trustStore). It serves every /api/ route the app calls for a single account held
 * in memory, and POST /v1/chat/completions for the key it was started with. Answers are computed
 * from the requests; billing stays unpaid.
 */
public final class FluxServerStandIn {
    private static final int DAY_LIMIT = 30;
    private static final String BOT = "https://t.me/sample_helper";
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    private static final Map<String, int[]> ASPECTS = new LinkedHashMap<>();
    /** A fenced code block; an unclosed fence runs to the end. */
    private static final Pattern CODE = Pattern.compile("(?s)```.*?(```|$)");
    static {
        SECTIONS.put("/characters", "Персонажи"); SECTIONS.put("/mode", "Режимы"); SECTIONS.put("/studio", "Моя AI-студия");
        SECTIONS.put("/automation", "Автоматизация"); SECTIONS.put("/community", "Каталог"); SECTIONS.put("/referral", "Рефералы");
        SECTIONS.put("/download", "Версии");
        ASPECTS.put("1:1", new int[]{256, 256}); ASPECTS.put("16:9", new int[]{320, 180}); ASPECTS.put("9:16", new int[]{180, 320});
    }

    public final HttpsServer http;
    /** Every response waits this long first, so a test can stop a request in flight. */
    public volatile long delayMillis;
    private final String providerKey;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>(), sessions = new HashSet<>();
    private final JSONArray chats = new JSONArray(), apps = new JSONArray(), files = new JSONArray(), reminders = new JSONArray(), digests = new JSONArray();
    private String activeChat, model = "flux-fast", section, lastImage;
    private int serial, messages, images, usedDay;

    private FluxServerStandIn(String providerKey) throws Exception {
        this.providerKey = providerKey;
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(context));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::api);
        http.createContext("/v1/chat/completions", this::provider);
        chats.put(chat("FluxAI · первый диалог")); activeChat = chats.getJSONObject(0).getString("id");
    }

    public static FluxServerStandIn start(String providerKey) throws Exception {
        FluxServerStandIn server = new FluxServerStandIn(providerKey); server.http.start(); return server;
    }

    public String origin() { return "https://localhost:" + http.getAddress().getPort(); }
    public String providerBase() { return origin() + "/v1"; }
    public void stop() { http.stop(0); }

    /** A fresh one-time code, as the bot's /web command gives. */
    public synchronized String code() {
        String code = token(); codes.add(code); return code;
    }

    private String token() { return Long.toString(Math.abs(random.nextLong()), 36); }

    private void api(HttpExchange exchange) {
        try {
            if (delayMillis > 0) Thread.sleep(delayMillis);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) { route(exchange, exchange.getRequestURI().getPath(), body); }
        } catch (Exception error) {
            try { send(exchange, 500, fail(String.valueOf(error))); } catch (Exception ignored) {}
        }
    }

    private void route(HttpExchange exchange, String path, JSONObject body) throws Exception {
        if (path.equals("/api/web/sync")) {
            if (!codes.remove(body.optString("code"))) { send(exchange, 403, fail("Код недействителен или уже использован")); return; }
            String session = token(); sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/; Max-Age=2592000; Secure; HttpOnly");
            send(exchange, 200, ok().put("state", state())); return;
        }
        String session = session(exchange.getRequestHeaders().get("Cookie"));
        if (session == null || !sessions.contains(session)) { send(exchange, 401, fail("Войдите через Telegram")); return; }
        boolean post = exchange.getRequestMethod().equals("POST");
        JSONObject reply = ok();
        switch (path) {
            case "/api/state": reply.put("state", state()); break;
            case "/api/logout": sessions.remove(session); break;
            case "/api/chats":
                if (post) { JSONObject chat = chat(body.optString("title", "Новый диалог")); chats.put(chat); activeChat = chat.getString("id"); }
                reply.put("chats", chats).put("active_chat_id", activeChat); break;
            case "/api/chats/select":
                if (find(body.optString("chat_id")) == null) { send(exchange, 404, fail("Диалог не найден")); return; }
                activeChat = body.getString("chat_id"); reply.put("chats", chats).put("active_chat_id", activeChat); break;
            case "/api/chat": {
                JSONObject chat = find(body.optString("conversation_id", activeChat));
                if (chat == null) { send(exchange, 404, fail("Диалог не найден")); return; }
                if (!available(body.optString("model"))) { send(exchange, 403, fail("Модель недоступна на вашем тарифе")); return; }
                if (usedDay >= DAY_LIMIT) { send(exchange, 429, fail("Дневной лимит исчерпан")); return; }
                String answer = answer(body);
                model = body.getString("model"); messages++; usedDay++;
                chat.getJSONArray("messages").put(message("user", body.optString("message"))).put(message("assistant", answer));
                reply.put("answer", answer).put("state", state()); break;
            }
            case "/api/image/generate": {
                int[] size = ASPECTS.get(body.optString("aspect_ratio"));
                if (size == null || !imageModels().has(body.optString("model")) || body.optString("prompt").trim().isEmpty()) { send(exchange, 400, fail("Проверьте описание, модель и формат")); return; }
                lastImage = png(body.getString("prompt"), size[0], size[1]);
                images++; reply.put("image_url", lastImage).put("state", state()); break;
            }
            case "/api/image/latest": reply.put("image_url", lastImage == null ? JSONObject.NULL : lastImage); break;
            case "/api/bot": reply.put("events", bot(body)); break;
            case "/api/workspace": reply.put("apps", apps).put("files", files).put("reminders", reminders).put("digests", digests); break;
            case "/api/plans": reply.put("plans", plans()).put("limit_packs", packs()); break;
            case "/api/pay/stars": {
                if (price(body.optString("target"), body.has("months") ? body.optInt("months") : body.optInt("count")) == null) { send(exchange, 400, fail("Неизвестная цель оплаты")); return; }
                reply.put("invoice_link", "https://t.me/$" + token()); break;
            }
            default: send(exchange, 404, fail("Не найдено: " + path)); return;
        }
        send(exchange, 200, reply);
    }

    /** Reads the sid from both forms Java sends: sid=v and $Version="1"; sid="v"; $Path="/". */
    private static String session(List<String> headers) {
        if (headers == null) return null;
        for (String header : headers) for (String pair : header.split("[;,]")) {
            String[] item = pair.trim().split("=", 2);
            if (item.length == 2 && item[0].equals("sid")) return item[1].replace("\"", "");
        }
        return null;
    }

    private JSONObject state() throws Exception {
        JSONArray models = new JSONArray();
        for (String[] item : new String[][]{{"flux-fast", "Flux Fast"}, {"flux-smart", "Flux Smart"}, {"flux-pro", "Flux Pro"}}) {
            models.put(new JSONObject().put("id", item[0]).put("title", item[1]).put("is_available", available(item[0])));
        }
        return new JSONObject().put("user", new JSONObject().put("first_name", "Алиса"))
            .put("plan", new JSONObject().put("id", "free").put("title", "Free").put("expires_label", "бессрочно"))
            .put("stats", new JSONObject().put("messages", messages).put("images", images).put("referrals", 0))
            .put("limits", new JSONObject().put("used_day", usedDay).put("day", DAY_LIMIT))
            .put("model", model).put("models", models).put("image_models", imageModels()).put("image_model", "flux-image")
            .put("referral", new JSONObject().put("link", BOT + "?start=ref-alisa"));
    }

    /** The free plan has every model but the pro one. */
    private static boolean available(String id) { return id.equals("flux-fast") || id.equals("flux-smart"); }

    private static JSONObject imageModels() throws Exception {
        return new JSONObject().put("flux-image", new JSONObject().put("title", "Flux Image")).put("flux-sketch", new JSONObject().put("title", "Flux Sketch"));
    }

    private JSONObject chat(String title) throws Exception {
        return new JSONObject().put("id", "c" + (++serial)).put("title", title).put("messages", new JSONArray());
    }

    private JSONObject find(String id) {
        for (int i = 0; i < chats.length(); i++) if (chats.optJSONObject(i).optString("id").equals(id)) return chats.optJSONObject(i);
        return null;
    }

    private static JSONObject message(String role, String text) throws Exception { return new JSONObject().put("role", role).put("text", text); }

    /** The stand-in AI: describes the message and its attachment and gives back its fenced code. */
    private static String answer(JSONObject body) throws Exception {
        String text = body.optString("message").trim();
        StringBuilder answer = new StringBuilder(body.optString("model") + ": получено «" + CODE.matcher(text).replaceAll("[код]").trim() + "», слов: "
            + (text.isEmpty() ? 0 : text.split("\\s+").length) + ".");
        if (body.has("image_data_url")) answer.append("\nИзображение: ").append(describe(body.getString("image_data_url")));
        if (body.has("file_data")) answer.append("\nФайл «").append(body.getJSONObject("file_data").optString("name")).append("»: ")
            .append(describe(body.getJSONObject("file_data").getString("data_url")));
        Matcher code = CODE.matcher(text);
        while (code.find()) answer.append("\n").append(code.group().endsWith("```") ? code.group() : code.group() + "\n```");
        return answer.toString();
    }

    private static String describe(String dataUrl) {
        return dataUrl.substring(5, dataUrl.indexOf(';')) + ", " + Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)).length + " байт";
    }

    /**
     * A plain picture of the given size whose colour follows the text, as a data URL: a renderer
     * is not rebuilt.
     */
    private static String png(String text, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB((text.hashCode() & 0xffff) / 65535f, 0.6f, 0.9f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream output = new ByteArrayOutputStream(); ImageIO.write(image, "png", output);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(output.toByteArray());
    }

    private JSONArray bot(JSONObject body) throws Exception {
        if (body.has("file")) {
            JSONObject file = body.getJSONObject("file");
            files.put(new JSONObject().put("id", ++serial).put("name", file.optString("name")));
            return event("Файл «" + file.optString("name") + "» (" + describe(file.getString("data")) + ") сохранён в «Мои файлы».", menu());
        }
        if (body.has("callback")) {
            String callback = body.getString("callback");
            return callback.startsWith("open:") ? command(callback.substring(5)) : event("Кнопка «" + callback + "» обработана.", menu());
        }
        String text = body.optString("text").trim();
        if (text.startsWith("/")) return command(text);
        if (section == null) return event("Выберите раздел в главном меню.", menu());
        JSONObject item = new JSONObject().put("id", ++serial);
        if (section.equals("/automation")) reminders.put(item.put("text", text));
        else if (section.equals("/studio")) apps.put(item.put("name", text));
        else if (section.equals("/community")) digests.put(item.put("topic", text));
        return event("Раздел «" + SECTIONS.get(section) + "» получил: " + escape(text), menu());
    }

    private JSONArray command(String text) throws Exception {
        String[] words = text.split("\\s+");
        if (words[0].equals("/start")) {
            section = null; JSONArray rows = new JSONArray();
            for (Map.Entry<String, String> item : SECTIONS.entrySet()) rows.put(new JSONArray().put(new JSONObject().put("text", item.getValue()).put("callback", "open:" + item.getKey())));
            rows.put(new JSONArray().put(new JSONObject().put("text", "Канал Flux").put("url", BOT)));
            return event("<b>Главное меню</b><br>Выберите раздел. Бот: <a href=\"" + BOT + "\">@sample_helper</a>", rows);
        }
        if (words[0].equals("/cancel")) { section = null; return event("Ввод отменён.", menu()); }
        if (words[0].equals("/buy") && words.length == 4 && words[3].matches("\\d{1,4}")) {
            Integer rub = price(words[2], Integer.parseInt(words[3]));
            if (rub == null) return event("Тариф или пакет не найден.", menu());
            JSONArray rows = new JSONArray();
            for (String method : new String[]{"ЮKassa", "СБП", "Карты"}) rows.put(new JSONArray().put(new JSONObject().put("text", method + " · " + rub + " ₽")
                .put("url", "https://pay.example/checkout?target=" + words[2] + "&" + (words[1].equals("plan") ? "months=" : "count=") + words[3])));
            return event("<b>Оплата " + escape(words[2]) + " · " + words[3] + "</b><br>Выберите способ оплаты.", rows);
        }
        if (!SECTIONS.containsKey(words[0])) return event("Неизвестная команда: " + escape(words[0]), menu());
        section = words[0];
        JSONArray events = event("<b>" + SECTIONS.get(section) + "</b><br>Отправьте текст или файл для раздела.", menu());
        if (section.equals("/studio")) {
            events.getJSONObject(0).put("media", lastImage != null ? lastImage : png(section, 256, 256))
                .put("filename", "FluxAI.png");
        }
        return events;
    }

    private static JSONArray menu() throws Exception {
        return new JSONArray().put(new JSONArray().put(new JSONObject().put("text", "Главное меню").put("command", "/start")));
    }

    private static JSONArray event(String html, JSONArray buttons) throws Exception {
        return new JSONArray().put(new JSONObject().put("text", html).put("buttons", buttons));
    }

    private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static JSONArray plans() throws Exception {
        return new JSONArray()
            .put(new JSONObject().put("id", "free").put("title", "Free").put("features", new JSONArray().put(DAY_LIMIT + " сообщений в день").put("Базовые модели"))
                .put("terms", new JSONObject()))
            .put(new JSONObject().put("id", "pro").put("title", "Pro").put("features", new JSONArray().put("Все модели").put("Больше изображений"))
                .put("terms", new JSONObject().put("12", term(2990, 1490)).put("1", term(349, 175)).put("3", term(899, 449))));
    }

    private static JSONObject packs() throws Exception {
        return new JSONObject()
            .put("messages", new JSONObject().put("title", "Сообщения").put("is_available", true)
                .put("packs", new JSONArray().put(term(99, 50).put("count", 100)).put(term(399, 199).put("count", 500))))
            .put("video", new JSONObject().put("title", "Видео").put("is_available", false).put("packs", new JSONArray().put(term(299, 149).put("count", 10))));
    }

    private static JSONObject term(int rub, int stars) throws Exception { return new JSONObject().put("rub", rub).put("stars", stars); }

    /** The ruble price of a plan term or an available limit pack, or null when there is none. */
    private static Integer price(String target, int amount) throws Exception {
        JSONArray plans = plans();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i), term = plan.getJSONObject("terms").optJSONObject(String.valueOf(amount));
            if (plan.getString("id").equals(target) && term != null) return term.getInt("rub");
        }
        JSONObject pack = packs().optJSONObject(target);
        if (pack == null || !pack.getBoolean("is_available")) return null;
        JSONArray items = pack.getJSONArray("packs");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("count") == amount) return item.getInt("rub");
        }
        return null;
    }

    /** The provider stand-in: checks the key and answers from the messages it got. */
    private void provider(HttpExchange exchange) {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!("Bearer " + providerKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new JSONObject().put("error", new JSONObject().put("message", "Неверный ключ API"))); return;
            }
            JSONArray messages = body.getJSONArray("messages");
            String last = messages.getJSONObject(messages.length() - 1).getString("content");
            String answer = "[" + body.getString("model") + " · " + body.optString("reasoning_effort") + " · сообщений: " + messages.length() + "] Ответ на: " + last;
            if (answer.length() > body.getInt("max_tokens")) answer = answer.substring(0, body.getInt("max_tokens"));
            send(exchange, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                .put("message", new JSONObject().put("role", "assistant").put("content", answer)))));
        } catch (Exception error) {
            try { send(exchange, 400, new JSONObject().put("error", new JSONObject().put("message", String.valueOf(error)))); } catch (Exception ignored) {}
        }
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }
    private static JSONObject fail(String error) throws Exception { return new JSONObject().put("ok", false).put("error", error); }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }
}
