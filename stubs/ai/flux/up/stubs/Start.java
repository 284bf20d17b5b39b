package ai.flux.up.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ai.flux.up.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by `mvn test -Dtest=Start`: Robolectric is the Android host here. It starts the
 * stand-ins, prints the server's origin, a fresh one-time code and the provider's base URL and key,
 * launches MainActivity as a phone would, pointed at the server stand-in through the app's own
 * server setting, then prints the texts of the settled screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        String key = "sk-local-" + UUID.randomUUID();
        FluxServerStandIn server = FluxServerStandIn.start(key);
        System.out.println("Server: " + server.origin() + "\nOne-time code: " + server.code()
            + "\nProvider base URL: " + server.providerBase() + "\nProvider key: " + key);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("server", server.origin()).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(activity);
        System.out.println("Screen:\n" + String.join("\n", texts(activity.getWindow().getDecorView())));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: target/start.png");
        server.stop();
    }

    /**
     * Runs the main looper until no request is waiting (neither "Остановить ожидание" nor
     * CoreActivity's waiting status is shown) and animations end.
     */
    public static void settle(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = texts(activity.getWindow().getDecorView());
            if (!texts.contains("Остановить ожидание") && !texts.contains("Ожидание API… Не повторяйте запрос.")) break;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The texts shown on screen, an empty field by its hint in brackets. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            texts.add(view instanceof EditText && view.getText().length() == 0 ? "[" + view.getHint() + "]" : view.getText().toString());
        }
        return texts;
    }

    /** The shown views of a type, in drawing order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (!view.isShown()) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
