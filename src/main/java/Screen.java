import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The canvas: runs the frame loop, latches keys and pointer, draws text with the device font
// and reads the resource archives.
final class Screen extends Canvas {

    /**
     * Set by the constructor; refresh and maskOf go through it, so the canvas must be built before
     * either runs.
     */
    static Screen canvas;
    static GameScreen3 current;

    /**
     * Overwritten by the constructor and on every sizeChanged; keyMask compares the two.
     */
    static int screenWidth = 176;
    static int screenHeight = 176;
    // in landscape the battle's command column at the right is 14 px per icon
    static int leftIconCount = 1, rightIconCount = 2;

    // keys down now, and the masks latched for the current frame
    static long heldKeys;
    static long keyPressed, keyHeld, keyReleased;
    /**
     * The key callbacks add to these on the event thread. refresh takes and clears them under the
     * same lock, so a press made between two frames is seen exactly once.
     */
    private static long pressedSince, releasedSince;
    // keys pressed since the current screen's state began: only their release counts (the battle's target
    // waits for one, and the press that chose the command was before it)
    private static long armedKeys;
    private static int keyState;
    /**
     * Counts frames in a row with any key down, not only the key isPressed asks about.
     */
    private static int heldFrames;

    // pointer: phase 0 idle, 1 down, 2 drag, 3 released (4: pressed and released within one frame, seen as a
    // press in the next frame and as its release in the frame after)
    static int pointerX, pointerY, phase, pointerEvent;
    private static int pointerState;

    static long startTime;
    static int tick;
    private static int waitCount;
    static boolean soundOn = true, vibrateOn = true;

    static final String resourceRoot = "/";
    private static byte[] archive;
    private static int[] entryOffsets;
    private static String[] texts;
    // "%x" in a text stands for argument x, a base-36 digit (%c is 12, %n is 23)
    private static String[] textArgs = new String[36];
    private static int loadingBlock;

    static Font font;
    static int lineHeight;
    private static int textColor;

    Screen() {
        setFullScreenMode(true);
        canvas = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Touch devices get hint mode 0, keypad-only ones 1.
        GameScreen3.hintMode = hasPointerEvents() ? 0 : 1;
    }

