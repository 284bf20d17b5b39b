package ai.flux.up;

import java.util.ArrayList;
import java.util.List;

final class MessageParts {
    static final class Part {
        final String text, language;
        final boolean code;

        Part(String text, boolean code, String language) { this.text = text; this.code = code; this.language = language; }
    }

    private MessageParts() {}

    /**
     * Splits on ``` fences: pieces at odd positions are code, so an unclosed fence makes the rest
     * code. The first line of a block is its language when it is a single word. Blank pieces are
     * dropped.
     */
    static List<Part> parse(String message) {
        List<Part> parts = new ArrayList<>();
        String[] pieces = message.split("```", -1);
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i], language = "";
            if (i % 2 == 1) {
                int end = piece.indexOf('\n');
                String first = end < 0 ? "" : piece.substring(0, end).trim();
                if (end >= 0 && (first.isEmpty() || first.matches("[\\w+#.-]+"))) { language = first; piece = piece.substring(end + 1); }
                piece = piece.replaceAll("\\s+$", "");
            } else piece = piece.trim();
            if (!piece.trim().isEmpty()) parts.add(new Part(piece, i % 2 == 1, language));
        }
        return parts;
    }
}
