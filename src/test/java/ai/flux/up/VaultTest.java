package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import ai.flux.up.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before public void keystore() { AndroidKeyStoreStandIn.install(); }

    @Test public void savedTextComesBackPerNameEncryptedUntilCleared() throws Exception {
        Vault session = new Vault(context), core = new Vault(context, "core-provider");
        session.save("{\"sid\":\"секрет-сессии\"}"); core.save("sk-секретный-ключ");
        assertEquals("{\"sid\":\"секрет-сессии\"}", new Vault(context).read());
        assertEquals("sk-секретный-ключ", new Vault(context, "core-provider").read());
        String stored = String.valueOf(context.getSharedPreferences("core-provider", 0).getAll()) + context.getSharedPreferences("session", 0).getAll();
        assertFalse(stored, stored.contains("секрет"));
        session.clear();
        assertThrows(Exception.class, session::read);
        assertEquals("sk-секретный-ключ", core.read());
    }
}
