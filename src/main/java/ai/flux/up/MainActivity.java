/*
 * Runs a single-activity Android client that builds its screens in code and talks to a
 * configurable Flux server through Api. Each page method calls navigate to clear and rebuild the
 * scrolling body, then fills it from the cached state, chats and events JSON. Server calls go
 * through request, which allows only one at a time on a single background thread and hands results
 * back on the UI thread. A generation counter that navigate bumps keeps late results from
 * redrawing a page the user has left. File picking and saving use system document intents; their
 * results come back in onActivityResult and run through the same request path.
 */
package ai.flux.up;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are read and written on the UI thread; only the Job bodies passed to request run on
 * the io thread, and they hand their JSON back through runOnUiThread.
 */
public class MainActivity extends ComponentActivity {
 /**
  * Job runs on the io worker thread and may block on the network or on files; Result runs
  * afterwards on the UI thread with that job's JSON. An exception from either is shown through
  * error.
  */
 interface Job { JSONObject run() throws Exception; }
 interface Result { void done(JSONObject data) throws Exception; }
 /**
  * Server origin used when no "server" preference is saved, or when building Api from the saved
  * value throws.
  */
 private static final String DEFAULT = "https://app-server.example";
 /**
  * Packed ARGB colours with full alpha, used for main text, secondary text and highlights on the
  * dark gradient background.
  */
 private static final int WHITE = 0xfff4f5ff, MUTED = 0xffaebbd6, ACCENT = 0xffa0f0e9;
 /**
  * Request codes for startActivityForResult; onActivityResult tells an attachment pick (PICK) from
  * an export save (SAVE) by these values.
  */
 private static final int PICK = 21, SAVE = 22;
 /**
  * A single worker thread, so background jobs never overlap. Together with the busy flag, at most
  * one request is in flight.
  */
 private final ExecutorService io = Executors.newSingleThreadExecutor();
 /**
  * exportBytes holds the decoded bytes of the last media item whose save button was pressed, until
  * the SAVE result arrives.
  */
 private Api api; private JSONObject state, attachment; private byte[] exportBytes;
 /**
  * page names the current screen ("login", "chat", "images", "tools", "workspace", "bot",
  * "profile" or "shop") and drives back handling, draft saving and the attach flow. botDraft keeps
  * unsent text for a bot section across rebuilds.
  */
 private String page = "login", chatId = null, model = "", draft = "", botDraft = "", exportMime = "image/png", exportName = "FluxAI.png";
  private JSONArray chats = new JSONArray(), events = new JSONArray();
  private LinearLayout root, body, content, chatLog, nav; private ScrollView scroll;
  private EditText chatInput;
  /**
   * historyLimit is how many of the newest chat messages are drawn; it starts at 40, grows by 40
   * per "show earlier" press and returns to 40 when the chat changes.
   */
  private int historyLimit = 40; private final ChatDrafts drafts = new ChatDrafts();
 /**
  * busy blocks new requests and button actions while one runs. cancelled makes the pending result
  * be dropped. resuming marks that an external link was opened. generation counts navigations, and
  * requestSerial counts started requests so a cancel dialog can tell which request it belongs to.
  */
 private TextView title, status; private ProgressBar progress; private Button stop; private boolean busy=false, cancelled=false, resuming=false; private int generation=0, requestSerial=0;

   /**
    * Builds the Api from the saved server, creates the fixed chrome, installs back handling, then
    * shows the login page and at once asks the server for state. If the session is still valid,
    * that request moves the user on to the chat.
    */
   @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        String s=getSharedPreferences("config",MODE_PRIVATE).getString("server", DEFAULT);
        // If the stored origin makes the Api constructor throw, the app falls back to the default
        // server rather than failing to start.
        try{api=new Api(this,s);}catch(Exception e){api=new Api(this,DEFAULT);}
        // Back from any page except chat returns to the chat when logged in. From the chat or the
        // login page it asks for confirmation before finish, and warns that a running request may
        // still finish on the server.
        shell(); getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){public void handleOnBackPressed(){if(!page.equals("chat") && state!=null)showChat(); else new AlertDialog.Builder(MainActivity.this).setTitle("Закрыть FluxAI?").setMessage(busy?"Запрос может продолжить выполняться на сервере.":"Ваши диалоги останутся в аккаунте.").setNegativeButton("Остаться",null).setPositiveButton("Закрыть",(d,w)->finish()).show();}});
        // showLogin runs before sync, so the login form stays visible while the state request is
        // pending or if it fails.
        showLogin(); sync();
    }

   /**
    * Converts density-independent pixels to whole pixels, rounded; for example 16 at density 2.75
    * gives 44.
    */
   private int dp(float x){return Math.round(x*getResources().getDisplayMetrics().density);}
  /**
   * Diagonal gradient from the given colour to a translucent dark blue, with 24dp corners and a
   * 1dp outline; buttons, inputs, cards and the nav bar share this background.
   */
  private GradientDrawable glass(int c){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{c,0x552b3550});d.setCornerRadius(dp(24));d.setStroke(dp(1),0x448ba5d5);return d;}
  private LinearLayout col(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
  private TextView text(String s,int sp,int c){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(c);v.setPadding(0,dp(5),0,dp(5));v.setLineSpacing(dp(3),1);return v;}
   private TextView heading(String s){TextView v=text(s,29,WHITE);v.setTypeface(null,Typeface.BOLD);return v;}
    /**
     * Every button built here ignores taps while busy, showing a "wait for the current action"
     * toast instead, and routes any exception from its action to error. Buttons that must work
     * during a request override this listener afterwards.
     */
    private Button button(String s,Runnable r){Button x=new Button(this);x.setText(s);x.setTextColor(WHITE);x.setAllCaps(false);x.setTextSize(14);x.setMinHeight(dp(48));x.setPadding(dp(12),dp(6),dp(12),dp(6));x.setBackground(new RippleDrawable(ColorStateList.valueOf(0x449cf4eb),glass(0x66394966),null));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,dp(5),0,dp(5));x.setLayoutParams(p);x.setOnClickListener(v->{if(!busy)try{r.run();}catch(Exception e){error(e);}else toast("Дождитесь текущего действия");});return x;}
  /**
   * Text is capped at 8000 characters. Multi-line fields grow to at most 6 lines, and autofill is
   * turned off on API 26 and above.
   */
  private EditText input(String hint,boolean multi){EditText v=new EditText(this);v.setHint(hint);v.setTextColor(WHITE);v.setHintTextColor(MUTED);v.setTextSize(16);v.setPadding(dp(14),dp(12),dp(14),dp(12));v.setBackground(glass(0x55152137));v.setSingleLine(!multi);v.setMaxLines(multi?6:1);v.setInputType((multi?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)|InputType.TYPE_CLASS_TEXT);if(Build.VERSION.SDK_INT>=26)v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);v.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8000)});return v;}
  private LinearLayout card(){LinearLayout l=col();l.setPadding(dp(18),dp(14),dp(18),dp(14));l.setBackground(glass(0x663c4863));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,dp(7),0,dp(7));l.setLayoutParams(p);return l;}
  private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
  /**
   * Builds the fixed frame once: a title row, a hidden indeterminate progress bar, a status line
   * announced politely to accessibility services, a body area and the bottom controls. Later
   * screens only replace the contents of body and nav.
   */
  private void shell(){root=col();root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff263253,0xff11182c,0xff183637}));LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(dp(20),dp(6),dp(20),dp(6));title=text("✳  FluxAI",24,WHITE);title.setTypeface(null,Typeface.BOLD);top.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));top.addView(text("NATIVE",10,ACCENT));root.addView(top);progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setVisibility(View.GONE);root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(3)));status=text("",13,ACCENT);status.setPadding(dp(20),dp(6),dp(20),dp(6));status.setVisibility(View.GONE);status.setContentDescription("Статус запроса");status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);root.addView(status);
