package ai.flux.up;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainJobsTest extends Driver {
    static final String MESSAGE = "Сообщение FluxAI…", REPLY = "Ответ для выбранного раздела…";

    void send(String text) throws Exception { type(MESSAGE, text); click("Отправить ↑"); }

    @Test public void startAsksStateGoesToChatWithSavedSessionAndA401ClearsIt() throws Exception {
        launch(MainActivity.class);
        has("Войти и синхронизировать", "Сервер: " + server.origin());
        signIn();
        launch(MainActivity.class);
        has("С чего начнём?", "Отправить ↑");
        new Api(activity, server.origin()).request("/api/logout", new JSONObject());
        launch(MainActivity.class);
        has("Сессия истекла. Войдите через Telegram заново.", "Войти и синхронизировать");
        assertThrows(Exception.class, () -> new Vault(activity).read());
    }

    @Test public void serverSettingSavesAnHttpsOriginResetsTheAccountAndRefusesBadOnes() throws Exception {
        launch(MainActivity.class);
        new Api(activity, server.origin()).request("/api/web/sync", new JSONObject().put("code", server.code()));
        String other = "https://127.0.0.1:" + server.http.getAddress().getPort();
        click("Настроить сервер"); type("https://…", " HTTPS://127.0.0.1:" + server.http.getAddress().getPort() + "/ "); answer(BUTTON_POSITIVE);
        has("Сервер: " + other);
        assertEquals(other, activity.getSharedPreferences("config", 0).getString("server", null));
        assertThrows(Exception.class, () -> new Vault(activity).read());
        click("Настроить сервер"); type("https://…", "http://localhost"); answer(BUTTON_POSITIVE);
        has("Адрес сервера должен начинаться с https://", "Сервер: " + other);
    }

    @Test public void signInChecksTheCodeAndOpensTheBotAfterConfirmation() throws Exception {
        launch(MainActivity.class);
        type("Одноразовый код", "abc"); click("Войти и синхронизировать");
        assertEquals("Введите код из /web", ShadowToast.getTextOfLatestToast());
        click("Открыть Telegram ↗"); answer(BUTTON_POSITIVE);
        assertEquals("https://t.me/sample_helper?start=web", shadowOf(activity).getNextStartedActivity().getDataString());
        type("Одноразовый код", server.code()); click("Войти и синхронизировать");
        has("Сегодня 0 / 30 · общие лимиты", "Профиль");
    }

    @Test public void chatSendsWithTheChosenModelSplitsCodeCopiesSharesAndKeepsDrafts() throws Exception {
        signIn();
        views(Spinner.class).get(0).setSelection(1); settle();
        send("Проверь\n```python\nprint(1)\n```");
        has("flux-smart: получено «Проверь", "python\nprint(1)\nКопировать код", "Сегодня 1 / 30 · общие лимиты");
        click("Копировать код");
        assertEquals("print(1)", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        click("Поделиться");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        type(MESSAGE, "черновик"); click("Студия"); click("Чат");
        has("черновик");
    }

    @Test public void dialogsCreateRefreshSearchSelectAndShowEarlierMessages() throws Exception {
        signIn();
        click("＋ Новый");
        Api api = new Api(activity, server.origin());
        for (int i = 0; i < 21; i++) api.request("/api/chat", new JSONObject().put("message", "m" + i).put("model", "flux-fast").put("conversation_id", "c1"));
        click("Диалоги ⌕"); answer(BUTTON_NEUTRAL);
        click("Диалоги ⌕"); type("Поиск по названию…", "первый");
        ListView list = views(ListView.class).get(0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0); settle();
        assertFalse(screen().contains("получено «m0»"));
        click("Показать предыдущие сообщения");
        has("получено «m0»", "получено «m20»");
    }

    @Test public void attachmentIsConfirmedAndSentAsAnImageDataUrl() throws Exception {
        signIn();
        click("＋ Файл"); result(content("photo.png", new byte[]{1, 2, 3, 4}));
        has("📎 photo.png");
        send("Что на фото?");
        has("Отправить файл?"); answer(BUTTON_POSITIVE);
        has("📎 photo.png\nЧто на фото?", "Изображение: image/png, 4 байт", "＋ Файл");
    }

    @Test public void attachmentChecksRefuseOrSendAsFileData() throws Exception {
        signIn();
        click("＋ Файл"); result(content("empty.txt", new byte[0]));
        has("Файл пустой");
        click("＋ Файл"); result(content(".env", "KEY=1".getBytes()));
        has("Секретные конфигурации не загружайте");
        click("＋ Файл"); result(content("big.pdf", new byte[8 * 1024 * 1024 + 1]));
        has("Максимум 8 МБ");
        click("＋ Файл"); result(android.net.Uri.fromFile(file("notes.txt")));
        assertEquals("Выберите файл через системный проводник", ShadowToast.getTextOfLatestToast());
        click("＋ Файл"); result(content("notes.txt", "hello".getBytes()));
        send("Прочитай"); answer(BUTTON_POSITIVE);
        has("Файл «notes.txt»: text/plain, 5 байт");
    }

    @Test public void studioGeneratesShowsSavesAndReopensTheImage() throws Exception {
        signIn(); click("Студия");
        views(Spinner.class).get(1).setSelection(1); settle();
        type("Опишите сюжет, свет и настроение…", "закат над морем"); click("Создать изображение");
        Bitmap bitmap = ((BitmapDrawable) views(ImageView.class).get(0).getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth()); assertEquals(180, bitmap.getHeight());
        click("Сохранить FluxAI.png");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        result(content("saved.png", null));
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(file("saved.png").toPath()), 4));
        click("Последнее изображение");
        assertEquals(2, views(ImageView.class).size());
    }

    @Test public void botSectionsFilterOpenFollowButtonsReplyAndTakeAFile() throws Exception {
        signIn(); click("Разделы");
        type("Найти инструмент…", "студ");
        assertFalse(screen().contains("🤖 AI · Персонажи"));
        click("🛠 Создание · Моя AI-студия");
        has("Моя AI-студия\nОтправьте текст или файл для раздела.", "Сохранить FluxAI.png");
        assertEquals(1, views(ImageView.class).size());
        click("Главное меню");
        for (TextView view : views(TextView.class)) if (view.getText().toString().startsWith("Главное меню\n")) {
            assertEquals(0, ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class).length);
        }
        click("Канал Flux"); answer(BUTTON_POSITIVE);
        assertEquals("https://t.me/sample_helper", shadowOf(activity).getNextStartedActivity().getDataString());
        click("Автоматизация");
        type(REPLY, "Позвонить маме"); click("Отправить в раздел");
        has("Раздел «Автоматизация» получил: Позвонить маме");
        click("Прикрепить файл для раздела"); result(content("notes.txt", "hello".getBytes())); answer(BUTTON_POSITIVE);
        has("Файл «notes.txt» (text/plain, 5 байт) сохранён в «Мои файлы».");
        click("Отменить ввод");
        has("Ввод отменён.");
        click("Разделы"); click("Продолжить последнее меню");
        has("Ввод отменён.");
    }

    @Test public void workspaceShowsTheFourGroups() throws Exception {
        signIn(); click("Разделы"); click("⚡ Работа · Автоматизация");
        type(REPLY, "Полить цветы"); click("Отправить в раздел");
        click("Разделы"); click("Мои файлы и приложения");
        has("Моё пространство\nПриложения\nПока пусто\nФайлы\nПока пусто\nНапоминания\nПолить цветы\nДайджесты\nПока пусто");
    }

    @Test public void profileShowsPlanAndStatsSharesRefreshesAndLogsOutWhenTheServerFails() throws Exception {
        signIn(); send("привет"); click("Профиль");
        has("Алиса", "Free", "До: бессрочно", "Сообщений: 1\nИзображений: 0\nПриглашено: 0");
        click("Поделиться реферальной ссылкой");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://t.me/sample_helper?start=ref-alisa", share.getStringExtra(Intent.EXTRA_TEXT));
        new Api(activity, server.origin()).request("/api/chat", new JSONObject().put("message", "ещё").put("model", "flux-fast"));
        click("Обновить данные");
        has("Сообщений: 2");
        server.http.removeContext("/api/");
        click("Выйти из аккаунта"); answer(BUTTON_POSITIVE);
        has("Войти и синхронизировать");
        assertThrows(Exception.class, () -> new Vault(activity).read());
    }

    @Test public void plansSortTermsHideWhatCannotBeBoughtAndPayInRublesOrStars() throws Exception {
        signIn(); click("Профиль"); click("Подписки и пакеты лимитов");
        String screen = screen();
        assertTrue(screen.indexOf("\n1 мес.") < screen.indexOf("\n3 мес.") && screen.indexOf("\n3 мес.") < screen.indexOf("\n12 мес."));
        assertFalse(screen.substring(screen.indexOf("\nFree\n"), screen.indexOf("\nPro\n")).contains("Карта / СБП"));
        assertFalse(screen.contains("Видео"));
        click("Карта / СБП · 899 ₽"); answer(BUTTON_POSITIVE);
        has("ЮKassa · 899 ₽");
        click("Профиль"); click("Подписки и пакеты лимитов");
        click("Telegram · 449 ⭐"); answer(BUTTON_POSITIVE);
        answer(BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://t.me/$"));
        controller.pause().resume(); settle();
        assertEquals("Тариф и лимиты обновлены с сервера", ShadowToast.getTextOfLatestToast());
    }

    @Test public void waitingRefusesClicksStopsTheConnectionAndBackReturnsOrAsks() throws Exception {
        signIn();
        server.delayMillis = 10000;
        type(MESSAGE, "долгий вопрос"); button("Отправить ↑").performClick(); idle();
        assertEquals(1, views(ProgressBar.class).size());
        button("Студия").performClick();
        assertEquals("Дождитесь текущего действия", ShadowToast.getTextOfLatestToast());
        button("Остановить ожидание").performClick(); idle(); answer(BUTTON_POSITIVE);
        for (long end = System.currentTimeMillis() + 5000; !screen().contains("Ожидание остановлено") && System.currentTimeMillis() < end; idle()) Thread.sleep(10);
        has("Ожидание остановлено. Сервер мог выполнить запрос.", "Отправить ↑");
        click("Профиль"); activity.onBackPressed(); settle();
        has("Отправить ↑");
        activity.onBackPressed(); idle(); answer(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
