/*
 * Shows conversation text from a linked list of ListNode pages in a rounded box three font lines
 * tall. Each page is word-wrapped and scrolls one line per key press. On each page, computeLayout
 * sets the sizes that splitLines needs, splitLines fills lineStarts, and drawBox draws the visible
 * window of lines. After the last line of a page the next page loads, and after the last page the
 * listener receives "GTB" with the selection. A checked page adds "Да" and "Неа" buttons that LEFT
 * and RIGHT toggle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextDialog implements Screen {

    public String text;
    public int width;
    public int textHeight;
    public byte lineCount;
    public byte scrollOffset = 0;
    /**
     * Line k runs from lineStarts[k] inclusive to lineStarts[k+1] exclusive. After splitting,
     * lineStarts[lineCount] holds text.length() as the end of the last line.
     */
    public int[] lineStarts;
    public byte boxHeight;

    // yes or no prompt
    public byte selection = 0;

    // gt object
    public ListNode page;
    public Callback listener;

    public TextDialog(ListNode node, Callback handler) {
        listener = handler;

        page = node;
        text = page.text;

        // computeLayout must run first, because splitLines wraps against the width it sets.
        computeLayout();
        splitLines();

        ScreenManager.instance.setScreen(this);
    }

    public void paint(Graphics g) {
        paintPage(g);
    }

    public void render(Canvas canvas) {
        Main.canvas.render();
        Main.canvas.flushGraphics();
    }

    /**
     * On a non-checked page, LEFT and RIGHT fall through to the default and scroll. On a checked
     * page they only move the selection.
     */
    public void onKey(byte key) {
        switch (key) {
            case Canvas.LEFT:
                if (page.checked) {
                    selectYes();
                    break;
                }
            case Canvas.RIGHT:
                if (page.checked) {
                    selectNo();
                    break;
                }
            // Every other key reaches this case, so on a checked page it also confirms. Once no
            // lines remain to scroll, advance moves on and eventually reports the selection.
            default:
                scrollDown();
                break;
        }
    }

    public void advance() {
        // next page
        if (page.next != null) {
            page = page.next;
            text = page.text;
            computeLayout();
            splitLines();
            // Reset so that each yes/no page starts on "Да".
            selection = 0;
        } else {
            // end of convo
            listener.onEvent("GTB", selection);
            // The listener may already have installed another screen, and this check keeps that
            // screen from being cleared.
            if (ScreenManager.instance.getScreen() == this) {
                ScreenManager.instance.setScreen(null);
            }
        }
    }

    /**
     * width leaves 8 px on each side. With a 12 px font the box is 36 + 24 = 60 px high, or 80 px
     * on a checked page with its button row.
     */
    public void computeLayout() {
        width = Main.canvas.getWidth() - 16;
        textHeight = Main.instance.font.getHeight() * 3;

        if (page.checked) {
            boxHeight = (byte) (textHeight + 16 + 8 + 8 + Main.instance.font.getHeight());
        } else {
            boxHeight = (byte) (textHeight + 16 + 8);
        }
    }

    public void scrollDown() {
        // Scrolls while lines remain below the three visible ones. With 5 lines, the first two
        // presses move the offset to 1 and 2, and the third press advances.
        if (lineCount > scrollOffset + 3) {
            ++scrollOffset;
        } else {
            // no more lines to scroll, move on
            advance();
        }
    }

    /**
     * linePxLeft is the width already used on the current line, and the word from lineStart to i
     * is measured with one space. If the word overflows but fits on its own, a new line starts at
     * lineStart, with the word as its used width plus 18 px when there is an icon. A word wider
     * than the whole line is never broken and stays on the current line. For example, width 100,
     * used 80 and a 30 px word give a new line with 30 used.
     */
    public int wrapLine(int linePxLeft, int lineStart, int i) {
        int wordLen = Main.instance.font.charWidth(' ') + Main.instance.font.charsWidth(text.toCharArray(), lineStart, i - lineStart);

        if (linePxLeft + wordLen > width) {
            // uh-oh, the word doesn't fit!
            // put it on a new line
            if (wordLen <= width) {
                ++lineCount;
                lineStarts[lineCount] = lineStart;
                if (page.itemId != -1) {
                    linePxLeft = 16 + 2 + wordLen;
                } else {
                    linePxLeft = wordLen;
                }
            }
        } else {
            linePxLeft += wordLen;
            // An exact fill breaks after the space at i, so the next line starts with 0 used, or
            // with the icon indent.
            if (linePxLeft == width) {
                ++lineCount;
                lineStarts[lineCount] = i + 1;
                if (page.itemId != -1) {
                    linePxLeft = 16 + 2;
                } else {
                    linePxLeft = 0;
                }
            }
        }
        return linePxLeft;
    }

    public static void drawDownArrow(Graphics g, int y) {
        TileImages.instance.drawTileRotated(g, (short) 46, Main.canvas.getWidth() / 2 - 16 / 2 - 1, y, 0);
    }

    public static void drawUpArrow(Graphics g, int y) {
        TileImages.instance.drawTileRotated(g, (short) 46, Main.canvas.getWidth() / 2 - 16 / 2 - 1, y - 4, 180);
    }

    public void splitLines() {
        try {
            int i;
            int linePxLeft = 0;

            int lineStart = 0; // inclusive
            int lineEnd = 0; // exclusive
            if (page.itemId != -1) {
                linePxLeft = 16 + 2;
            }
            scrollOffset = 0;
            lineCount = 0;
            // There is room for at most 29 lines plus the end marker. More lines throw out of
            // range, and the empty catch stops splitting with the lines found so far.
            lineStarts = new int[30];
            lineStarts[lineCount] = 0;

            for (i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == ' ') {
                    // we hit a space
                    lineEnd = i;
                    linePxLeft = wrapLine(linePxLeft, lineStart, lineEnd);
                    lineStart = lineEnd + 1;
                }
                // The last word has no trailing space, so it is flushed here, up to and including
                // the final character, and lineStarts then gets the text-length sentinel.
                if (i == text.length() - 1) {
                    // end of the text
                    linePxLeft = wrapLine(linePxLeft, lineStart, i + 1);
                    ++lineCount;
                    lineStarts[lineCount] = text.length();
                }
            }
        } catch (Exception e) {
        }
    }

    public void paintPage(Graphics g) {
        if (page.checked) {
            // yes or no
            drawButtons(g, "Да", "Неа");
        } else {
            drawBox(g);
        }
    }

    public void drawBox(Graphics g) {
        try {
            int oldColor = g.getColor();
            g.setFont(Main.instance.font);
            g.drawRoundRect(4, 4, width + 8, boxHeight, 16, 16);
            // The caller's color is restored after the fill, so the lines are drawn in it.
            g.setColor(0x00EBEBB1);
            g.fillRoundRect(4, 4, width + 8, boxHeight, 16, 16);
            g.setColor(oldColor);
            if (page.itemId != -1) {
                TileImages.instance.drawTileRotated(g, page.itemId, 6, 9, 0);
            }
            byte i;
            int x = 0;

            // Draws at most three lines starting at scrollOffset. The text starts right of the
            // icon when the page has one.
            for (i = 0; i < 3; ++i) {
                if (i < lineCount) {
                    if (page.itemId != -1) {
                        x = 16 + 10;
                    } else {
                        x = 8;
                    }
                    g.drawString(text.substring(lineStarts[scrollOffset + i], lineStarts[scrollOffset + i + 1]), x, 8 + 4 + i * Main.instance.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The arrow below the text marks that more lines remain past the visible three.
            if (lineCount > scrollOffset + 3) {
                drawUpArrow(g, textHeight + 8 + 4);
            }
        } catch (Exception e) {
        }
    }

    public void selectYes() {
        if (selection != 0) {
            selection = 0;
        }
    }

    public void selectNo() {
        if (selection != 1) {
            selection = 1;
        }
    }

    public void drawButtons(Graphics g, String selA, String selB) {
        drawBox(g);
        // The button row sits 8 px above the box bottom. "Да" starts at 16 px, "Неа" ends at
        // width, and the chosen one is framed 3 px outside its text.
        int y = boxHeight - 8 - Main.instance.font.getHeight();
        int wA = Main.instance.font.charsWidth(selA.toCharArray(), 0, selA.length());
        int wB = Main.instance.font.charsWidth(selB.toCharArray(), 0, selB.length());
        g.drawString(selA, 8 + 8, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(selB, width - wB, y, Graphics.TOP | Graphics.LEFT);
        if (selection == 0) {
            g.drawRect(8 + 8 - 3, y - 3, wA + 6, Main.instance.font.getHeight() + 6);
        } else {
            g.drawRect((width - wB) - 3, y - 3, wB + 6, Main.instance.font.getHeight() + 6);
        }
    }
}