    // One frame: input latch, touch areas, the current screen's state machine, paint.
    static void refresh() {
        // Same monitor the synchronized key and pointer callbacks hold.
        synchronized (canvas) {
            keyPressed = pressedSince;
            // A press joins the armed set before the release test, so a key pressed and released
            // between two frames still reports its release.
            armedKeys |= pressedSince;
            keyReleased = releasedSince & armedKeys;
            pressedSince = releasedSince = 0L;
            keyHeld = heldKeys;
            phase = pointerState == 4 ? 1 : pointerState;
            pointerEvent = phase;
            // Advance the latch: a press a frame has seen becomes a drag, and a release a frame
            // has seen goes idle.
            if (pointerState == 1) {
                pointerState = 2;
            } else if (pointerState == 3) {
                pointerState = 0;
            } else if (pointerState == 4) {
                pointerState = 3;
            }
        }
        // Counted after the latch, so the first frame with a key down gives 1; a frame with no key
        // down resets it to 0.
        heldFrames = heldKeys == 0L ? 0 : heldFrames + 1;
        tick++;
        GameScreen3.hitWidgets();
        // While waiting, input is latched and then dropped, so presses made during the wait never
        // reach a state machine.
        if (waitCount > 0) {
            waitCount--;
        } else if (current == null) {
            Game.walk();
        } else {
            int result = current.runStateMachine();
            current.syncIndex();
            Game.leave(result);
        }
        // Read after the state machine ran, so a press that moved it to a new state is disarmed
        // and its release is not reported to the new state.
        int state = current == null ? -1 : current == GameScreen2.battle ? BattleMenu.state : current.currentState;
        if (state != keyState) {
            armedKeys = 0L;
            keyState = state;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (loadingBlock != 0) {
            return;
        }
        if (current == null) {
            GameScreen3.paintMapView(g);
            GameScreen3.drawOverlay(g, true);
        } else {
            current.paint(g);
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (current != null) {
            current.update();
            if (current == GameScreen2.battle) {
                BattleMenu.layoutScreens();
            }
        }
    }

    /**
     * Runs the layout of sizeChanged with the size the canvas has now.
     */
    static void refreshScreen() {
        canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
    }

    // a block of loading (13: the battle's enemies): the canvas keeps its picture until the block ends
    static void beginBlock(int id) {
        loadingBlock = id;
    }

    static void endBlock(int id) {
        loadingBlock = 0;
    }

    static void resetTimers() {
        startTime = 0L;
    }

    // The loop keeps painting but runs no state machine for the next frames.
    static void waitFrames(int frames) {
        waitCount = frames;
    }

    static void setSoundAndVibration(boolean sound, boolean vibrate) {
        soundOn = sound;
        vibrateOn = vibrate;
    }

    // ---- keys ----

    private static long maskOf(int keyCode) {
        // Digits take bits 0 to 9; KEY_NUM0 is 48, so '5' (53) gives 1 << 5 = 0x20.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1L << (keyCode - KEY_NUM0);
        }
        // Raw codes -6 and -7 are tested before game actions, so they never map to one.
        if (keyCode == -6) {
            return 0x4000L;
        }
        if (keyCode == -7) {
            return 0x2000L;
        }
        switch (canvas.getGameAction(keyCode)) {
            case UP:
                return 0x20000L;
            case DOWN:
                return 0x40000L;
            case LEFT:
                return 0x8000L;
            case RIGHT:
                return 0x10000L;
            case FIRE:
                return 0x1000L;
        }
        // An unmapped key gives 0 and leaves every mask unchanged.
        return 0L;
    }

    protected synchronized void keyPressed(int keyCode) {
        long mask = maskOf(keyCode);
        heldKeys |= mask;
        pressedSince |= mask;
    }

    protected synchronized void keyReleased(int keyCode) {
        long mask = maskOf(keyCode);
        heldKeys &= ~mask;
        releasedSince |= mask;
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerState = 1;
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A drag before any frame saw the press keeps it a press, so the press is not lost.
        if (pointerState != 1) {
            pointerState = 2;
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A release before any frame saw the press becomes 4, so both are still delivered.
        pointerState = pointerState == 1 ? 4 : 3;
    }

    // The portrait mask, or the alternative one that turns the keypad for landscape.
    static long keyMask(long keys, long altKeys) {
        // A square screen counts as landscape.
        return screenWidth < screenHeight ? keys : altKeys;
    }

    // pressed in this frame
    static boolean keyPressed(long keys, long altKeys) {
        return (keyPressed & keyMask(keys, altKeys)) != 0L;
    }

    // held down
    static boolean keyDown(long keys, long altKeys) {
        return (keyHeld & keyMask(keys, altKeys)) != 0L;
    }

    // released in this frame
    static boolean wasReleased(long keys, long altKeys) {
        return (keyReleased & keyMask(keys, altKeys)) != 0L;
    }

    // pressed in this frame, or held long enough to repeat
    static boolean isPressed(long keys, long altKeys) {
        // Repeats on even hold counts above 6: frames 8, 10, 12 and so on.
        return keyPressed(keys, altKeys) || keyDown(keys, altKeys) && heldFrames > 6 && heldFrames % 2 == 0;
    }

    // ---- text ----

    static short[] encodeText(String text) {
        // Each char is kept as its 16-bit value, and decodeText reverses the cast exactly.
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (short) text.charAt(i);
        }
        return glyphs;
    }

    static String decodeText(short[] glyphs) {
        char[] chars = new char[glyphs.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) glyphs[i];
        }
        return new String(chars);
    }

