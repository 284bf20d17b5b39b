package ai.flux.up;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreJobsTest extends Driver {
    static final String BASE = "HTTPS API URL с /v1", KEY_FIELD = "Ключ — пусто: оставить сохранённый", TOKENS = "Токены ответа: 256–32768";

    void save(String base, String key, String tokens) throws Exception {
        type(BASE, base); type("Идентификатор модели", "local-model"); type(KEY_FIELD, key); type(TOKENS, tokens);
        click("Сохранить API");
    }

    JSONObject saved() throws Exception { return new JSONObject(new Vault(activity, "core-provider").read()); }

    void ask(String text) throws Exception { type("Ваш запрос…", text); click("Отправить через свой API"); }

    List<String> log() {
        List<String> entries = new java.util.ArrayList<>();
        for (TextView view : views(TextView.class)) if (view.getText().toString().startsWith("ВЫ\n")) entries.add(view.getText().toString());
        return entries;
    }

    @Test public void providerIsCheckedTrustedSavedAndTheKeyReusedOnlyForTheSameBase() throws Exception {
        launch(CoreActivity.class);
        save(server.providerBase() + "/", KEY, "100");
        has("Проверьте адрес, модель, ключ и лимит ответа");
        save(server.providerBase() + "/", KEY, "2048");
        has("Доверяете провайдеру?\n" + server.providerBase() + "\nОн получит ключ и ваши сообщения.");
        answer(BUTTON_POSITIVE);
        has("Провайдер сохранён");
        assertEquals(KEY, saved().getString("key")); assertEquals(server.providerBase(), saved().getString("base"));
        save(server.providerBase(), "", "4096"); answer(BUTTON_POSITIVE);
        assertEquals(KEY, saved().getString("key")); assertEquals(4096, saved().getInt("tokens"));
        save("https://127.0.0.1:9/v1", "", "4096");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        has("Проверьте адрес, модель, ключ и лимит ответа");
        click("Удалить ключ");
        has("Ключ удалён");
        assertThrows(Exception.class, this::saved);
    }

    @Test public void privateChatSendsTheLastEighteenKeepsTenEntriesStartsOverAndShowsErrors() throws Exception {
        launch(CoreActivity.class);
        save(server.providerBase(), KEY, "4096"); answer(BUTTON_POSITIVE);
        for (int i = 1; i <= 11; i++) ask("вопрос " + i);
        assertEquals(10, log().size());
        assertEquals("ВЫ\nвопрос 11\n\nAI\n[local-model · low · сообщений: 19] Ответ на: вопрос 11", log().get(9));
        has("Готово");
        click("Новый приватный диалог");
        assertEquals(0, log().size());
        ask("снова");
        assertTrue(log().get(0).contains("[local-model · low · сообщений: 1]"));
        save(server.providerBase(), "wrong-key", "4096"); answer(BUTTON_POSITIVE);
        ask("с чужим ключом");
        has("Не удалось выполнить запрос. Проверьте ключ, адрес, модель и квоту API.");
    }

    @Test public void themeIsKeptTheUpdatesLinkOpensAndBackReturnsToFlux() throws Exception {
        launch(MainActivity.class);
        click("⚙ FluxCore · свой API и настройки");
        assertEquals(CoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        launch(CoreActivity.class);
        click("Тема: стекло / графит");
        has("Тема сохранена");
        assertTrue(activity.getSharedPreferences("appearance", 0).getBoolean("graphite", false));
        launch(CoreActivity.class);
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff24262a, ((GradientDrawable) scroll.getChildAt(0).getBackground()).getColors()[0]);
        click("Версии и обновления");
        assertEquals("https://updates.example/downloads.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click("Вернуться в Flux");
        assertTrue(activity.isFinishing());
    }
}
