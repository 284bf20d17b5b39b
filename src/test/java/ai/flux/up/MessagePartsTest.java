package ai.flux.up;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MessagePartsTest {
    static String describe(List<MessageParts.Part> parts) {
        StringBuilder text = new StringBuilder();
        for (MessageParts.Part part : parts) text.append(part.code ? "code[" + part.language + "]:" : "text:").append(part.text).append('|');
        return text.toString();
    }

    @Test public void fencesSplitTextAndCodeWithTheirLanguage() {
        assertEquals("text:Вот код:|code[python]:print(1)\n  x = 2|text:и ещё|code[]:ls -la|",
            describe(MessageParts.parse("Вот код:\n```python\nprint(1)\n  x = 2\n```\nи ещё\n```\nls -la\n```\n\n")));
    }

    @Test public void anUnclosedFenceMakesTheRestCodeAndNoFenceIsOneTextPart() {
        assertEquals("text:Начало|code[js]:let a = 1;\nlet b;|", describe(MessageParts.parse("Начало\n```js\nlet a = 1;\nlet b;")));
        assertEquals("text:Просто текст|", describe(MessageParts.parse("Просто текст")));
    }
}
