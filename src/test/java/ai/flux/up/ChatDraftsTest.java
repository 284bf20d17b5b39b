package ai.flux.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatDraftsTest {
    @Test public void draftsAreCutAndTheOldestEvictedPastThirty() {
        ChatDrafts drafts = new ChatDrafts();
        drafts.put("c0", "x".repeat(9000));
        assertEquals(8000, drafts.get("c0").length());
        for (int i = 1; i <= 30; i++) drafts.put("c" + i, "draft " + i);
        assertEquals("", drafts.get("c0"));
        assertEquals("draft 1", drafts.get("c1"));
    }

    @Test public void clearSentKeepsADraftEditedAfterSending() {
        ChatDrafts drafts = new ChatDrafts();
        drafts.put("a", "привет "); drafts.clearSent("a", "привет");
        assertEquals("", drafts.get("a"));
        drafts.put("b", "привет, как дела"); drafts.clearSent("b", "привет");
        assertEquals("привет, как дела", drafts.get("b"));
    }
}