    static String getText(int id) {
        if (texts == null) {
            // Loaded on the first call; ids must be below 2400.
            texts = new String[2400];
            try {
                InputStreamReader in = new InputStreamReader(Screen.class.getResourceAsStream(resourceRoot + "text.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                // Lines split on '\n' only; the last line needs no trailing newline.
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c != '\n') {
                        line.append((char) c);
                    } else {
                        addText(line.toString());
                        line.setLength(0);
                    }
                }
                addText(line.toString());
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unknown or out-of-range ids give "", never null.
        return id >= 0 && id < texts.length && texts[id] != null ? withArgs(texts[id]) : "";
    }

    // the text with its %-arguments filled in; a "%x" without an argument stays
    private static String withArgs(String text) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        // A '%' as the last character is copied unchanged, and "%%" has no digit, so it stays.
        // Example: "%0 HP" with argument 0 set to "25" gives "25 HP".
        for (int at = text.indexOf('%'); at >= 0 && at + 1 < text.length(); at = text.indexOf('%', from)) {
            // Radix 36 also takes upper case, so %C is slot 12 too.
            int slot = Character.digit(text.charAt(at + 1), 36);
            String arg = slot < 0 ? null : textArgs[slot];
            out.append(text.substring(from, at)).append(arg != null ? arg : text.substring(at, at + 2));
            from = at + 2;
        }
        return out.append(text.substring(from)).toString();
    }

    static void setTextArg(int slot, String value) {
        textArgs[slot] = value;
    }

    static void setTextArg(int slot, int textId) {
        // Resolved at this call, with that text's own arguments as they stand now.
        textArgs[slot] = getText(textId);
    }

    // "id<TAB>text", with \n for a line break
    private static void addText(String line) {
        int tab = line.indexOf('\t');
        // Lines with no tab or an empty id are skipped; the id must parse and be below 2400.
        if (tab > 0) {
            StringBuffer text = new StringBuffer(line.substring(tab + 1));
            for (int i = 0; i < text.length() - 1; i++) {
                // Drop the backslash, then the n now at i becomes the line break, so the two
                // characters turn into one.
                if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                    text.deleteCharAt(i);
                    text.setCharAt(i, '\n');
                }
            }
            texts[Integer.parseInt(line.substring(0, tab))] = text.toString();
        }
    }

    static short[] loadTextData(int id) {
        return encodeText(getText(id));
    }

    static int measureWidthRange(short[] glyphs, int from, int to) {
        int width = 0;
        // Both ends are inclusive; a 'to' past the end is clipped, but 'from' must be 0 or more.
        for (int i = from; i <= to && i < glyphs.length; i++) {
            if (glyphs[i] != '\n') {
                width += font.charWidth((char) glyphs[i]);
            }
        }
        return width;
    }

    static int measureWidth(short[] glyphs) {
        return measureWidthRange(glyphs, 0, glyphs.length - 1);
    }

    static int labelWidth(int textId) {
        return measureWidth(loadTextData(textId));
    }

