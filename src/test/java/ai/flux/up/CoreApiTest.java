package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CoreApiTest extends Driver {
    @Test public void baseIsAnHttpsV1Url() throws Exception {
        assertEquals("https://api.example/v1", CoreApi.base("  https://api.example/v1/ "));
        for (String bad : new String[]{"http://api.example/v1", "https://api.example", "https://api.example/v1?x=1", "https://user@api.example/v1", "api.example/v1"}) {
            assertThrows(bad, IOException.class, () -> CoreApi.base(bad));
        }
    }

    @Test public void configNeedsModelKeyAndTokensInRange() throws Exception {
        assertEquals(256, CoreApi.config("https://api.example/v1", "m", "k", 256).getInt("tokens"));
        assertEquals(32768, CoreApi.config("https://api.example/v1", "m", "k", 32768).getInt("tokens"));
        assertThrows(IOException.class, () -> CoreApi.config("https://api.example/v1", "m", "k", 255));
        assertThrows(IOException.class, () -> CoreApi.config("https://api.example/v1", "m", "k", 32769));
        assertThrows(IOException.class, () -> CoreApi.config("https://api.example/v1", "", "k", 4096));
        assertThrows(IOException.class, () -> CoreApi.config("https://api.example/v1", "m", "", 4096));
    }

    @Test public void aProviderErrorStatusBringsTheProvidersMessage() throws Exception {
        JSONObject config = CoreApi.config(server.providerBase(), "m", "wrong-key", 4096);
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "привет"));
        assertEquals("Неверный ключ API", assertThrows(IOException.class, () -> CoreApi.chat(config, messages)).getMessage());
    }
}
