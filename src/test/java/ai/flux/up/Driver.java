package ai.flux.up;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ai.flux.up.stubs.AndroidKeyStoreStandIn;
import ai.flux.up.stubs.FluxServerStandIn;
import ai.flux.up.stubs.Start;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the screens as a user would, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class Driver {
    static final String KEY = "sk-test-key";
    FluxServerStandIn server;
    ActivityController<? extends Activity> controller;
    Activity activity;

    @Before public void up() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = FluxServerStandIn.start(KEY);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("server", server.origin()).commit();
        Robolectric.setupContentProvider(Picked.class, "ai.flux.up.test");
    }

    @After public void down() { server.stop(); }

    Activity launch(Class<? extends Activity> type) throws Exception {
        controller = Robolectric.buildActivity(type).setup(); activity = controller.get(); settle(); return activity;
    }

    Activity signIn() throws Exception {
        launch(MainActivity.class); type("Одноразовый код", server.code()); click("Войти и синхронизировать"); return activity;
    }

    void settle() throws Exception { Start.settle(activity); }

    List<View> roots() {
        List<View> roots = new ArrayList<>(); roots.add(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    String screen() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) texts.addAll(Start.texts(root));
        return String.join("\n", texts);
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View root : roots()) found.addAll(Start.views(root, type));
        return found;
    }

    void has(String... texts) { String screen = screen(); for (String text : texts) assertTrue("«" + text + "» missing on:\n" + screen, screen.contains(text)); }

    Button button(String text) {
        for (Button button : views(Button.class)) if (button.getText().toString().equals(text)) return button;
        throw new AssertionError("No button «" + text + "» on:\n" + screen());
    }

    void click(String text) throws Exception { button(text).performClick(); settle(); }

    void type(String hint, String text) {
        for (EditText field : views(EditText.class)) if (hint.contentEquals(field.getHint())) { field.setText(text); return; }
        throw new AssertionError("No field «" + hint + "» on:\n" + screen());
    }

    void answer(int which) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog); dialog.getButton(which).performClick(); settle();
    }

    /** Hands a result back to the activity as the system picker or save dialog would. */
    void result(Uri uri) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getCacheDir(), name); }

    static Uri content(String name, byte[] data) throws Exception {
        if (data != null) Files.write(file(name).toPath(), data);
        return Uri.parse("content://ai.flux.up.test/" + name);
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Files in the cache folder, as a document provider would serve them. */
    public static final class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri.getLastPathSegment()).length()}); return cursor;
        }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
