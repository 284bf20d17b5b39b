package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    @Test public void originsAreNormalisedOrRefused() {
        assertEquals("https://flux.example:8443", Policy.origin("  HTTPS://Flux.EXAMPLE:8443/ "));
        assertEquals("https://flux.example", Policy.origin("https://flux.example"));
        for (String bad : new String[]{"http://flux.example", "https://", "flux.example", "https://user:pass@flux.example",
            "https://flux.example/app", "https://flux.example/?a=1", "https://flux.example#top", "https://flux .example", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Policy.origin(bad));
        }
    }

    @Test public void onlyHttpsLinksWithAHostAreExternal() {
        assertTrue(Policy.external("https://t.me/sample_helper?start=web"));
        assertTrue(Policy.external("https://t.me/$invoice"));
        for (String bad : new String[]{"http://t.me/x", "javascript:alert(1)", "intent://x#Intent;end", "file:///sdcard/a", "content://a/b", "https:///path", null}) {
            assertFalse(bad, Policy.external(bad));
        }
    }

    @Test public void attachmentsAreDocumentsCodeAndImagesButNoSecrets() {
        for (String good : new String[]{"file.txt", "report.PDF", "Main.java", "photo.jpeg", "shot.webp", "table.xlsx"}) assertTrue(good, Policy.attachment(good));
        for (String bad : new String[]{".env", "server.key", "cert.pem", "release.jks", "id_rsa", "app.exe", "archive.zip", null}) assertFalse(bad, Policy.attachment(bad));
    }
}