    // 3 header shorts (line count, widest line, length), then per line its last index and its width
    static short[] wrapText(short[] glyphs, int width) {
        // Every line takes at least one glyph, so glyphs.length + 1 rows always suffice. Example
        // with 5 px glyphs and width 12: "ab cd" gives 2, 10, 5, then 2, 10 and 4, 10.
        short[] lines = new short[3 + 2 * (glyphs.length + 1)];
        int count = 0;
        int start = 0;
        while (start < glyphs.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < glyphs.length && glyphs[end] != '\n') {
                int w = font.charWidth((char) glyphs[end]);
                // end > start lets a glyph wider than the box stand alone on its line, so the
                // outer loop always advances.
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (glyphs[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            // Back up to the last space only when the width stopped the scan, not at a newline or
            // at the end.
            if (end < glyphs.length && glyphs[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // a word wider than the box, with no space in it, breaks before the character that does not fit
            int last = end >= glyphs.length ? glyphs.length - 1 : glyphs[end] == ' ' || glyphs[end] == '\n' ? end : end - 1;
            lines[3 + 2 * count] = (short) last;
            // Measured only up to end - 1, so a closing space or newline belongs to the line's
            // range but not to its width.
            lines[4 + 2 * count] = (short) measureWidthRange(glyphs, start, end - 1);
            if (lines[4 + 2 * count] > lines[1]) {
                lines[1] = lines[4 + 2 * count];
            }
            count++;
            start = last + 1;
        }
        short[] result = new short[3 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        result[0] = (short) count;
        result[2] = (short) glyphs.length;
        return result;
    }

    /**
     * Gives the number of lines the text takes at this width.
     */
    static int fitWidth(short[] glyphs, int width) {
        return wrapText(glyphs, width)[0];
    }

    // an RGB colour, or 0-5 from the palette (the battle's numbers and list tints)
    static void setColor(int color) {
        // Values below the palette length are always read as indices, so those few RGB colours
        // cannot be set directly.
        textColor = color < GameScreen3.palette.length ? GameScreen3.palette[color] : color;
    }

    // draws glyphs start..end (inclusive) at the anchor
    static void drawText(Graphics g, short[] glyphs, int x, int y, int start, int end, int anchor) {
        // Only the end is clipped; start must be a valid index.
        if (end >= glyphs.length) {
            end = glyphs.length - 1;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Horizontal anchoring measures only the range being drawn.
            x -= measureWidthRange(glyphs, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureWidthRange(glyphs, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical anchoring uses one line height.
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        g.setFont(font);
        g.setColor(textColor);
        for (int i = start; i <= end; i++) {
            if (glyphs[i] != '\n') {
                g.drawChar((char) glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth((char) glyphs[i]);
            }
        }
    }

    static void drawText(Graphics g, short[] glyphs, int x, int y, int anchor) {
        drawText(g, glyphs, x, y, 0, glyphs.length - 1, anchor);
    }

    static void drawName(Graphics g, String name, int x, int y) {
        drawText(g, encodeText(name), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // the line the text boxes (GameScreen3.drawTextBox) start from
    static int scrollLine;

    static void setScrollLine(int line) {
        scrollLine = line;
    }

    // text by id wrapped in the box, from the given line on
    static void drawWrapped(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        drawWrapped(g, loadTextData(id), x, y, w, h, firstLine, anchor);
    }

    static void drawWrapped(Graphics g, short[] glyphs, int x, int y, int w, int h, int firstLine, int anchor) {
        short[] lines = wrapText(glyphs, w);
        // The lines left from firstLine, cut to what fits in h; none are drawn when firstLine is
        // past the last line.
        int count = lines[0] - firstLine;
        if (count * lineHeight > h) {
            count = h / lineHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - count * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - count * lineHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        // The first glyph after the end of line firstLine - 1, whose last index is stored at 3 + 2
        // * (firstLine - 1).
        int start = firstLine == 0 ? 0 : lines[1 + 2 * firstLine] + 1;
        for (int line = firstLine; line < firstLine + count; line++) {
            // Each line is anchored on its own, so centred lines are centred one by one; the block
            // is already placed vertically.
            drawText(g, glyphs, x, y, start, lines[3 + 2 * line], anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP);
            start = lines[3 + 2 * line] + 1;
            y += lineHeight;
        }
    }

    // ---- resource archives: u16 count, count + 1 u32 offsets, then the entries ----

    static void openResource(String name, String root) {
        try {
            InputStream in = Screen.class.getResourceAsStream(root + name);
            DataInputStream data = new DataInputStream(in);
            // Offsets count from the first byte after the header, and the last one is the data
            // size.
            int count = data.readUnsignedShort();
            entryOffsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                entryOffsets[i] = data.readInt();
            }
            // The whole archive stays in memory until finishLoading.
            archive = new byte[entryOffsets[count]];
            data.readFully(archive);
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On a failure archive is null, and entryOffsets may hold a partly read table.
            archive = null;
        }
    }

    static byte[] readResource(int index) {
        // index runs from 0 to count - 1; the copy leaves the archive unchanged.
        byte[] entry = new byte[entryOffsets[index + 1] - entryOffsets[index]];
        System.arraycopy(archive, entryOffsets[index], entry, 0, entry.length);
        return entry;
    }

    static void finishLoading() {
        // Drops both references so the collector can free them; readResource needs another
        // openResource after this.
        archive = null;
        entryOffsets = null;
        System.gc();
    }
}
