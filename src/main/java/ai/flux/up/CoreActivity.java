/*
 * Builds a settings and chat screen in code for a user-chosen API provider. The provider config
 * (base, model, key, tokens) is kept in a Vault named "core-provider". The conversation lives only
 * in the in-memory history. Sending reads that config, trims history, and runs CoreApi.chat on a
 * single background thread, then posts the result back to the UI thread. The busy flag blocks
 * every button while a request runs, and the appearance preference picks the background gradient.
 */
package ai.flux.up;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreActivity extends ComponentActivity {
    private Vault vault;
    private EditText base, model, key, tokens, prompt;
    private LinearLayout log, layout;
    private TextView status;
    /**
     * Alternating user and assistant messages. Only the last 18 are sent, but the array itself is
     * reset only by the clear actions.
     */
    private JSONArray history = new JSONArray();
    /**
     * busy is set and cleared only on the UI thread, in send and its posted callbacks.
     */
    private boolean busy, graphite;
    /**
     * A single thread means at most one chat request runs at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(0xffe3efff);
        view.setTextSize(size); view.setPadding(dp(8), dp(10), dp(8), dp(10)); return view;
    }
    /**
     * Each field is appended to layout at once, so call order fixes screen order. Saving view
     * state and autofill are turned off so typed text, including the key, is not restored or
     * offered elsewhere.
     */
    private EditText field(String hint) {
        EditText view = new EditText(this); view.setHint(hint); view.setTextColor(0xfff1f6ff);
        view.setHintTextColor(0xffa7b6cc); view.setSingleLine(true); view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        layout.addView(view); return view;
    }
    /**
     * Every button, including the exit button, ignores clicks while a request is in progress.
     */
    private void button(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setOnClickListener(view -> { if (!busy) action.run(); }); layout.addView(button);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); vault = new Vault(this, "core-provider");
        ScrollView scroll = new ScrollView(this); layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), dp(18), dp(20), dp(18));
        graphite = getSharedPreferences("appearance", MODE_PRIVATE).getBoolean("graphite", false);
        theme(); scroll.addView(layout); setContentView(scroll);
        // On API 30+ the padding covers the keyboard as well as the system bars. Older versions
        // use the system window insets.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        layout.addView(label("FluxCore · свой AI", 28));
        layout.addView(label("Без Telegram. Запросы идут напрямую вашему провайдеру и оплачиваются у него. Ключ хранится зашифрованным на устройстве. История — только в этой сессии.", 14));
        base = field("HTTPS API URL с /v1");
        model = field("Идентификатор модели");
        key = field("Ключ — пусто: оставить сохранённый"); key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tokens = field("Токены ответа: 256–32768"); tokens.setInputType(InputType.TYPE_CLASS_NUMBER); tokens.setText("4096");
        // The key is never put back into its field. Restoring stops at the first missing entry, so
        // a config without tokens leaves 4096 in place.
        try {
            JSONObject saved = new JSONObject(vault.read());
            base.setText(saved.getString("base")); model.setText(saved.getString("model")); tokens.setText(saved.getString("tokens"));
        } catch (Exception ignored) {}
        status = label("chat/completions · reasoning_effort: low. OAuth Codex и другие протоколы не поддерживаются.", 13);
        layout.addView(status);
        button("Сохранить API", () -> {
            try {
                String secret = key.getText().toString().trim();
                String root = CoreApi.base(base.getText().toString());
                // An empty key field reuses the stored key only when the normalized address is
                // unchanged. Otherwise, as with any failure in CoreApi.base, CoreApi.config or
                // parseInt, the generic error status is shown.
                if (secret.isEmpty()) {
                    JSONObject previous = new JSONObject(vault.read());
                    if (!root.equals(previous.getString("base"))) throw new Exception("Для нового адреса введите ключ заново");
                    secret = previous.getString("key");
                }
                JSONObject config = CoreApi.config(root, model.getText().toString().trim(), secret,
                    Integer.parseInt(tokens.getText().toString()));
                // The field is cleared before the dialog, so the typed key disappears even if the
                // user cancels.
                key.setText("");
                new AlertDialog.Builder(this).setTitle("Доверяете провайдеру?")
                    .setMessage(root + "\nОн получит ключ и ваши сообщения.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Сохранить", (dialog, value) -> {
                        // A new provider starts a fresh conversation.
                        try { vault.save(config.toString()); history = new JSONArray(); log.removeAllViews(); status.setText("Провайдер сохранён"); }
                        catch (Exception error) { status.setText("Не удалось сохранить ключ"); }
                    }).show();
            } catch (Exception error) { status.setText("Проверьте адрес, модель, ключ и лимит ответа"); }
        });
        button("Удалить ключ", () -> { vault.clear(); key.setText(""); history = new JSONArray(); log.removeAllViews(); status.setText("Ключ удалён"); });
        // The log sits after the settings buttons and above the prompt field.
        log = new LinearLayout(this); log.setOrientation(LinearLayout.VERTICAL); layout.addView(log);
        prompt = field("Ваш запрос…"); prompt.setSingleLine(false); prompt.setMaxLines(6);
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
        button("Отправить через свой API", this::send);
        button("Новый приватный диалог", () -> { history = new JSONArray(); log.removeAllViews(); });
        button("Тема: стекло / графит", () -> {
            graphite = !graphite;
            getSharedPreferences("appearance", MODE_PRIVATE).edit().putBoolean("graphite", graphite).apply();
            theme(); status.setText("Тема сохранена");
        });
        button("Версии и обновления", () -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/downloads.html"))); }
            catch (Exception error) { status.setText("Установите браузер для загрузки обновлений"); }
        });
        button("Вернуться в Flux", this::finish);
    }

    /**
     * Graphite uses a two-colour diagonal gradient, and the glass look uses three colours.
     */
    private void theme() {
        layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, graphite
            ? new int[]{0xff24262a,0xff121416} : new int[]{0xff283d59,0xff101827,0xff173836}));
    }

    /**
     * Reading the config happens before busy is set, so a missing or unreadable config is reported
     * by the outer catch and never locks the buttons.
     */
    private void send() {
        String text = prompt.getText().toString().trim();
        if (text.isEmpty()) return;
        try {
            JSONObject config = new JSONObject(vault.read());
            JSONArray request = new JSONArray();
            // Copies at most the last 18 messages. With 25 entries, indices 7 to 24 are sent,
            // followed by the new user message.
            for (int i = Math.max(0, history.length() - 18); i < history.length(); i++) request.put(history.get(i));
            request.put(new JSONObject().put("role", "user").put("content", text));
            // Caps the serialized request at 60 000 characters before anything is sent.
            if (request.toString().length() > 60000) { status.setText("Начните новый диалог: контекст слишком большой"); return; }
            busy = true; status.setText("Ожидание API… Не повторяйте запрос.");
            io.execute(() -> {
                try {
                    String answer = CoreApi.chat(config, request);
                    runOnUiThread(() -> {
                        busy = false; if (isDestroyed()) return;
                        try {
                            // The sent array plus the reply becomes the new history. So the
                            // history holds the trimmed context, not the full conversation.
                            history = request;
                            request.put(new JSONObject().put("role", "assistant").put("content", answer));
                            TextView item = label("ВЫ\n" + text + "\n\nAI\n" + answer, 16);
                            item.setTextIsSelectable(true); log.addView(item);
                            while (log.getChildCount() > 10) log.removeViewAt(0);
                            // Clears the prompt only if the user has not edited it since sending.
                            if (prompt.getText().toString().trim().equals(text)) prompt.setText("");
                            status.setText("Готово");
                        } catch (Exception error) { status.setText("Не удалось отобразить ответ"); }
                    });
                } catch (Exception error) {
                    // busy is reset before the isDestroyed check, so the flag never stays set. A
                    // timeout gets its own message because the provider may still have done the
                    // work.
                    runOnUiThread(() -> { busy = false; if (!isDestroyed()) status.setText(
                        error instanceof SocketTimeoutException ? "Таймаут. Запрос мог выполниться у провайдера."
                            : "Не удалось выполнить запрос. Проверьте ключ, адрес, модель и квоту API."); });
                }
            });
        } catch (Exception error) { status.setText("Сначала сохраните API-провайдера"); }
    }

    /**
     * shutdown does not interrupt a running request. Its result is dropped by the isDestroyed
     * checks.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