// Weight 1 with zero height lets body take whatever vertical space the header and bottom controls
// leave.
body=col();root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
root.addView(button("⚙ FluxCore · свой API и настройки", ()->startActivity(new Intent(this,CoreActivity.class))));
// The listener that button() installs is replaced right away, because that one refuses to act
// while busy, which is exactly when stop must work.
stop=button("Остановить ожидание", this::cancelRequest);
stop.setOnClickListener(v->cancelRequest());stop.setVisibility(View.GONE);root.addView(stop);
// nav starts empty; navigate fills it with the four section buttons only after an account state is
// loaded.
nav=new LinearLayout(this);nav.setPadding(dp(8),dp(6),dp(8),dp(6));nav.setBackground(glass(0x99222e45));root.addView(nav);setContentView(root);
        // From API 30 the padding also includes the keyboard inset, so the compose box stays above
        // the keyboard. Older versions pad by the system window insets.
        root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());v.setPadding(i.left,i.top,i.right,i.bottom);}else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});
    }

    /**
     * The chat input's text is stored as a draft before the page is torn down, so switching pages
     * keeps the unsent message. Bumping generation makes results of requests started earlier skip
     * their UI callback. The entry animation runs only when the system animator duration scale is
     * above zero.
     */
    private void navigate(String next){if(chatInput!=null&&page.equals("chat")){String text=chatInput.getText().toString();draft=text;drafts.put(chatId,text);}page=next;generation++;body.animate().cancel();body.removeAllViews();scroll=new ScrollView(this);scroll.setFillViewport(true);content=col();content.setPadding(dp(18),dp(8),dp(18),dp(14));scroll.addView(content);body.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));nav.removeAllViews();if(state!=null){navItem("Чат",this::showChat);navItem("Студия",this::showImages);navItem("Разделы",this::showTools);navItem("Профиль",this::showProfile);}body.setAlpha(1f);body.setTranslationY(0);float scale=Settings.Global.getFloat(getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f);if(scale>0f){body.setAlpha(.65f);body.setTranslationY(dp(10));body.animate().alpha(1f).translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(240).start();}}
 /**
  * Nav buttons share the bar equally through weight 1 and a fixed 52dp height.
  */
 private void navItem(String label,Runnable r){Button x=button(label,r);x.setTextSize(12);nav.addView(x,new LinearLayout.LayoutParams(0,dp(52),1));}

   // Results of a request started on another page only update state, not the current screen.
   private void request(Job j,Result ok){
        // Refuses a second request while one is pending, so callers need not check busy.
        // startGeneration records the page generation at start, so the result can tell whether the
        // user has navigated away since.
        if(busy){toast("Дождитесь текущего действия");return;}busy=true;cancelled=false;requestSerial++;progress.setVisibility(View.VISIBLE);stop.setVisibility(View.VISIBLE);status.setText("Flux готовит ответ… Можно продолжать ввод текста.");status.setTextColor(ACCENT);status.setVisibility(View.VISIBLE);final int startGeneration=generation;
        // On success the shared state is replaced whenever the response carries a "state" object,
        // even when the page changed. ok.done then runs only if no navigation happened in between;
        // otherwise a notice asks for a refresh. After a cancel the outcome is dropped and the
        // cancel notice shown. Callbacks after the activity is destroyed do nothing.
        io.execute(()->{try{JSONObject r=j.run();runOnUiThread(()->{if(isDestroyed())return;busy=false;progress.setVisibility(View.GONE);stop.setVisibility(View.GONE);status.setVisibility(View.GONE);if(cancelled){cancelNotice();return;}try{if(r.optJSONObject("state")!=null)state=r.getJSONObject("state");if(startGeneration==generation)ok.done(r);else{status.setText("Действие завершено. Обновите соответствующий раздел.");status.setVisibility(View.VISIBLE);}}catch(Exception ex){error(ex);}});}catch(Exception ex){runOnUiThread(()->{if(isDestroyed())return;busy=false;progress.setVisibility(View.GONE);stop.setVisibility(View.GONE);status.setVisibility(View.GONE);if(cancelled){cancelNotice();return;}error(ex);});}});
    }

  /**
   * Shown instead of any result once the user stops waiting, since the server may still have
   * acted.
   */
  private void cancelNotice(){status.setText("Ожидание остановлено. Сервер мог выполнить запрос. Обновите диалог или профиль перед повтором.");status.setVisibility(View.VISIBLE);}
    /**
     * token captures the request counter when the dialog opens. Confirming only cancels if that
     * same request is still running, not a newer one started after the first finished. The
     * cancellation Runnable from Api runs on its own thread.
     */
    private void cancelRequest(){if(!busy)return;int token=requestSerial;new AlertDialog.Builder(this).setTitle("Остановить ожидание?").setMessage("Это не гарантирует отмену на сервере и возврат лимита. Покупка могла завершиться — проверьте профиль.").setNegativeButton("Ждать",null).setPositiveButton("Остановить",(d,w)->{if(busy&&token==requestSerial){cancelled=true;stop.setVisibility(View.GONE);status.setText("Останавливаем соединение…");new Thread(api.cancellation(),"flux-cancel").start();}}).show();}
    /**
     * Timeouts get a fixed hint that the request may have gone through. Other exceptions show
     * their message, or a generic text when the message is null.
     */
    private void error(Exception ex){status.setText(ex instanceof SocketTimeoutException?"Сервер долго отвечает. Запрос мог выполниться — обновите историю перед повтором.":ex.getMessage()==null?"Не удалось выполнить действие":ex.getMessage());status.setTextColor(0xffffc4cc);status.setVisibility(View.VISIBLE);}
    /**
     * Builds a JSON object from alternating key, value arguments, so the count must be even;
     * obj("chat_id", id) gives {"chat_id": id}. JSONException is rethrown unchecked so lambdas can
     * call this freely.
     */
    private static JSONObject obj(Object... a){JSONObject o=new JSONObject();try{for(int i=0;i<a.length;i+=2)o.put(a[i].toString(),a[i+1]);}catch(JSONException x){throw new IllegalArgumentException(x);}return o;}

    /**
     * Reloads the account state, adopts the server's current model, then loads chats, which ends
     * on the chat screen.
     */
    private void sync(){request(()->api.request("/api/state",null),r->{state=r.getJSONObject("state");model=state.optString("model");loadChats();});}
    /**
     * The code must be 6 to 256 letters, digits, underscores or hyphens before it is sent. On
     * success the field is cleared, the state and model are taken from the reply, and chats are
     * loaded. The password input type keeps the code masked.
     */
    private void showLogin(){navigate("login");content.addView(heading("Ваш AI.\nТеперь ближе."));content.addView(text("Отдельное Android-приложение. Один аккаунт с Telegram, без встроенного сайта.",16,MUTED));LinearLayout sc=card();sc.addView(text("Войти через Telegram",21,WHITE));sc.addView(text("1. Откройте бота и отправьте /web.\n2. Введите одноразовый код ниже.\nПароль Telegram не требуется.",14,MUTED));sc.addView(button("Открыть Telegram ↗",()->external("https://t.me/sample_helper?start=web")));EditText code=input("Одноразовый код",false);code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);sc.addView(code);sc.addView(button("Войти и синхронизировать",()->{String cd=code.getText().toString().trim();if(!cd.matches("[A-Za-z0-9_-]{6,256}")){toast("Введите код из /web");return;}request(()->api.request("/api/web/sync",obj("code",cd)),r->{code.setText("");state=r.getJSONObject("state");model=state.optString("model");loadChats();});}));content.addView(sc);content.addView(text("Сервер: "+api.origin,12,MUTED));content.addView(button("Настроить сервер",this::serverDialog));}
    /**
     * The typed address is passed through Policy.origin, and any exception leaves the current
     * server and preferences unchanged. On success the old Api is cleared, the new origin is
     * saved, and all account data is dropped, because a new server needs a new login.
     */
    private void serverDialog(){EditText x=input("https://…",false);x.setText(api.origin);new AlertDialog.Builder(this).setTitle("Доверенный сервер Flux").setMessage("Он получает код входа, сообщения и файлы. При смене адреса потребуется войти заново.").setView(x).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",(d,w)->{try{String o=Policy.origin(x.getText().toString());api.clear();api=new Api(this,o);getSharedPreferences("config",MODE_PRIVATE).edit().putString("server",o).apply();resetAccount();showLogin();}catch(Exception ex){error(ex);}}).show();}
    /**
     * Clears everything tied to the signed-in account, including per-chat drafts; used on server
     * change and logout.
     */
    private void resetAccount(){state=null;chats=new JSONArray();events=new JSONArray();attachment=null;draft="";botDraft="";chatId=null;exportBytes=null;chatInput=null;drafts.clear();}
    /**
     * A missing "chats" array becomes empty. Switching to a different active chat drops the
     * pending attachment and resets history depth. chatInput is nulled before showChat so navigate
     * does not file the old input's text under the new chat id.
     */
    private void loadChats(){request(()->api.request("/api/chats",null),r->{chats=r.optJSONArray("chats");if(chats==null)chats=new JSONArray();String newChatId=r.optString("active_chat_id",null);if(!Objects.equals(chatId,newChatId)){attachment=null;historyLimit=40;}chatInput=null;chatId=newChatId;showChat();});}
  private Spinner spinner(List<String> labels){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));s.setPadding(dp(4),dp(4),dp(4),dp(4));return s;}
    /**
     * Lists only models flagged "is_available"; ids and labels are parallel lists, so a spinner
     * position indexes both. The current model is preselected if present, and picking an entry
     * just sets model, which is sent with the next chat message.
     */
    private void modelPicker(LinearLayout target){JSONArray models=state.optJSONArray("models");ArrayList<String> ids=new ArrayList<>(),labels=new ArrayList<>();if(models!=null)for(int i=0;i<models.length();i++){JSONObject m=models.optJSONObject(i);if(m!=null&&m.optBoolean("is_available")){ids.add(m.optString("id"));labels.add(m.optString("title")+" · low");}}Spinner s=spinner(labels);if(ids.contains(model))s.setSelection(ids.indexOf(model));s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){model=ids.get(i);}public void onNothingSelected(AdapterView<?> p){}});target.addView(s);}
    /**
     * Without state the login page is shown instead. The chat screen is rebuilt in full from the
     * cached chats each time it is shown.
     */
    private void showChat(){if(state==null){showLogin();return;}navigate("chat");modelPicker(content);
  LinearLayout chooser=new LinearLayout(this);
  // Creating a chat replaces the chat list, switches to the new active id and resets the draft,
  // attachment and history depth before redrawing.
  Button pickChat=button("Диалоги ⌕",this::chooseChat);Button newChat=button("＋ Новый",()->request(()->api.request("/api/chats",obj("title","FluxAI · новый диалог")),r->{chats=r.getJSONArray("chats");chatId=r.optString("active_chat_id");draft="";attachment=null;chatInput=null;historyLimit=40;showChat();}));chooser.addView(pickChat,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));chooser.addView(newChat,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));content.addView(chooser);
      // Example: with 100 messages and limit 40, drawing starts at index 60 and the button is
      // shown. One press raises the limit to 80 (start 20), a second to 120 (start 0), and the
      // button disappears. The post scrolls to the top after the rebuild.
      JSONArray messageArray=chatMessages(chatId);int start=Math.max(0,messageArray.length()-historyLimit);if(start>0)content.addView(button("Показать предыдущие сообщения",()->{historyLimit+=40;showChat();scroll.post(()->scroll.scrollTo(0,0));}));
      // Entries that are not JSON objects are skipped; an empty chat shows a welcome heading
      // instead.
      chatLog=col();content.addView(chatLog);if(messageArray.length()>0){for(int i=start;i<messageArray.length();i++){JSONObject item=messageArray.optJSONObject(i);if(item!=null)message(item.optString("role"),item.optString("text"));}}else{chatLog.addView(heading("С чего начнём?"));chatLog.addView(text("Текст, код, идеи и документы — в одном пространстве.",16,MUTED));}
      // The saved draft is loaded before the watcher is attached, so loading it does not write it
      // back. The chat id and input are captured so later typing updates the draft of the chat
      // this screen was built for, even after chatId changes.
      LinearLayout compose=card();compose.setPadding(dp(12),dp(7),dp(12),dp(7));chatInput=input("Сообщение FluxAI…",true);chatInput.setText(drafts.get(chatId));String capturedChatId=chatId;EditText currentInput=chatInput;watch(chatInput,()->drafts.put(capturedChatId,currentInput.getText().toString()));compose.addView(chatInput);LinearLayout tools=new LinearLayout(this);Button file=button(attachment==null?"＋ Файл":"📎 "+attachment.optString("name"),()->{if(attachment!=null)new AlertDialog.Builder(this).setTitle(attachment.optString("name")).setItems(new String[]{"Убрать вложение","Выбрать другое"},(d,w)->{if(w==0){attachment=null;showChat();}else pick();}).show();else pick();});
      Button send=button("Отправить ↑",this::sendChat);tools.addView(file,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));tools.addView(send,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));compose.addView(tools);
      // The compose card goes into body below the scroll view, not into content, so it stays fixed
      // while the message history scrolls.
      body.addView(compose);JSONObject limits=state.optJSONObject("limits");if(limits!=null)compose.addView(text("Сегодня "+limits.optInt("used_day")+" / "+limits.optInt("day")+" · общие лимиты",11,MUTED));
      // Posted so the scroll to the bottom happens after the new views are laid out.
      scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));}
  /**
   * Returns the chat's own messages array from chats, so sendChat's appends change the cached
   * list. When the id is not found or has no messages, as with a null chatId, a fresh empty array
   * is returned and appends to it are lost.
   */
  private JSONArray chatMessages(String selectedChat){for(int i=0;i<chats.length();i++){JSONObject chat=chats.optJSONObject(i);if(chat!=null&&chat.optString("id").equals(selectedChat)){JSONArray messages=chat.optJSONArray("messages");if(messages!=null)return messages;}}return new JSONArray();}
    /**
     * MessageParts.parse splits the text; code parts get a language label (or "КОД"), a monospace
     * font, sideways scrolling and their own copy button, while prose parts are plain selectable
     * text.
     */
    private void message(String who,String text){LinearLayout c=card();c.addView(text(who.equals("user")?"ВЫ":"✳ FluxAI",11,ACCENT));for(MessageParts.Part part:MessageParts.parse(text)){TextView v=text(part.text,part.code?14:16,WHITE);v.setTextIsSelectable(true);if(part.code){c.addView(text(part.language.isEmpty()?"КОД":part.language,11,ACCENT));v.setTypeface(Typeface.MONOSPACE);v.setPadding(dp(12),dp(10),dp(12),dp(10));v.setBackgroundColor(0xff101a2b);HorizontalScrollView s=new HorizontalScrollView(this);s.addView(v);c.addView(s);Button copyCode=button("Копировать код",()->copy(part.text));copyCode.setOnClickListener(x->copy(part.text));c.addView(copyCode);}else c.addView(v);}
 // Copy and share replace the busy-guarded listener so they stay usable while a request runs.
 LinearLayout a=new LinearLayout(this);Button cp=button("Копировать",()->copy(text));cp.setOnClickListener(x->copy(text));Button share=button("Поделиться",()->share(text));share.setOnClickListener(x->share(text));a.addView(cp,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));a.addView(share,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));c.addView(a);chatLog.addView(c);}
    /**
     * Puts the text on the system clipboard as plain text and confirms with a toast.
     */
    private void copy(String text){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FluxAI",text));toast("Скопировано");}
    /**
     * Falls back to a toast when no app can handle the share intent.
     */
    private void share(String text){try{startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text),"Поделиться ответом"));}catch(ActivityNotFoundException ex){toast("Нет приложения для отправки");}}
    /**
     * The filter rebuilds parallel id and label lists on every keystroke, with a case-insensitive
     * substring match on titles in Locale.ROOT, so list position i maps to ids.get(i). Choosing a
     * chat tells the server, then restores that chat's saved draft and resets attachment and
     * history depth.
     */
    private void chooseChat(){LinearLayout listBox=col();listBox.setPadding(dp(18),dp(8),dp(18),0);EditText search=input("Поиск по названию…",false);listBox.addView(search);ListView view=new ListView(this);listBox.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,dp(300)));ArrayList<String> ids=new ArrayList<>(),labels=new ArrayList<>();ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,labels);view.setAdapter(adapter);Runnable filter=()->{ids.clear();labels.clear();String q=search.getText().toString().toLowerCase(Locale.ROOT);for(int i=0;i<chats.length();i++){JSONObject chat=chats.optJSONObject(i);if(chat!=null&&chat.optString("title").toLowerCase(Locale.ROOT).contains(q)){ids.add(chat.optString("id"));labels.add(chat.optString("title"));}}adapter.notifyDataSetChanged();};watch(search,filter);filter.run();AlertDialog d=new AlertDialog.Builder(this).setTitle("Ваши диалоги").setView(listBox).setNegativeButton("Закрыть",null).setNeutralButton("Обновить",(x,y)->loadChats()).create();view.setOnItemClickListener((parent,v,i,id)->{String selected=ids.get(i);d.dismiss();request(()->api.request("/api/chats/select",obj("chat_id",selected)),r->{chats=r.getJSONArray("chats");chatId=r.optString("active_chat_id");attachment=null;draft=drafts.get(chatId);chatInput=null;historyLimit=40;showChat();});});d.show();}
    /**
     * Runs r on every change, including setText calls made after the watcher is attached.
     */
    private void watch(EditText v,Runnable r){v.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){r.run();}public void afterTextChanged(Editable s){}});}
    /**
     * Text, attachment, chat id and model are captured at press time, so later edits do not change
     * what is sent. Images go as image_data_url and other files as file_data. After the reply, the
     * user and AI messages are appended locally. The input is cleared only if it still holds the
     * sent text, and an attachment first needs confirmation.
     */
    private void sendChat(){String text=chatInput.getText().toString().trim();if(text.isEmpty()&&attachment==null)return;JSONObject att=attachment;String sentChatId=chatId;String selectedModel=model;Runnable send=()->{JSONObject payload=obj("message",text,"model",selectedModel,"conversation_id",sentChatId);try{if(att!=null){String kind=att.optString("type");if(kind.startsWith("image/"))payload.put("image_data_url",att.getString("data"));else payload.put("file_data",obj("name",att.getString("name"),"data_url",att.getString("data")));}}catch(Exception ex){error(ex);return;}request(()->api.request("/api/chat",payload),r->{JSONArray arr=chatMessages(sentChatId);arr.put(obj("role","user","text",(att==null?"":"📎 "+att.optString("name")+"\n")+text));arr.put(obj("role","ai","text",r.optString("answer")));drafts.clearSent(sentChatId,text);if(chatInput.getText().toString().trim().equals(text))chatInput.setText("");attachment=null;showChat();});};if(att==null)send.run();else new AlertDialog.Builder(this).setTitle("Отправить файл?").setMessage(att.optString("name")+" будет передан серверу и AI-провайдеру. Не отправляйте секреты.").setNegativeButton("Отмена",null).setPositiveButton("Отправить",(d,w)->send.run()).show();}
    /**
     * Does nothing without state; unlike chat and profile it does not redirect to login.
     */
    private void showImages(){if(state==null)return;navigate("images");content.addView(heading("Студия изображений"));content.addView(text("От идеи к изображению. Модели и лимиты вашего тарифа проверяет сервер.",15,MUTED));
  // image_models maps ids to either an object with a title or a plain string, and both end up as
  // spinner labels in the same order as ids. The server's current image_model is preselected when
  // present.
  JSONObject im=state.optJSONObject("image_models");ArrayList<String> ids=new ArrayList<>(),names=new ArrayList<>();if(im!=null){Iterator<String> it=im.keys();while(it.hasNext()){String k=it.next();ids.add(k);JSONObject o=im.optJSONObject(k);names.add(o==null?im.optString(k):o.optString("title",k));}}Spinner m=spinner(names);if(ids.contains(state.optString("image_model")))m.setSelection(ids.indexOf(state.optString("image_model")));content.addView(m);
   Spinner r=spinner(Arrays.asList("1:1","16:9","9:16"));content.addView(r);EditText prompt=input("Опишите сюжет, свет и настроение…",true);content.addView(prompt);
  // Needs a prompt and at least one model, and the spinner position picks from ids. media rejects
  // data URLs over 30 MiB; image bounds are read first, then inSampleSize doubles while either
  // side still exceeds 1600, so 4000×3000 gives 2, then 4, and decodes near 1000×750. Non-image
  // types still get a save button.
  content.addView(button("Создать изображение",()->{if(prompt.getText().toString().trim().isEmpty()||ids.isEmpty()){toast("Введите описание и выберите модель");return;}request(()->api.request("/api/image/generate",obj("prompt",prompt.getText().toString(),"model",ids.get(m.getSelectedItemPosition()),"aspect_ratio",r.getSelectedItem().toString())),x->media(x.optString("image_url"),"FluxAI.png",content));}));content.addView(button("Последнее изображение",()->request(()->api.request("/api/image/latest",null),x->{if(x.isNull("image_url"))toast("Пока нет изображения");else media(x.getString("image_url"),"FluxAI.png",content);})));}
    // Accepts only base64 data URLs; images are downsampled to at most about 1600px before display.
    private void media(String url,String name,LinearLayout target) throws Exception{if(!url.startsWith("data:")||!url.contains(";base64,")||url.length()>30*1024*1024)throw new IOException("Формат вложения не поддерживается");String type=url.substring(5,url.indexOf(';'));byte[] bytes=Base64.decode(url.substring(url.indexOf(',')+1),Base64.DEFAULT);if(type.equals("image/png")||type.equals("image/jpeg")||type.equals("image/webp")){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);int scale=1;while(bounds.outWidth/scale>1600||bounds.outHeight/scale>1600)scale*=2;BitmapFactory.Options opt=new BitmapFactory.Options();opt.inSampleSize=scale;Bitmap bits=BitmapFactory.decodeByteArray(bytes,0,bytes.length,opt);if(bits!=null){ImageView iv=new ImageView(this);iv.setImageBitmap(bits);iv.setAdjustViewBounds(true);iv.setContentDescription("Изображение FluxAI");target.addView(iv,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}}target.addView(button("Сохранить "+name,()->{exportBytes=bytes;exportMime=type;exportName=name;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,name);try{startActivityForResult(i,SAVE);}catch(ActivityNotFoundException ex){error(ex);}}));}
    /**
     * Builds the tools page, which needs no account check; each entry sends a fixed bot command.
     */
    private void showTools(){navigate("tools");
 content.addView(heading("Ваши инструменты"));content.addView(text("Чат, творчество и автоматизация. Один аккаунт, общие права доступа.",15,MUTED));EditText search=input("Найти инструмент…",false);content.addView(search);LinearLayout list=col();content.addView(list);String[][] items={{"🤖 AI · Персонажи","/characters"},{"🤖 AI · Режимы","/mode"},{"🛠 Создание · Моя AI-студия","/studio"},{"⚡ Работа · Автоматизация","/automation"},{"🌐 Сообщество · Каталог","/community"},{"👥 Профиль · Рефералы","/referral"},{"📲 Приложения · Версии","/download"}};
            // The search box hides tool buttons whose label does not contain the query, ignoring
            // case; the extra buttons added after the list are never filtered. "Continue last
            // menu" redraws the cached events without a request.
            for(String[] i:items)list.addView(button(i[0],()->bot(obj("text",i[1]))));watch(search,()->{String q=search.getText().toString().toLowerCase(Locale.ROOT);for(int i=0;i<list.getChildCount();i++){Button x=(Button)list.getChildAt(i);x.setVisibility(x.getText().toString().toLowerCase(Locale.ROOT).contains(q)?View.VISIBLE:View.GONE);}});content.addView(button("Все разделы Telegram-бота",()->bot(obj("text","/start"))));content.addView(button("Продолжить последнее меню",()->{navigate("bot");renderEvents();}));content.addView(button("Подписки · ₽ / Stars",this::loadPlans));content.addView(button("Мои файлы и приложения",()->request(()->api.request("/api/workspace",null),this::workspace)));content.addView(button("Скачать новую или прошлую версию",()->external(api.origin+"/downloads.html")));content.addView(button("Обновить аккаунт",this::sync));}
        /**
         * Shows four fixed groups from the workspace reply. Each item's label falls back from name
         * to title, text, topic and finally "Запись №" with its id, and an empty or missing group
         * shows a "still empty" line.
         */
        private void workspace(JSONObject w){navigate("workspace");content.addView(heading("Моё пространство"));for(String group:new String[]{"apps","files","reminders","digests"}){String label=group.equals("apps")?"Приложения":group.equals("files")?"Файлы":group.equals("reminders")?"Напоминания":"Дайджесты";content.addView(text(label,21,WHITE));JSONArray array=w.optJSONArray(group);if(array==null||array.length()==0){content.addView(text("Пока пусто",14,MUTED));continue;}for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item!=null)content.addView(text(item.optString("name",item.optString("title",item.optString("text",item.optString("topic","Запись №"+item.optInt("id"))))),15,WHITE));}}content.addView(button("Создать или настроить в меню",()->bot(obj("text","/start"))));}
    /**
     * Sends a text, callback or file to the bot endpoint, and on success replaces the cached
     * events and opens the bot page.
     */
    private void bot(JSONObject body){request(()->api.request("/api/bot",body),r->{events=r.optJSONArray("events");if(events==null)events=new JSONArray();navigate("bot");renderEvents();});}
    // Links from bot HTML are stripped so they can only be opened through the confirmed buttons.
    @SuppressWarnings("deprecation")
  private CharSequence cleanHtml(String html){Spanned parsed=Build.VERSION.SDK_INT>=24?Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(html);SpannableString result=new SpannableString(parsed);for(URLSpan link:result.getSpans(0,result.length(),URLSpan.class))result.removeSpan(link);return result;}
  /**
   * Draws each event's HTML text, optional media and button rows. A media failure becomes an
   * inline note instead of ending the render. Buttons prefer url over callback over command. The
   * answer box keeps botDraft until the server accepts it, so a failed send does not lose the
   * text.
   */
  private void renderEvents(){content.addView(text("Разделы FluxAI",22,WHITE));LinearLayout menuRow=new LinearLayout(this);Button start=button("Главное меню",()->bot(obj("text","/start")));Button cancel=button("Отменить ввод",()->bot(obj("text","/cancel")));menuRow.addView(start,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));menuRow.addView(cancel,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));content.addView(menuRow);if(events.length()==0)content.addView(text("Откройте главное меню, чтобы получить актуальные разделы.",15,MUTED));for(int i=0;i<events.length();i++){JSONObject event=events.optJSONObject(i);if(event==null)continue;LinearLayout c=card();TextView tx=text("",16,WHITE);tx.setText(cleanHtml(event.optString("text")));tx.setTextIsSelectable(true);c.addView(tx);if(event.has("media"))try{media(event.optString("media"),event.optString("filename","FluxAI.bin"),c); }catch(Exception ex){c.addView(text("Не удалось показать вложение: "+ex.getMessage(),13,MUTED));}JSONArray rows=event.optJSONArray("buttons");if(rows!=null)for(int y=0;y<rows.length();y++){JSONArray row=rows.optJSONArray(y);if(row==null)continue;for(int x=0;x<row.length();x++){JSONObject action=row.optJSONObject(x);if(action==null)continue;c.addView(button(action.optString("text"),()->{if(action.has("url"))external(action.optString("url"));else if(action.has("callback"))bot(obj("callback",action.optString("callback")));else bot(obj("text",action.optString("command")));}));}}content.addView(c);}EditText answer=input("Ответ для выбранного раздела…",true);answer.setText(botDraft);content.addView(answer);content.addView(button("Отправить в раздел",()->{String value=answer.getText().toString().trim();if(value.isEmpty())return;botDraft=value;request(()->api.request("/api/bot",obj("text",value)),r->{botDraft="";events=r.optJSONArray("events");if(events==null)events=new JSONArray();navigate("bot");renderEvents();});}));content.addView(button("Прикрепить файл для раздела",this::pick));}
  /**
   * Logout swallows IOException from the logout call and always clears Api credentials in the
   * finally block, then drops local account data and returns to login. Refresh redraws the profile
   * from the new state, which request has already stored.
   */
  private void showProfile(){if(state==null){showLogin();return;}navigate("profile");JSONObject user=state.optJSONObject("user"),plan=state.optJSONObject("plan"),stats=state.optJSONObject("stats");content.addView(heading(user!=null?user.optString("first_name","Мой FluxAI"):"Мой FluxAI"));LinearLayout p=card();p.addView(text(plan==null?"Тариф":plan.optString("title"),24,ACCENT));if(plan!=null)p.addView(text("До: "+plan.optString("expires_label"),14,MUTED));if(stats!=null)p.addView(text("Сообщений: "+stats.optInt("messages")+"\nИзображений: "+stats.optInt("images")+"\nПриглашено: "+stats.optInt("referrals"),16,WHITE));content.addView(p);content.addView(button("Подписки и пакеты лимитов",this::loadPlans));JSONObject ref=state.optJSONObject("referral");if(ref!=null)content.addView(button("Поделиться реферальной ссылкой",()->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,ref.optString("link")),"Пригласить в FluxAI"))));content.addView(button("Подарки, донат и настройки",()->bot(obj("text","/start"))));content.addView(button("Обновить данные",()->request(()->api.request("/api/state",null),x->showProfile())));content.addView(button("Выйти из аккаунта",()->new AlertDialog.Builder(this).setTitle("Выйти?").setNegativeButton("Отмена",null).setPositiveButton("Выйти",(d,w)->request(()->{try{api.request("/api/logout",obj());}catch(IOException ignored){}finally{api.clear();}return obj();},x->{resetAccount();showLogin();})).show()));content.addView(button("Версии приложения и инструкции",()->external(api.origin+"/downloads.html")));content.addView(text("FluxAI 1.2 · native preview\nAndroid-интерфейс, без WebView.\n"+api.origin,12,MUTED));}
  /**
   * Fetches the plan catalogue and hands it to plans for rendering.
   */
  private void loadPlans(){request(()->api.request("/api/plans",null),this::plans);}
    /**
     * Renders subscription plans and limit packs with buttons for rouble and Telegram Stars
     * payment; prices shown come from the server reply.
     */
    private void plans(JSONObject data){navigate("shop");content.addView(heading("Больше возможностей"));content.addView(text("Рубли: карты и СБП через подключённую ЮKassa. Stars: подтверждение в Telegram. Доступность способов и окончательную цену проверяет сервер.",15,MUTED));
        // Term keys must be integer month counts; they are sorted numerically, so "12" follows
        // "3". A non-numeric key throws and the error is shown. The "free" plan gets no purchase
        // buttons, and packs default to available when the flag is missing.
        JSONArray ps=data.optJSONArray("plans");if(ps!=null)for(int i=0;i<ps.length();i++){JSONObject p=ps.optJSONObject(i);if(p==null)continue;LinearLayout c=card();c.addView(text(p.optString("title"),24,WHITE));JSONArray f=p.optJSONArray("features");if(f!=null)for(int j=0;j<f.length();j++)c.addView(text(f.optString(j),14,MUTED));JSONObject terms=p.optJSONObject("terms");if(!p.optString("id").equals("free")&&terms!=null){ArrayList<String> ks=new ArrayList<>();Iterator<String> it=terms.keys();while(it.hasNext())ks.add(it.next());Collections.sort(ks,(a,b)->Integer.compare(Integer.parseInt(a),Integer.parseInt(b)));for(String k:ks){JSONObject term=terms.optJSONObject(k);if(term==null)continue;c.addView(text(k+" мес.",16,ACCENT));c.addView(button("Карта / СБП · "+term.optString("rub")+" ₽",()->rubles(p.optString("title"),term.optString("rub"),PurchaseRoute.plan(p.optString("id"),Integer.parseInt(k)))));c.addView(button("Telegram · "+term.optInt("stars")+" ⭐",()->confirmPurchase(p.optString("title"),k,term.optInt("stars"),obj("target",p.optString("id"),"months",Integer.parseInt(k)))));}}content.addView(c);}        JSONObject packs=data.optJSONObject("limit_packs");if(packs!=null){Iterator<String> it=packs.keys();while(it.hasNext()){String k=it.next();JSONObject pack=packs.optJSONObject(k);if(pack==null||!pack.optBoolean("is_available",true))continue;content.addView(text(pack.optString("title"),20,WHITE));JSONArray arr=pack.optJSONArray("packs");if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject item=arr.optJSONObject(i);if(item!=null){content.addView(button("＋"+item.optInt("count")+" · "+item.optString("rub")+" ₽",()->rubles(pack.optString("title"),item.optString("rub"),PurchaseRoute.limits(k,item.optInt("count")))));content.addView(button("＋"+item.optInt("count")+" · "+item.optInt("stars")+" ⭐",()->confirmPurchase(pack.optString("title"),"пакет",item.optInt("stars"),obj("target",k,"count",item.optInt("count")))));}}}}}
    /**
     * Rouble payment only sends the command built by PurchaseRoute to the bot after confirmation;
     * the bot reply then shows the payment options.
     */
    private void rubles(String title,String rub,String command){new AlertDialog.Builder(this).setTitle(title+" · "+rub+" ₽").setMessage("Откроется выбор оплаты на сервере Flux. Выберите «ЮKassa / СБП / Карты». Банковские данные вводятся только на платёжной странице, не в приложении. Если касса отключена, оплатить рублями нельзя.").setNegativeButton("Отмена",null).setPositiveButton("Продолжить",(d,w)->bot(obj("text",command))).show();}
  /**
   * A single month is described as auto-renewing, while other terms and packs ("пакет") read as
   * one-time payments. The server returns invoice_link, which is opened through external and so
   * passes the link check again.
   */
  private void confirmPurchase(String title,String months,int stars,JSONObject body){new AlertDialog.Builder(this).setTitle(title+" · "+stars+" ⭐").setMessage(months.equals("1")?"30 дней, с автопродлением. Подтверждение оплаты — в Telegram.":"Срок: "+months+(months.equals("пакет")?"":" мес.")+". Разовая оплата. Окончательную сумму проверьте в счёте Telegram.").setNegativeButton("Отмена",null).setPositiveButton("Перейти к оплате",(d,w)->request(()->api.request("/api/pay/stars",body),r->external(r.getString("invoice_link")))).show();}
    /**
     * Only URLs accepted by Policy.external are offered, always with a confirmation showing the
     * full URL. resuming is set just before launch so onResume refreshes the plan and limits when
     * the user comes back, for example after paying.
     */
    private void external(String url){if(!Policy.external(url)){toast("Небезопасная или неподдерживаемая ссылка");return;}new AlertDialog.Builder(this).setTitle("Открыть внешнюю ссылку?").setMessage(url).setNegativeButton("Отмена",null).setPositiveButton("Открыть",(d,w)->{try{resuming=true;startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException ex){toast("Установите Telegram или браузер");}}).show();}
    /**
     * Runs only after an external link was opened, and only when logged in and idle. The profile
     * page is redrawn with fresh state; other pages just get a toast.
     */
    @Override protected void onResume(){super.onResume();if(resuming){resuming=false;if(state!=null&&!busy)request(()->api.request("/api/state",null),r->{if(page.equals("profile"))showProfile();else toast("Тариф и лимиты обновлены с сервера");});}}
 /**
  * Opens the system document picker for any type; the chosen file comes back to onActivityResult
  * under PICK.
  */
 private void pick(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(Intent.createChooser(i,"Файл до 8 МБ"),PICK);}catch(ActivityNotFoundException e){error(e);}}
 /**
  * Only content URIs are accepted. SAVE writes the pending export bytes on the worker thread. PICK
  * checks the reported size against 8 MiB, the name against Policy.attachment and rejects empty
  * files, then builds a base64 data URL. bot is read before the job runs, so a file picked on the
  * bot page goes to the section after confirmation; elsewhere it becomes the chat attachment.
  */
 @Override protected void onActivityResult(int c,int r,Intent d){super.onActivityResult(c,r,d);if(r!=RESULT_OK||d==null||d.getData()==null)return;Uri u=d.getData();if(!"content".equals(u.getScheme())){toast("Выберите файл через системный проводник");return;}if(c==SAVE&&exportBytes!=null){byte[] out=exportBytes;request(()->{try(OutputStream o=getContentResolver().openOutputStream(u)){if(o==null)throw new IOException("Не удалось открыть файл");o.write(out);}return obj();},x->toast("Файл сохранён"));}else if(c==PICK){boolean bot=page.equals("bot");request(()->{String name;try(Cursor cur=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){if(cur!=null&&cur.moveToFirst()){name=cur.getString(0);if(!cur.isNull(1)&&cur.getLong(1)>8*1024*1024)throw new IOException("Максимум 8 МБ");}else name="file.txt";}if(!Policy.attachment(name))throw new IOException("Поддерживаются документы, код и PNG/JPEG/WebP. Секретные конфигурации не загружайте.");byte[] bytes;try(InputStream in=getContentResolver().openInputStream(u)){if(in==null)throw new IOException("Файл недоступен");bytes=Api.read(in,8*1024*1024);}if(bytes.length==0)throw new IOException("Файл пустой");String mime=getContentResolver().getType(u);if(mime==null)mime="application/octet-stream";return obj("name",name,"type",mime,"data","data:"+mime+";base64,"+Base64.encodeToString(bytes,Base64.NO_WRAP));},picked->{if(bot)new AlertDialog.Builder(this).setTitle("Отправить в раздел?").setMessage(picked.optString("name")+" будет передан серверу Flux.").setNegativeButton("Отмена",null).setPositiveButton("Отправить",(d2,w)->bot(obj("file",picked))).show();else{attachment=picked;showChat();}});}}
    /**
     * Interrupts the worker and drops queued jobs; callbacks that still arrive return early
     * because the activity is destroyed.
     */
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
}
