package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps a text into lines once, then draws the prepared lines, with the bitmap font sprite or,
 * for languages 3 and 4, with current_font.
 */
final class TextRenderer {
    /**
     * The 56 cells of the font sprite, left to right:
     * ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?¡¿'"-+/()%&#*Ñ
     * Lower case is drawn as upper case; accented letters as their base letter.
     */
    private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?¡¿'\"-+/()%&#*Ñ";
    private static final String ACCENTED = "ÁÉÍÓÚÀÂÊÔÃÕÇÜáéíóúàâêôãõçüñ";
    private static final String BASE = "AEIOUAAEOAOCUAEIOUAAEOAOCUÑ";

    /** Bengali (3) and Arabic (4) are offered in the language list. */
    static boolean offerBengali = true, offerArabic = true;
    /** System font for languages 3 and 4, set by GameCanvas. */
    static Font current_font;
    /** Height of the shown lines of the last prepared text. */
    static int textHeight;

    private static Vector lines = new Vector();
    private static int lineHeight;
    private static int visibleLines;
    private static int firstLine;

    private static boolean isComplex(byte language) {
        return language == 3 || language == 4;
    }

    private static int textWidth(String text, Sprite font, boolean complex) {
        return complex ? current_font.stringWidth(text) : text.length() * font.getWidth();
    }

    /**
     * Wraps text into lines no wider than width; '\n' and the two characters "\n" break a line.
     * As many lines as fit in height are shown (at least one), from the first.
     */
    static void prepareText(String text, Sprite font, int width, int height, byte language) {
        boolean complex = isComplex(language);
        lines.removeAllElements();
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            if (i == length || text.charAt(i) == '\n') {
                wrap(text.substring(start, i), font, width, complex);
                start = i + 1;
            } else if (text.charAt(i) == '\\' && i + 1 < length && text.charAt(i + 1) == 'n') {
                wrap(text.substring(start, i), font, width, complex);
                i++;
                start = i + 1;
            }
        }
        lineHeight = complex ? current_font.getHeight() : font.getHeight();
        visibleLines = height / lineHeight;
        if (visibleLines < 1) {
            visibleLines = 1;
        }
        firstLine = 0;
        textHeight = Math.min(visibleLines, lines.size()) * lineHeight;
    }

    /**
     * Adds one paragraph as lines, broken at spaces; a word longer than a line is cut.
     */
    private static void wrap(String paragraph, Sprite font, int width, boolean complex) {
        String line = null;
        int start = 0;
        int length = paragraph.length();
        while (start <= length) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = length;
            }
            String word = paragraph.substring(start, end);
            start = end + 1;
            String joined = line == null ? word : line + " " + word;
            if (textWidth(joined, font, complex) <= width) {
                line = joined;
                continue;
            }
            if (line != null) {
                lines.addElement(line);
            }
            while (word.length() > 1 && textWidth(word, font, complex) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && textWidth(word.substring(0, cut), font, complex) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        lines.addElement(line);
    }

    /**
     * Makes first (clamped to the text) the first shown line and returns it.
     */
    static byte scrollTo(byte first) {
        int last = lines.size() - visibleLines;
        firstLine = first > last ? last : first;
        if (firstLine < 0) {
            firstLine = 0;
        }
        return (byte) firstLine;
    }

    static boolean isAtTop() {
        return firstLine == 0;
    }

    static boolean isAtBottom() {
        return firstLine + visibleLines >= lines.size();
    }

    /**
     * Draws the shown lines of the last prepared text, the top at y; anchor 0 left of x, 1 centred
     * on x, 2 right of x.
     */
    static void drawText(Graphics g, Sprite font, int x, int y, byte anchor, byte language) {
        boolean complex = isComplex(language);
        if (complex) {
            g.setColor(0xFFFFFF);
            g.setFont(current_font);
        }
        int end = Math.min(firstLine + visibleLines, lines.size());
        for (int i = firstLine; i < end; i++) {
            String line = (String) lines.elementAt(i);
            int left = x;
            if (anchor == 1) {
                left -= textWidth(line, font, complex) >> 1;
            } else if (anchor == 2) {
                left -= textWidth(line, font, complex);
            }
            if (complex) {
                g.drawString(line, left, y, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int c = 0; c < line.length(); c++) {
                    int cell = glyph(line.charAt(c));
                    if (cell >= 0) {
                        font.setFrame(cell);
                        font.setPosition(left + c * font.getWidth(), y);
                        font.paint(g);
                    }
                }
            }
            y += lineHeight;
        }
    }

    /**
     * The font cell of a character, -1 when it has none (it still takes one cell of space).
     */
    private static int glyph(char c) {
        int accent = ACCENTED.indexOf(c);
        if (accent >= 0) {
            c = BASE.charAt(accent);
        } else if (c >= 'a' && c <= 'z') {
            c = (char) (c - 'a' + 'A');
        }
        return GLYPHS.indexOf(c);
    }
}
