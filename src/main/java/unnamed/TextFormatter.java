/*
 * Splits text into rows for a ChatView. Each row grows one character at a time while it fits
 * within the view width minus 8 pixels in the medium system font of the given style, and it stops
 * at a newline. A row that overflows is cut back to its last space. Every row after the first is
 * preceded by newLine.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Writes text into a chat view in rows that fit its width, broken at spaces and line ends.
 */
public final class TextFormatter {

    public static void append(ChatView view, String text, int style, int color, int line) {
        Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        int width = view.getWidth() - 8;
        int start = 0;
        do {
            int end = start;
            int space = -1;
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n') {
                // With no space after the row start, the row is cut where it stopped, but it keeps
                // at least one character, so a character wider than the row still moves on.
                end = space > start ? space : Math.max(end, start + 1);
            }
            view.addText(text.substring(start, end), color, style, line);
            // A space or newline at the break is dropped. Empty text makes a single addText call
            // with "".
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            if (start < text.length()) {
                view.newLine(line);
            }
        } while (start < text.length());
    }
}
