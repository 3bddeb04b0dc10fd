/*
 * Runs the title and new-game front end as a state machine keyed by the inherited currentState.
 * runStateMachine handles one step per call and picks the next state by writing previousState,
 * which syncIndex uses to rebuild the touch widgets through layoutScreen. paint then draws
 * whatever the current state needs. loadTables fills the shared lookup tables, and initSaveSlots
 * fills the save list. Static fields carry the name editor's state (nameBuffer, cursorPos,
 * minChar, maxChar, nameStrip) and the text reader's state (textData, wrappedText, pageStarts,
 * currentLine, visibleChars) between runStateMachine and paint. layoutText must run before
 * paintText, because paintText indexes pageStarts and wrappedText.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScreen3 {

    /**
     * Fade level for the text fade-out in state 16. State 14 sets it to 255, and each state-16
     * step subtracts 6, so it reaches zero on the 43rd step (255 - 6*42 = 3, then -3 clamps to 0).
     * paint turns it into the tint colour.
     */
    private int fadeAlpha;

    /**
     * Highlighted party slot on the naming screen, kept in 0..3 by clamping rather than wrapping.
     * Touch and keys both set it, paint places the cursor icon from it, and confirming copies it
     * into editSlot.
     */
    private static int selectedSlot = 0;
    /**
     * Index of the save shown in the load list. State 19 keeps it equal to itemMenu.selectedIndex
     * and sends control back to state 18 whenever the two differ.
     */
    private static int partyIndex = 0;
    /**
     * Encoded name of each of the four members, built when the editor opens; on confirm only the
     * editSlot entry is replaced.
     */
    private static short[][] nameGlyphs = null;
    /**
     * Encoded form of nameBuffer[0..cursorPos], rebuilt by measureName after every edit and drawn
     * by paint in state 10.
     */
    private static short[] nameStrip;
    /**
     * Six-character edit buffer; positions after the cursor hold spaces and are left out of
     * nameStrip and out of the stored name.
     */
    private static char[] nameBuffer;
    /**
     * Pixel width of nameStrip, used both to centre the name in its box and to place the up and
     * down buttons over the cursor letter.
     */
    private static int nameWidth;
    /**
     * Cursor position in nameBuffer, kept in 0..5 by the left and right handlers; it also sets the
     * length of the name (cursorPos + 1 characters).
     */
    private static int cursorPos;
    /**
     * Member index whose name is being edited; it holds the value of selectedSlot from when the
     * editor opened.
     */
    private static int editSlot;
    /**
     * Lowest letter the cursor position may hold: 'A' at position 0 and 'a' elsewhere, set by
     * setCharRange.
     */
    private static char minChar;
    /**
     * Highest letter for the cursor position; stepping past it wraps back to minChar.
     */
    private static char maxChar;
    /**
     * Time of the last accepted key step in the editor; a held key is accepted again only after
     * 200 ms have passed since this time.
     */
    private static long lastKeyTime;
    /**
     * Direction of the last held key: -1 none, 0 left, 1 right, 2 up, 3 down. A change of
     * direction restarts the repeat timer, so the new key acts at once.
     */
    private static int lastKeyDir;
    /**
     * Number of lines that fit in the text panel, computed as panel height / lineHeight.
     */
    private static int linesPerPage = 0;
    /**
     * Number of wrapped lines, derived from the wrapped array's length as (length - 3) / 2.
     */
    private static int lineCount = 0;
    /**
     * Line being revealed. Lines before it on the page are drawn in full, and it runs up to
     * lineCount once all text has shown.
     */
    private static int currentLine = 0;
    /**
     * Page currently shown; it indexes pageStarts, so it must stay below pageCount.
     */
    private static int pageIndex = 0;
    /**
     * Number of pages, rounded up so that a partly filled last page still counts.
     */
    private static int pageCount = 0;
    /**
     * Time of the last reveal step; the text reader adds two characters only when more than 100 ms
     * have passed since this time.
     */
    private static long lastScrollTime = 0;
    /**
     * Absolute character index into textData up to which the line at currentLine is drawn;
     * paintText compares it with each line's end index.
     */
    private static int visibleChars = 0;
    /**
     * Wrap width that wrappedText was built for. Together with textHeight it decides whether
     * layoutText must wrap again; state 16 resets it to 0.
     */
    private static int textWidth = 0;
    /**
     * Panel height used for the last layout; it is also the height that paintText centres short
     * text within.
     */
    private static int textHeight = 0;
    /**
     * Encoded source text for the reader; null means no text is loaded, and layoutText then does
     * nothing.
     */
    private static short[] textData = null;
    /**
     * Set when a reveal step or layout has happened and cleared by paintText, so the reveal in
     * state 14 advances at most once per painted frame.
     */
    private static boolean scrolling = false;
    /**
     * Wrap result. From index 3 on it holds two shorts per line: the line's last character index
     * in textData and the line's pixel width. Line n's pair starts at 2*n + 3.
     */
    private static short[] wrappedText = null;
    /**
     * Start line of each page plus one extra entry equal to lineCount, so page p spans
     * pageStarts[p] up to pageStarts[p+1] - 1.
     */
    private static int[] pageStarts = null;

    /**
     * Static flag to track if GameScreen is active.
     */
    static boolean active;

    /**
     * Story list menu for debug/skip functionality.
     */
    private static GridMenu storyList;

    /**
     * Story entry names listed in the story select menu.
     */
    private static String[] storyNames = {
        "01_Altair_V1",
        "02_Gatrea_V1",
        "03_Fynn_V1",
        "04_Fynn_passage",
        "05_Altair_Minwu_joins_party",
        "06_Paloom_V1",
        "07_Poft_V1",
        "08_Salamand_V1",
        "09_Semitt_Falls_V1",
        "10_Semitt_Falls_rescue_Paul",
        "11_Semitt_Falls_Sergeant_boss",
        "12_Altair_give_Mithril_to_Tobul",
        "13_Bafsk_V1",
        "14_Bafsk_Cave_Dreadnought_lifts_off",
        "15_Bafsk_Cave_get_the_Pass",
        "16_Altair_Minwu_leaves_party",
        "17_Salamand_Josef_joins_party",
        "18_Semitt_Falls_get_snowcraft",
        "19_Snow_Cavern_V1",
        "20_Snow_Cavern_Beaver_dialogue",
        "21_Snow_Cavern_Adamantoise_boss",
        "22_Snow_Cavern_Borghen_boss",
        "23_Kashuan_Keep_use_Godess_Bell",
        "24_Kashuan_Keep_Gordon_joins_party",
        "25_Kashuan_Keep_Red_Soul_boss",
        "26_Kashuan_Keep_use_Egil_Torch",
        "27_Chocobo_Forest_V1",
        "28_Altair_V2",
        "29_Dreadnought_V1",
        "30_Dreadnought_saving_princess",
        "31_Dreadnought_use_Sunfire",
        "32_Altair_Gordon_leaves_party",
        "33_Leila_joins_party",
        "34_Castle_Deist_V1",
        "35_Castle_Deist_talk_to_Wyvern",
        "36_Deist_Cavern_Chimera_boss",
        "37_Altair_Lamia_Queen_boss",
        "38_Coliseum_Behemoth_boss",
        "39_Coliseum_escape_from_prison",
        "40_Rebel_Camp",
        "41_Castle_Fynn_Leila_rejoins_party",
        "42_Castle_Fynn_Gottos_boss",
        "43_Castle_Fynn_dungeon",
        "44_Mysidia_white_mask_temple",
        "45_Tropical_Island_V1",
        "46_Tropical_Island_secret_town",
        "47_Tropical_Island_Big_Horn_boss",
        "48_Cave_of_Mysidia_doppelganger",
        "49_Cave_of_Mysidia_Crystal_Rod",
        "50_Water_Whirlpool_lose_Leila",
        "51_Leviatan_Ricard_joins_party",
        "52_Leviatan_Roundworm_boss",
        "53_Enter_Mysidian_Tower_animation",
        "54_Mysidian_Tower_Fire_Gigas",
        "55_Mysidian_Tower_Ice_Gigas",
        "56_Mysidian_Tower_Thunder_Gigas",
        "57_Mysidian_Tower_Minwu_dies",
        "58_Mysidian_Tower_Ultima_room",
        "59_Castle_Fynn_Mirror_room",
        "60_Enter_Cyclone_animation",
        "61_Cyclone_Emperor_boss",
        "62_Paul_house_get_Airship",
        "63_Castle_Palamecia_trap_floor",
        "64_Castle_Palamecia_Leon",
        "65_Enter_Jade_Passage_animation",
        "66_Waterfall_secret_shop",
        "67_Castle_Deist_get_Excalibur",
        "68_Pandaemonium_Zombie_Borghen",
        "69_Pandaemonium_Tiamat",
        "70_Pandaemonium_Beelzebub",
        "71_Pandaemonium_Astaroth",
        "72_Pandaemonium_Emperor",
        "Test_cursed_character",
        "Test_dead_character",
        "Test_poisoned_character",
        "Test_stoned_character",
        "Test_toad_character",
        "Test_ach1",
        "Test_ach2",
        "Test_allitems"
    };

    /**
     * Constructor
     */
    public GameScreen() {
        // Marks the screen as active through a static flag, which stays set for every instance.
        active = true;
    }

    /**
     * Reads a short-based lookup table from a packed resource. The first two unsigned shorts are the column and row
     * counts, followed by one type code per column; each cell is read according to its column's type code. If an
     * unknown type code is found, null is returned.
     *
     * @param id Resource index of the table.
     * @return The table in row-major order, or null.
     */
    private static short[] readShortTable(int id) {
        // Loads the whole resource as bytes; the stream helpers below then read from it through
        // the shared stream position.
        byte[] data = Screen.readResource(id);
        Object reserved = null;
        // Points the shared stream reader at this table. readUnsignedShort, readByte and readShort
        // all advance the same cursor, so the header must be read before the cells.
        setStreamData(data);
        int cols = readUnsignedShort();
        int rows = readUnsignedShort();

        // Cells are stored row-major: with 3 columns and 2 rows there are 6 shorts, and row 1,
        // column 2 lands at index 1*3 + 2 = 5.
        short[] table = new short[rows * cols];
        int[] types = new int[cols];
        for (int c = 0; c < cols; c++) {
            // Reads one type code per column, so every row of that column is decoded the same way.
            types[c] = readByte();
        }

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;
                if (types[c] == 0) {
                    // Type 0 reads the raw byte directly from streamData and advances streamPos
                    // itself; the cast from byte to short keeps the sign.
                    table[idx] = (short) streamData[streamPos++];
                } else if (types[c] == 1) {
                    table[idx] = (short) readByte();
                } else if (types[c] == 2) {
                    table[idx] = (short) readShort();
                } else if (types[c] == 3) {
                    // Type 3 values above 32767 wrap to negative when stored as a short (40000
                    // becomes -25536), so readers must mask with 0xFFFF to get the value back.
                    table[idx] = (short) readUnsignedShort();
                } else {
                    // Any unknown type code drops the whole table. In loadTables the field then
                    // stays null, so a later call tries again.
                    return null;
                }
            }
        }
        // Detaches the stream data so that the next reader starts fresh.
        setStreamData((byte[]) null);
        return table;
    }

    /**
     * Wraps the cached text to fit within the current panel inner width, and calculates how many lines fit on each
     * page based on panel height. Recomputed only when the wrap width, panel height, or source text has changed. Also
     * resets scroll state back to the first page.
     */
    private static void layoutText() {
        // Leaves a 5-pixel margin on each side, matching the 5 added to lineX in paintText.
        int wrapWidth = Screen.screenWidth - 10;
        // Subtracts two 5-pixel margins and a 37- or 40-pixel strip from the screen height. 37 is
        // used only in portrait with a height of 300 or less, so 240x320 gives 320 - 10 - 40 =
        // 270.
        int panelHeight = Screen.screenHeight - 5 * 2 - (
                Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40
        );
        int width = wrapWidth;
        if (textData != null) {
            // Scroll state restarts on the first page with nothing revealed, even when the cached
            // wrap is reused below.
            scrolling = true;
            currentLine = 0;
            pageIndex = 0;
            visibleChars = 0;
            // Wraps again only when the size changed or no wrap exists. State 16 nulls wrappedText
            // and zeroes textWidth, so newly loaded text is always wrapped.
            if (textWidth != width || textHeight != panelHeight || wrappedText == null) {
                textWidth = width;
                textHeight = panelHeight;
                wrappedText = Screen.wrapText(textData, width);
                lineCount = (wrappedText.length - 3) / 2;
                linesPerPage = panelHeight / Screen.lineHeight;
                // Ceiling division: 23 lines at 10 per page gives (23 + 9) / 10 = 3 pages.
                pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
                // The extra last entry lets pageStarts[pageIndex + 1] be read for the final page;
                // with 23 lines and 10 per page the array is {0, 10, 20, 23}.
                pageStarts = new int[pageCount + 1];
                pageStarts[pageCount] = lineCount;

                for (int page = 0; page < pageCount; page++) {
                    pageStarts[page] = page * linesPerPage;
                }
            }
        }
    }

    /**
     * Renders the current text page onto the given Graphics.
     *
     * Lines are drawn centered horizontally within the panel. If the total line count is less than one full page, text
     * is additionally vertically centered. The last visible line is clipped to visibleChars to produce a scrolling
     * reveal effect.
     *
     * @param graphics Target graphics context.
     * @param visible  Unused flag.
     * @param x        Unused X origin.
     * @param y        Y draw origin in pixels.
     */
    private static void paintText(Graphics graphics, boolean visible, int x, int y) {
        // Draws the page's lines up to currentLine but never past the page's last line, so a
        // reveal that has moved on to the next page still shows this page in full.
        int lastLine = currentLine;
        int start = 0;
        int firstLine = pageStarts[pageIndex];
        int pageEnd = pageStarts[pageIndex + 1] - 1;
        if (lastLine >= pageEnd) {
            lastLine = pageEnd;
        }

        // Text shorter than one page is centred vertically. With textHeight 270, 3 lines and
        // lineHeight 16, y becomes 5 + (270 - 48) / 2 = 116.
        if (lineCount < linesPerPage) {
            y = 5 + (textHeight - lineCount * Screen.lineHeight) / 2;
        }

        // When nothing on the page has been reached yet, no text is drawn, but scrolling is still
        // cleared so the reveal can go on.
        if (lastLine < firstLine) {
            scrolling = false;
        } else {
            if (firstLine != 0) {
                // The first character of the page is one past the end index of the previous line,
                // whose pair starts at 2*(firstLine - 1) + 3.
                start = wrappedText[2 * firstLine - 2 + 3] + 1;
            }

            // Resets the clip to the full screen before drawing, so text is not cut by a clip left
            // by earlier drawing.
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            for (int line = firstLine; line <= lastLine; line++) {
                int entry = (line << 1) + 3;
                // Centres each line in the panel using its stored pixel width: a 100-pixel line in
                // a 230-pixel panel starts at 5 + 65 = 70.
                int lineX = 5 + (textWidth - wrappedText[entry + 1]) / 2;
                int end = wrappedText[entry];
                // Only the line being revealed is cut at visibleChars; earlier lines on the page
                // are drawn up to their stored end.
                if (line == lastLine && end > visibleChars) {
                    end = visibleChars;
                }

                Screen.drawText(graphics, textData, lineX, y, start, end, 20);
                y += Screen.lineHeight;
                // Each following line starts one character past the previous line's end index.
                start = wrappedText[entry] + 1;
            }

            // Clearing the flag after drawing lets runStateMachine take the next reveal step,
            // which ties the reveal speed to frames that were actually painted.
            scrolling = false;
        }
    }

    /**
     * Returns true if the scroll cursor has reached or passed the end of the current page's line range.
     */
    private static boolean isPageFinished() {
        boolean finished = false;
        // A page is finished once currentLine reaches the next page's start line; for the last
        // page that start is lineCount.
        if (currentLine >= pageStarts[pageIndex + 1]) {
            finished = true;
        } else {
            finished = false;
        }

        return finished;
    }

    /**
     * Loads the data blocks and the lookup tables from the "tbl" resource.
     */
    public static void loadTables() {
        // Every read below uses the "tbl" resource until finishLoading.
        Screen.openResource("tbl", Screen.resourceRoot);
        // The ten data blocks from resources 0-9 are reloaded on every call, unlike the tables
        // below. State 7 reads member data from blocks 0, 1, 2 and 9.
        GameScreen3.dataBlocks = new byte[10][];

        for (int block = 0; block < 10; block++) {
            GameScreen3.dataBlocks[block] = Screen.readResource(block);
        }

        // Each table is loaded only while its field is null, so repeated calls keep tables already
        // in memory. Resource ids run from 10 to 26 in field order.
        if (GameScreen3.itemTable == null) {
            GameScreen3.itemTable = readShortTable(10);
        }

        if (GameScreen3.weaponTable == null) {
            GameScreen3.weaponTable = readShortTable(11);
        }

        if (GameScreen3.gearTable == null) {
            GameScreen3.gearTable = readShortTable(12);
        }

        if (GameScreen3.skillTable == null) {
            GameScreen3.skillTable = readShortTable(13);
        }

        if (GameScreen3.effectTable == null) {
            GameScreen3.effectTable = readShortTable(14);
        }

        if (GameScreen3.enemyTable == null) {
            GameScreen3.enemyTable = readShortTable(15);
        }

        if (GameScreen3.kindTable == null) {
            GameScreen3.kindTable = readShortTable(16);
        }

        if (GameScreen3.dropTable == null) {
            GameScreen3.dropTable = readShortTable(17);
        }

        if (GameScreen3.enemyActionTable == null) {
            GameScreen3.enemyActionTable = readShortTable(18);
        }

        if (GameScreen3.expTable == null) {
            GameScreen3.expTable = readShortTable(19);
        }

        if (GameScreen3.modifierTable == null) {
            GameScreen3.modifierTable = readShortTable(20);
        }

        if (GameScreen3.locationTable == null) {
            GameScreen3.locationTable = readShortTable(21);
        }

        if (GameScreen3.shopStock == null) {
            GameScreen3.shopStock = readShortTable(22);
        }

        if (GameScreen3.spriteTable == null) {
            GameScreen3.spriteTable = readShortTable(23);
        }

        if (GameScreen3.spriteTable24 == null) {
            GameScreen3.spriteTable24 = readShortTable(24);
        }

        if (GameScreen3.charGenStats == null) {
            GameScreen3.charGenStats = readShortTable(25);
        }

        if (GameScreen3.spriteTable26 == null) {
            GameScreen3.spriteTable26 = readShortTable(26);
        }

        if (GameScreen3.rawData27 == null) {
            // Resource 27 is kept as raw bytes, without the column and type decoding of
            // readShortTable.
            GameScreen3.rawData27 = Screen.readResource(27);
        }

        // Ends the loading that openResource began; it must come after the last read.
        Screen.finishLoading();
    }

    /**
     * Resets the menu state, initializing text data for certain states, and opens the corresponding screen.
     */
    public final void update() {
        // Clears the menu state before a state-specific re-initialisation and before the layout is
        // rebuilt.
        this.resetMenuState();

        if (this.currentState == 38) {
            // Reopens the option topic picked in the settings list, so the topic page is built
            // again for the current screen size.
            this.openTopic(this.optionMenu.selectedIndex);
        } else if (this.currentState == 14) {
            // Text is wrapped again only if the panel size changed, but the reader always restarts
            // from the first page with nothing shown.
            layoutText();
        } else if (this.currentState == 16) {
            // A fade level of zero makes the next state-16 step finish the fade at once, because 0
            // - 6 is already at or below zero.
            this.fadeAlpha = 0;
        }

        // Registers the touch widgets for the state that is current now.
        layoutScreen(this.currentState);
        // Asks the screen to repaint; states 10 and 11 also rebuild their dimmed backdrop when
        // this is set.
        this.needsRedraw = true;
    }

    /**
     * Draws the default background with solid white fill and corner crest icons.
     *
     * @param graphics
     */
    private static void paintBackground(Graphics graphics) {
        // Fills the screen with white (0xFFFFFF) before the crest icons are drawn on top.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Frame 0 is placed at the horizontal centre, a thirty-second of the height down; frame 1
        // is placed at the left edge at the bottom of the screen.
        GameScreen3.titleIcons.draw(graphics, 0, Screen.screenWidth / 2, Screen.screenHeight / 32);
        GameScreen3.titleIcons.draw(graphics, 1, 0, Screen.screenHeight);
    }

    /**
     * Loads every party slot, then lays out the main panels and builds the panel structure.
     */
    public static void initSaveSlots() {
        // Every entry of saves is replaced by a fresh load of its slot number, so the list matches
        // the stored data.
        for (int slot = 0; slot < GameScreen3.saves.length; slot++) {
            GameScreen3.saves[slot] = GameScreen3.loadSave(slot);
        }

        // The main panels are laid out from the loaded saves before buildPanels builds the panel
        // structure.
        GameScreen3.layoutMainPanels();
        GameScreen3.buildPanels();
    }

    /**
     * Syncs the widget index, triggering a layout rebuild when currentState differs from previousState.
     */
    public final void syncIndex() {
        // The layout is built for the pending state before the parent syncIndex runs, so the touch
        // areas are ready when that state first handles input.
        if (this.currentState != this.previousState) {
            layoutScreen(this.previousState);
        }

        super.syncIndex();
    }

    /**
     * Rebuilds the widget layout for the given state. Resets menu flags and scroll offsets, then adds the appropriate
     * widget rectangles for each menu context.
     *
     * @param state State code that selects the layout.
     */
    private static void layoutScreen(int state) {
        // Clears selection flags, hover and press marks, so no widget from the previous layout
        // stays highlighted in the new one.
        GameScreen3.clearSelectionFlags();
        GameScreen3.hoverWidget = 0;
        GameScreen3.pressedWidget = 0;
        int widget = 0;
        switch (state) {
            case 9: {
                GameScreen3.setLayout(12);
                // Spreads the free height into five gaps around four 28-pixel rows above the
                // 52-pixel bottom bar. A 320-pixel-high screen gives (320 - 52 - 112) / 5 = 31.
                int gap = (Screen.screenHeight - 52 - 112) / 5;
                // Starts the first widget above its row so that the 37- or 40-pixel widget sits
                // centred on the 28-pixel row. `a - 28 >> 1` parses as `(a - 28) >> 1`, so with 40
                // and a gap of 31 the first y is 31 - 6 = 25.
                int y = gap - (
                        (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) - 28 >> 1
                );
                // Creates 4 clickable rectangles for each slot.
                for (int slot = 0; slot < 4; slot++) {
                    // Each slot widget starts at x 49 and ends before the side panel, which is 80
                    // pixels wide in portrait and 150 in landscape. A 240-pixel portrait screen
                    // gives 240 - 80 - 5 - 28 - 16 = 111.
                    GameScreen3.addWidget(
                            widget++,
                            49,
                            y,
                            Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 28 - 16,
                            Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                            20512L,
                            20512L,
                            0
                    );
                    // The step simplifies to gap + 28, the same row pitch paint uses for names: 40
                    // + 31 - 12 = 59.
                    y += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) + gap
                            - ((Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40)
                            - 28);
                }

                // Bottom bar widget. It spans the width up to where the back button starts and
                // carries mask 1L, the key that state 9 tests for the duplicate-name check.
                GameScreen3.addWidget(
                        widget++,
                        0,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - (Screen.screenHeight <= 300 ? 37 : 40) - 10
                                : Screen.screenWidth - 50,
                        52,
                        1L,
                        1L,
                        169
                );
                // Back button in the bottom-right corner. Its 8192 mask is the one every back
                // handler in runStateMachine tests with keyPressed.
                GameScreen3.addWidget(
                        widget,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - (Screen.screenHeight <= 300 ? 37 : 40) - 10
                                : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                break;
            }
            case 10:
                // name edit panel
                GameScreen3.setLayout(6);
                // Left arrow beside the name box, whose left edge is at (w - w/2) / 2. State 10
                // finds it again by these masks to enable or disable it.
                GameScreen3.addWidget(
                        2,
                        Screen.screenWidth < Screen.screenHeight ?
                                ((Screen.screenWidth - Screen.screenWidth / 2) / 2 - (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ))
                                : ((Screen.screenWidth - Screen.screenWidth / 2) / 2 - 40),
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight / 4 + 19 - (Screen.screenHeight <= 300 ? 37 : 40) / 2)
                                : (Screen.screenHeight / 4 + 19 - 20),
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        32784L,
                        32772L,
                        0
                );
                // Right arrow past the box. Its masks 0x10040 and 0x10100 equal the 65600 and
                // 65792 that state 10 looks up to enable or disable it.
                GameScreen3.addWidget(
                        3,
                        (Screen.screenWidth - Screen.screenWidth / 2) / 2 + Screen.screenWidth / 2,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight / 4 + 19 - (Screen.screenHeight <= 300 ? 37 : 40) / 2)
                                : (Screen.screenHeight / 4 + 19 - 20),
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight <= 300 ? 37 : 40)
                                : 40,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        0x10040L,
                        0x10100L,
                        0
                );
                // Widget below the right arrow. Its width is the 37- or 40-pixel size plus 10 in
                // portrait and 0 in landscape; paint centres sprite 265 on it.
                GameScreen3.addWidget(
                        4,
                        (Screen.screenWidth - Screen.screenWidth / 2) / 2 + Screen.screenWidth / 2,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight / 4 + 19 - (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ) / 2 + (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ))
                                : (Screen.screenHeight / 4 + 19 - 20 + 40),
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 0,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        4096L,
                        4096L,
                        0
                );
                // Back button for the editor. Widgets 0 and 1 (up and down) are not added here:
                // state 10 adds them on every step, because their x follows the cursor.
                GameScreen3.addWidget(
                        5,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - (Screen.screenHeight <= 300 ? 37 : 40) - 10
                                : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                // The cursor starts on the first letter, so the left button begins disabled.
                GameScreen3.disableWidget(GameScreen3.findWidget(32784L, 32772L));
                break;
            case 5:
                // the main menu takes no touch areas: those of the screen it came back from go
                GameScreen3.setLayout(0);
                break;
            case 11:
            case 21:
            case 23:
                // These three states show only a back button in the bottom-right corner.
                GameScreen3.setLayout(1);
                GameScreen3.addWidget(
                        0,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (
                                Screen.screenHeight <= 300 ? 37 : 40
                        ) - 10 : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                break;
            case 14:
            case 15:
                GameScreen3.setLayout(1);
                // A single 40x40 widget in the bottom-left corner, 46 pixels above the bottom
                // edge; its 20512 mask is the key state 14 tests to advance the text.
                GameScreen3.addWidget(0, 6, Screen.screenHeight - 40 - 1 * 5 - 1, 40, 40, 20512L, 20512L,
                        -2147483565);
                break;
            case 19:
                GameScreen3.setLayout(1);
                GameScreen3.addWidget(
                        0,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (
                                Screen.screenHeight <= 300 ? 37 : 40
                        ) - 10 : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                break;
            case 25:
                // The grid layout comes entirely from the shared grid code.
                GameScreen3.layoutGrid();
                break;
            case 26:
                GameScreen3.setLayout(1);
                GameScreen3.addWidget(
                        0,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (
                                Screen.screenHeight <= 300 ? 37 : 40
                        ) - 10 : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                break;
            case 38:
                GameScreen3.setLayout(3);
                // Scroll-up widget, centred horizontally at y 29. Its masks 0x20004 and 0x20040
                // equal the 131076 and 131136 keys that state 38 tests for scrolling up.
                GameScreen3.addWidget(
                        0,
                        Screen.screenWidth < Screen.screenHeight ?
                                (0 + (Screen.screenWidth - (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                )) / 2)
                                : (0 + (
                                (Screen.screenWidth - 40) / 2)),
                        29,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight <= 300 ? 37 : 40)
                                : 40,
                        Screen.screenWidth < Screen.screenHeight ?
                                (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ) < 25 ? 25 : (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                )
                                : 40,
                        0x20004L,
                        0x20040L,
                        0
                );
                // Scroll-down widget near the bottom, at y = h - 5 - size. Its masks equal the
                // 262400 and 262160 down keys tested in state 38.
                GameScreen3.addWidget(
                        1,
                        Screen.screenWidth < Screen.screenHeight ?
                                (0 + (Screen.screenWidth - (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                )) / 2)
                                : (0 + (
                                (Screen.screenWidth - 40) / 2)),
                        Screen.screenWidth < Screen.screenHeight ?
                                (24 + (Screen.screenHeight - 24) - (
                                        5 + (Screen.screenHeight <= 300 ? 37 : 40)
                                ))
                                : (24 + (Screen.screenHeight - 24) - (
                                5 + 40)),
                        Screen.screenWidth < Screen.screenHeight ?
                                (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ) < 35 ? 35 : (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                )
                                : 40,
                        Screen.screenWidth < Screen.screenHeight ?
                                (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ) < 35 ? 35 : (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                )
                                : 40,
                        0x40100L,
                        0x40010L,
                        0
                );
                GameScreen3.addWidget(
                        2,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - (Screen.screenHeight <= 300 ? 37 : 40) - 10
                                : Screen.screenWidth - 50,
                        Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 50,
                        52,
                        8192L,
                        8192L,
                        0
                );
                // Sets the scroll buttons to match the current scroll position as soon as the
                // layout exists.
                GameScreen3.updateScrollButtons();
        }

    }

    /**
     * Runs one step of the state machine for currentState and returns -1, except in state 29,
     * which returns 1 after releasing the menu resources. The next state is chosen by writing
     * previousState; many states only prepare and then move on to an input state.
     */
    public final int runStateMachine() {
        // Selection flags are cleared and input turned off at the start of every step; the
        // handlers below then act only on keys and touches reported for this step.
        GameScreen3.clearSelectionFlags();
        GameScreen3.enableInput(false);

        switch (this.currentState) {
            case 25:
                // The settings grid is reset at the start of each step in its state, before its
                // input is handled.
                GameScreen3.resetMenu();
                break;
        }

        int returnValue = -1;

        switch (this.currentState) {
            case 0:
                // Opens the "v" resource and creates the icon sets.
                Screen.openResource("v", Screen.resourceRoot);

                if (GameScreen3.titleIcons == null) {
                    // Each icon set is created only while its field is null, so returning to state
                    // 0 (state 30 does this) reuses the existing sets.
                    GameScreen3.titleIcons = GameScreen3.createIconSet(-1, 16, 17, -1);
                }

                if (GameScreen3.iconSet18 == null) {
                    GameScreen3.iconSet18 = GameScreen3.createIconSet(-1, 18, 19, -1);
                }

                if (GameScreen3.memberIcons == null) {
                    GameScreen3.memberIcons = GameScreen3.createIconGrid(54, 0, 1);
                }

                if (GameScreen3.cursorIcons == null) {
                    GameScreen3.cursorIcons = GameScreen3.createIconGrid(55, 2, 3);
                }

                if (GameScreen3.itemIcons == null) {
                    GameScreen3.itemIcons = GameScreen3.createIconGrid(56, 6, 7);
                }

                if (GameScreen3.iconSet20 == null) {
                    GameScreen3.iconSet20 = GameScreen3.createIconSet(-1, 20, 21, -1);
                }

                // Pairs with the openResource call above; the icon sets must be created before
                // loading ends.
                Screen.finishLoading();
                this.previousState = 2;
                break;
            case 1:
            case 2: {
                this.previousState = 3;
                break;
            }
            case 3:
                // Sound 0 plays once on this step, then the title hold begins.
                GameScreen3.playSound(0, 0);
                this.previousState = 4;
                break;
            case 4:
                // Holds the title background for 3000ms.
                if (Screen.startTime == 0) {
                    Screen.startTime = System.currentTimeMillis();
                }

                long startupDelay = 3000;
                if (System.currentTimeMillis() - Screen.startTime > startupDelay) {
                    // After more than 3000 ms the title icons are reset and control passes through
                    // state 33 to the main menu set-up in state 5.
                    GameScreen3.titleIcons.reset();

                    this.previousState = 33;
                    break;
                }
                break;
            case 5:
                // Sets both soft keys, then moves to state 6, where the menu takes input.
                GameScreen3.setSoftKey(0, 80);
                GameScreen3.setSoftKey(1, -1);
                this.previousState++;
                break;
            case 6: {
                // Main menu is ready for interaction. Poll for selection.
                int i = GameScreen3.mainMenu.pollInput();
                // A negative poll result means nothing was chosen on this step.
                if (i < 0) {
                    break;
                }

                // Refreshes the screen and resets the timers.
                if (i == GameScreen3.menuRefreshId) {
                    Screen.refreshScreen();
                    Screen.resetTimers();
                } else {
                    // Items 0 and 1 play their own sound below, either accept or refusal, so the
                    // generic click is skipped for them.
                    if (i != 0 && i != 1) {
                        GameScreen3.playSound(1, 1);
                    }

                    if (i == GameScreen3.menuAboutId) {
                        GameScreen3.setSoftKey(0, 80);
                        GameScreen3.setSoftKey(1, -1);
                        this.previousState = 27;
                    } else if (i == GameScreen3.menuStoryId) {
                        // Initialize the debug level select menu.
                        storyList = new GridMenu();
                        // The list fills the area below the title crest, starting 83 pixels below
                        // a thirty-second of the screen height and ending 14 pixels above the
                        // bottom.
                        storyList.setArea(
                                Screen.screenHeight / 32 + 83, Screen.screenWidth,
                                Screen.screenHeight - Screen.screenHeight / 32 - 83 - 14
                        );
                        String[] names = storyNames;
                        int count = names.length;
                        storyList.cells = new short[count][];

                        // Encodes each level name into a short array for the grid menu.
                        for (int index = 0; index < count; index++) {
                            storyList.cells[index] = Screen.encodeText(names[index]);
                        }

                        // Paging, visibility, focus and border are set before the list is shown;
                        // highlightIndex -1 starts it with no row highlighted.
                        storyList.paged = true;
                        storyList.layout();
                        storyList.visible = true;
                        storyList.focused = true;
                        storyList.bordered = true;
                        storyList.highlightIndex = -1;
                        this.previousState = 24;
                    } else if (i == GameScreen3.menuSettingsId) {
                        GameScreen3.setSoftKey(0, 148);
                        GameScreen3.setSoftKey(1, 0x51);
                        this.previousState = 25;
                        // The settings grid opens at its top, with no selection offset or scroll.
                        GameScreen3.selectedIndex = 0;
                        GameScreen3.scrollOffset = 0;
                    } else if (i == GameScreen3.menuOptionsId) {
                        GameScreen3.setSoftKey(0, 80);
                        GameScreen3.setSoftKey(1, 0x51);
                        this.previousState = 26;
                    } else {
                        switch (i) {
                            case 0:
                                // Continue goes on only when the shared flag allows it; otherwise
                                // sound (1, 3) plays and the menu stays.
                                if (GameScreen3.canContinue) {
                                    GameScreen3.playSound(1, 1);
                                    this.previousState = 20;
                                } else {
                                    GameScreen3.playSound(1, 3);
                                }
                                break;
                            case 1:
                                // Load goes on only when saves exist; otherwise the same refusal
                                // sound plays.
                                if (GameScreen3.hasSaves) {
                                    GameScreen3.playSound(1, 1);
                                    this.previousState = 17;
                                } else {
                                    GameScreen3.playSound(1, 3);
                                }
                                break;
                            case 2:
                                // An empty first-member name marks save 3 as unused. In that case
                                // a new game starts at once; otherwise state 32 asks first, with
                                // its second entry preselected.
                                if (GameScreen3.saves[3].members[0].name.equals("")) {
                                    this.previousState = 7;
                                } else {
                                    this.previousState = 32;
                                    GameScreen3.shopMenu.setSelectedIndex(1);
                                }
                                break;
                        }
                    }
                }
                break;
            }
            case 7:
                // Builds the default party from the packed member data.
                GameScreen3.party = new PlayerInfo();
                GameScreen3.setStreamData(GameScreen3.dataBlocks[0]);
                // Members 0-2 come from blocks 0, 1 and 2 and member 3 from block 9. Each
                // loadMemberData call reads from the stream set just before it, so each
                // setStreamData must come right before its load.
                GameScreen3.party.members[0] = GameScreen3.loadMemberData(false);
                GameScreen3.setStreamData(GameScreen3.dataBlocks[1]);
                GameScreen3.party.members[1] = GameScreen3.loadMemberData(false);
                GameScreen3.setStreamData(GameScreen3.dataBlocks[2]);
                GameScreen3.party.members[2] = GameScreen3.loadMemberData(false);
                GameScreen3.setStreamData(GameScreen3.dataBlocks[9]);
                GameScreen3.party.members[3] = GameScreen3.loadMemberData(false);
                GameScreen3.party.slots[0][0] = 0x5C;
                GameScreen3.party.slots[0][1] = 0x75;
                GameScreen3.party.slots[2][0] = 0x77;
                GameScreen3.party.slots[2][1] = 0x62;
                GameScreen3.party.slots[2][2] = 3;
                // Starting slot entries and jobId are fixed values written into the new party.
                GameScreen3.party.jobId = 12;

                // Starting stats from the charGenStats table.
                for (int stat = 0; stat < GameScreen3.charGenStats.length; stat++) {
                    // Copies the whole charGenStats table into extras by index, so extras must be
                    // at least as long as the table.
                    GameScreen3.party.extras[stat] = GameScreen3.charGenStats[stat];
                }

                // Starting gold.
                GameScreen3.party.gold = 400;
                GameScreen3.setSoftKey(1, 0x51);
                // Moves to state 8, where the seed is drawn before naming starts in state 9.
                this.previousState = 8;
                break;
            case 8:
                // Random seed for the new game.
                GameScreen3.party.seed = GameScreen3.random.nextInt();
                this.previousState = 9;
                break;
            case 9: {
                // A touched slot widget selects that slot.
                if (GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < 4) {
                    // Touching one of the four slot widgets (ids 0-3) selects that slot; the bar
                    // and back widgets have higher ids and are ignored here.
                    selectedSlot = GameScreen3.touchedWidget;
                }

                if (Screen.keyPressed(262400L, 262160L)) {
                    // Moving past the last slot stays on slot 3; in the same way the up branch
                    // below stays on slot 0.
                    if (++selectedSlot > 3) {
                        selectedSlot = 3;
                    }
                } else if (Screen.keyPressed(131076L, 131136L)) {
                    if (--selectedSlot < 0) {
                        selectedSlot = 0;
                    }
                } else if (Screen.keyPressed(20512L, 20512L)) {
                    // Opens the name editor for the selected slot.
                    int slot = selectedSlot;
                    Object reserved = null;
                    // Builds the dimmed copy of the slot screen into the shared buffer, so the
                    // editor can draw it as its backdrop.
                    this.renderToBuffer(true);
                    nameGlyphs = new short[4][];
                    // Encodes each party member's name.
                    for (int member = 0; member < 4; member++) {
                        nameGlyphs[member] = Screen.encodeText(GameScreen3.party.members[member].name);
                    }

                    // The edited name starts blank with the cursor on the first letter.
                    editSlot = slot;
                    cursorPos = 0;
                    // The edited name always starts blank, not with the member's current name.
                    nameBuffer = new char[6];

                    for (int index = 0; index < 6; index++) {
                        nameBuffer[index] = ' ';
                    }

                    setCharRange();
                    // setCharRange must run before the first letter is set, so that position 0
                    // starts at 'A'.
                    nameBuffer[0] = minChar;
                    measureName();
                    this.previousState = 10;
                } else if (Screen.keyPressed(8192L, 8192L)) {
                    this.previousState = 5;
                    GameScreen3.playSound(1, 2);
                } else if (Screen.keyPressed(1L, 1L)) {
                    // Checks whether two party members share the same name.
                    int first = 0;
                    int duplicate = 0;
                    // Compares every ordered pair of different members and stops at the first
                    // match. With names Ann, Bo, Ann, Cy the loop stops at pair (0, 2). Two empty
                    // names also count as equal.
                    outer:
                    while (first < 4) {
                        int second = 0;
                        while (second < 4) {
                            if (first != second && GameScreen3.party.members[first].name.equals(
                                    GameScreen3.party.members[second].name
                            )) {
                                duplicate = 1;
                                break outer;
                            }
                            second++;
                        }
                        first++;
                    }

                    // If duplicate is found from the list, then prompt an error.
                    if (duplicate != 0) {
                        this.previousState = 11;
                        this.needsRedraw = true;
                        GameScreen3.playSound(1, 3);
                        GameScreen3.setSoftKey(0, -1);
                    } else {
                        // Uses the fourth member's name as the title and continues.
                        GameScreen3.playSound(1, 1);
                        // Title id 4 is set together with the title, and the opening text follows
                        // in state 13.
                        GameScreen3.party.title = GameScreen3.party.members[3].name;
                        GameScreen3.party.titleId = 4;
                        this.previousState = 13;
                    }
                }
                break;
            }
            case 10: {
                // Places the up and down buttons around the letter under the cursor.
                int buttonX =
                        (Screen.screenWidth - Screen.screenWidth / 2) / 2 + Screen.screenWidth / 2 / 2
                                + nameWidth / 2
                                - Screen.measureWidthRange(nameStrip, cursorPos, cursorPos) / 2
                                - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40
                                : 40) / 2;

                // Up(^) button
                GameScreen3.addWidget(
                        0,
                        buttonX,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenHeight / 4 - (Screen.screenHeight <= 300 ? 37 : 40) - 1)
                                : (Screen.screenHeight / 4 - 40 - 1),
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        131076L,
                        131136L,
                        0
                );
                // Down(v) button
                GameScreen3.addWidget(
                        1,
                        buttonX,
                        Screen.screenHeight / 4 + 38 + 1,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
                        262400L,
                        262160L,
                        0
                );
                // A held key acts only when 200 ms have passed since lastKeyTime. Steps that fall
                // inside that window are marked repeating and ignored.
                long now = System.currentTimeMillis();
                long repeatDelay = 200L;
                boolean repeating = false;
                if (now - lastKeyTime < repeatDelay) {
                    repeating = true;
                } else {
                    lastKeyTime = now;
                }

                // The left button works only after the first letter.
                if (cursorPos > 0) {
                    GameScreen3.enableWidget(GameScreen3.findWidget(32784L, 32772L));
                } else {
                    GameScreen3.disableWidget(GameScreen3.findWidget(32784L, 32772L));
                }

                // The right arrow is disabled at position 5, the last of the six buffer positions.
                if (cursorPos < 5) {
                    GameScreen3.enableWidget(GameScreen3.findWidget(65600L, 65792L));
                } else {
                    GameScreen3.disableWidget(GameScreen3.findWidget(65600L, 65792L));
                }

                // Left(<) button. A timer delays how fast the button press registers.
                if (Screen.keyDown(32784L, 32772L)) {
                    // Switching to a new direction restarts the timer and clears repeating, so the
                    // first press of a new key acts at once.
                    if (lastKeyDir != 0) {
                        lastKeyDir = 0;
                        lastKeyTime = System.currentTimeMillis();
                        repeating = false;
                    }

                    if (!repeating && cursorPos > 0) {
                        // Moving left blanks the current letter, which shortens the name by one.
                        // setCharRange then switches back to 'A'-'Z' when the cursor returns to
                        // position 0.
                        nameBuffer[cursorPos] = ' ';
                        cursorPos--;
                        setCharRange();
                        measureName();
                    }
                } else if (Screen.keyDown(65600L, 65792L)) {
                    // Right(>) button
                    if (lastKeyDir != 1) {
                        lastKeyDir = 1;
                        lastKeyTime = System.currentTimeMillis();
                        repeating = false;
                    }

                    if (!repeating && cursorPos < 5) {
                        if (nameBuffer[cursorPos] != ' ') {
                            cursorPos++;
                            setCharRange();
                            // The new position starts at 'a' and becomes part of the name right
                            // away.
                            nameBuffer[cursorPos] = minChar;
                            measureName();
                        }
                    }
                } else if (Screen.keyDown(131076L, 131136L)) {
                    // Up(^) button
                    if (lastKeyDir != 2) {
                        lastKeyDir = 2;
                        lastKeyTime = System.currentTimeMillis();
                        repeating = false;
                    }

                    if (!repeating) {
                        // Up steps the letter back and wraps from minChar to maxChar, so 'A'
                        // becomes 'Z'. Down steps forward and wraps 'z' to 'a'.
                        nameBuffer[cursorPos]--;
                        if (nameBuffer[cursorPos] < minChar) {
                            nameBuffer[cursorPos] = maxChar;
                        }
                        measureName();
                    }
                } else if (Screen.keyDown(262400L, 262160L)) {
                    // Down(v) button
                    if (lastKeyDir != 3) {
                        lastKeyDir = 3;
                        lastKeyTime = System.currentTimeMillis();
                        repeating = false;
                    }

                    if (!repeating) {
                        nameBuffer[cursorPos]++;
                        if (nameBuffer[cursorPos] > maxChar) {
                            nameBuffer[cursorPos] = minChar;
                        }
                        measureName();
                    }
                } else if (Screen.heldKeys == 0) {
                    lastKeyDir = -1;
                    lastKeyTime = System.currentTimeMillis();
                }

                // Confirming stores the edited name in the slot.
                if (Screen.keyPressed(20512L, 20512L)) {
                    // Stores cursorPos + 1 letters, so trailing spaces are dropped. The member's
                    // name is then decoded back from the encoded glyphs, so it holds the decoded
                    // form.
                    nameGlyphs[editSlot] = Screen.encodeText(new String(nameBuffer, 0, cursorPos + 1));
                    GameScreen3.party.members[editSlot].name = Screen.decodeText(
                            nameGlyphs[editSlot]
                    );
                    this.previousState = 9;
                } else if (Screen.keyPressed(8192L, 8192L)) {
                    // Return from the name entry state to the character select state.
                    this.previousState = 9;
                }
                break;
            }
            case 11:
                // Leaves the duplicate name notice.
                if (Screen.keyPressed(8192L, 8192L)) {
                    // Restores soft key 0, which state 9 cleared when it showed the duplicate-name
                    // notice.
                    GameScreen3.setSoftKey(0, 80);
                    this.previousState = 9;
                    GameScreen3.playSound(1, 2);
                }
                break;
            case 13:
                // Setup softkeys for the text reader and load the text data.
                GameScreen3.setSoftKeys(83, -1);
                this.fadeAlpha = 0;
                // Loads text resource 219. layoutText must follow before state 14 draws anything,
                // because paintText needs pageStarts.
                textData = Screen.loadTextData(219);
                layoutText();
                this.previousState++;
                break;
            case 14:
                // Handle scrolling of text through screens.
                if (Screen.keyPressed(20512L, 20512L)) {
                    // If all lines have been shown, fade the text out.
                    boolean isLastLine = currentLine >= lineCount;
                    // Once the reveal has passed the last line, confirming starts the fade at full
                    // strength and clears both soft keys.
                    if (isLastLine) {
                        this.fadeAlpha = 255;
                        this.previousState = 16;
                        GameScreen3.setSoftKeys(-1, -1);
                    } else if (pageIndex < pageCount) {
                        // Finish the current page, or move to the next one.
                        if (!isPageFinished()) {
                            currentLine = pageStarts[pageIndex + 1];
                        } else if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            currentLine = pageStarts[pageIndex];
                        }
                        // Sets the reveal to just past the line before currentLine. After a skip
                        // the clamped last line is drawn in full; after a page turn this equals
                        // the new page's first character, so none of the new page is shown yet.
                        visibleChars = wrappedText[2 * (currentLine - 1) + 3] + 1;
                        scrolling = true;
                    }
                    // A confirm step does not also run the timed reveal.
                    break;
                }

                // Timer for revealing the text.
                if (!scrolling) {
                    if (!isPageFinished()) {
                        long now = System.currentTimeMillis();
                        long elapsed = 0L;
                        // Uses the absolute time difference, so a clock that moves backwards still
                        // lets the reveal go on.
                        if (now - lastScrollTime > 0L) {
                            elapsed = now - lastScrollTime;
                        } else {
                            elapsed = -(now - lastScrollTime);
                        }

                        // Scroll the text only after 100ms.
                        if (elapsed > 100L) {
                            // Adds two characters once more than 100 ms have passed; a frame that
                            // comes sooner adds nothing.
                            visibleChars += 2;
                            lastScrollTime = now;
                        }

                        // Moves to the next line once the current one is fully shown.
                        int entry = 2 * currentLine + 3;
                        // When the reveal passes the line's end index, it is clamped to one past
                        // that end (the next line's first character) and currentLine moves on.
                        if (visibleChars > wrappedText[entry]) {
                            visibleChars = wrappedText[entry] + 1;
                            currentLine++;
                        }
                        scrolling = true;
                    }

                    // Keeps currentLine from passing lineCount. Reaching lineCount is what the
                    // confirm handler treats as all text shown.
                    if (currentLine >= lineCount) {
                        currentLine = lineCount;
                    }
                }
                break;
            case 16:
                // Fade out the text.
                this.fadeAlpha -= 6;
                // When the fade ends, the text and wrap arrays are released. textWidth 0 and
                // wrappedText null make the next layoutText wrap again.
                if (this.fadeAlpha <= 0) {
                    this.fadeAlpha = 0;
                    pageStarts = null;
                    wrappedText = null;
                    textData = null;
                    textWidth = 0;
                    GameScreen3.setLayout(0);
                    // Leaves through state 29, which releases the menu resources and returns 1.
                    this.previousState = 29;
                    GameScreen3.setSoftKeys(-1, -1);
                }
                break;
            case 17:
                // Setup items menu
                GameScreen3.setSoftKey(1, 0x51);
                this.previousState++;
                // The load list always opens on slot 0. The anchor is cleared unless the menu is
                // set to keep it.
                partyIndex = 0;
                GameScreen3.itemMenu.setSelectedIndex(0);

                if (!GameScreen3.itemMenu.keepAnchor) {
                    GameScreen3.itemMenu.anchorIndex = -1;
                }
                break;
            case 18:
                // Selects the highlighted party slot.
                GameScreen3.party = GameScreen3.saves[partyIndex];
                if (!GameScreen3.party.members[0].name.equals("")) {
                    GameScreen3.setSoftKeys(80, 0x51);
                } else {
                    GameScreen3.setSoftKeys(-1, 0x51);
                }

                this.previousState++;
                break;
            case 19: {
                if (!GameScreen3.party.members[0].name.equals("")) {
                    GameScreen3.setSoftKeys(80, 0x51);
                } else {
                    GameScreen3.setSoftKeys(-1, 0x51);
                }

                int it = GameScreen3.itemMenu.pollInput();
                // A change of highlight sends control back to state 18, which loads that save and
                // sets the soft keys again.
                if (GameScreen3.itemMenu.selectedIndex != partyIndex) {
                    partyIndex = GameScreen3.itemMenu.selectedIndex;
                    this.previousState = 18;
                }

                if (it == -2) {
                    this.previousState = 5;
                    GameScreen3.playSound(1, 2);
                } else if (it >= 0) {
                    if (!GameScreen3.party.members[0].name.equals("")) {
                        GameScreen3.playSound(1, 1);
                        // If save 3 is in use, loading asks for confirmation in state 22;
                        // otherwise the party keeps its slot index and the game starts.
                        if (!GameScreen3.saves[3].members[0].name.equals("")) {
                            this.previousState = 22;
                        } else {
                            GameScreen3.party.slot = partyIndex;
                            this.previousState = 29;
                            GameScreen3.setSoftKeys(-1, -1);
                        }
                    } else {
                        GameScreen3.playSound(1, 3);
                    }
                }
                break;
            }
            case 20:
                // Setup magic screen
                GameScreen3.setSoftKey(1, 0x51);
                // Continue always uses save 3, which is also the save that the new-game and load
                // checks test.
                GameScreen3.party = GameScreen3.saves[3];
                this.previousState++;
                break;
            case 21: {
                int it = GameScreen3.magicMenu.pollInput();
                if (it == 0) {
                    GameScreen3.playSound(1, 1);
                    this.previousState = 29;
                    GameScreen3.setSoftKeys(-1, -1);
                } else if (it == 1 || it == -2) {
                    GameScreen3.playSound(1, 2);
                    this.previousState = 5;
                }
                break;
            }
            case 22:
                GameScreen3.setSoftKey(1, 0x51);
                this.previousState++;
                break;
            case 23: {
                int it = GameScreen3.confirmMenu.pollInput();
                if (it == -2) {
                    GameScreen3.playSound(1, 2);
                    this.previousState = 18;
                } else if (it >= 0) {
                    if (it == 0) {
                        GameScreen3.playSound(1, 1);
                        // Confirming sets the party's slot from slotTable[0][0]; declining or
                        // backing out returns to state 18 and the save list.
                        GameScreen3.party.slot = slotTable[0][0];
                        this.previousState = 29;
                        GameScreen3.setSoftKeys(-1, -1);
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.previousState = 18;
                    }
                }
                break;
            }
            case 24: {
                // Story Level debug menu
                int it = storyList.pollInput();
                if (it == -2) {
                    // Back goes straight to state 6, so the main-menu soft keys are not set again.
                    this.previousState = 6;
                } else if (it != -1) {
                    // The chosen list index is stored in selectedMember, and the party is loaded
                    // from save 0.
                    GameScreen3.selectedMember = it;
                    GameScreen3.party = GameScreen3.loadSave(0);
                    this.previousState = 29;
                    GameScreen3.setSoftKeys(-1, -1);
                }
                break;
            }
            case 25:
                // Options Menu. Advanced settings.
                if (Screen.keyPressed(8192L, 8192L)) {
                    this.previousState = 5;
                    // Leaving the grid stores the settings before the main menu returns.
                    GameScreen3.saveSettings();
                    GameScreen3.playSound(1, 2);
                } else {
                    GameScreen3.handleInput();
                }
                break;
            case 26: {
                // Setting menu
                int it = GameScreen3.optionMenu.pollInput();
                if (it == -2) {
                    GameScreen3.optionMenu.setSelectedIndex(0);
                    this.previousState = 5;
                    GameScreen3.playSound(1, 2);
                } else if (it >= 0) {
                    GameScreen3.playSound(1, 1);
                    GameScreen3.setSoftKey(0, 0x94);
                    GameScreen3.setSoftKey(1, 0x51);
                    // The topic is opened before the move to state 38, whose layout and paint read
                    // it.
                    GameScreen3.openTopic(it);
                    this.previousState = 38;
                }
                break;
            }
            case 27: {
                // About menu
                int it = GameScreen3.dialogMenu.pollInput();
                if (it >= 0) {
                    GameScreen3.playSound(1, 1);
                }

                if (it == 0) {
                    // Entry 0 only waits 100 frames and stays in the About menu.
                    Screen.waitFrames(100);
                } else if (it == 1) {
                    this.previousState = 5;
                }
                break;
            }
            case 29:
                // Release the menu resources before leaving this screen.
                GameScreen3.titleIcons = null;
                GameScreen3.releaseCache(53);
                GameScreen3.setLayout(0);
                this.previousState = 3;
                returnValue = 1;
                break;
            case 30: {
                // Applies the chosen entry of menuData[2].
                int it = GameScreen3.slotMenu.pollInput();
                if (it >= 0) {
                    // menuData[2] holds two shorts per entry, and the second decides the outcome:
                    // 0x61 turns both sound and vibration on, 0x5F sound only, 0x60 vibration
                    // only, and any other value both off.
                    int entry = GameScreen3.menuData[2][1 + (it << 1)];
                    GameScreen3.soundEnabled = entry == 0x61 || entry == 0x5F;
                    GameScreen3.vibrationEnabled = entry == 0x61 || entry == 0x60;
                    Screen.setSoundAndVibration(GameScreen3.soundEnabled, GameScreen3.vibrationEnabled);
                    GameScreen3.settings[2] = it;
                    Screen.waitFrames(20);
                    // The chosen index is kept in settings[2], and state 0 then loads the icon
                    // sets that are still missing.
                    this.previousState = 0;
                }
                break;
            }
            case 32: {
                int it = GameScreen3.shopMenu.pollInput();
                if (it >= 0) {
                    GameScreen3.playSound(1, 1);
                }

                // Entry 0 starts a new party in state 7, and entry 1 returns to the main menu.
                if (it == 0) {
                    this.previousState = 7;
                } else if (it == 1) {
                    this.previousState = 6;
                }
                break;
            }
            case 33:
                this.previousState = 5;
                break;

            case 38:
                // Options screen with a scrollable panel.
                if (Screen.keyPressed(8192L, 8192L)) {
                    GameScreen3.setSoftKey(0, 80);
                    GameScreen3.setSoftKey(1, 0x51);
                    this.previousState = 26;
                    GameScreen3.playSound(1, 2);

                } else if (!Screen.keyDown(262400L, 262160L)
                        && !Screen.keyPressed(262400L, 262160L)) {
                    if ((Screen.keyDown(131076L, 131136L)
                            || Screen.keyPressed(131076L, 131136L))
                            && GameScreen3.scrollY < 0) {
                        GameScreen3.scrollY += Screen.lineHeight;
                    }
                } else {
                    // Scrolls down only while the content's bottom is still below the viewport,
                    // which is the screen height minus 24, the 37- or 40-pixel strip and the
                    // 52-pixel bar. 320 portrait gives 320 - 24 - 40 - 52 = 204.
                    if (GameScreen3.scrollY + GameScreen3.contentHeight
                            > (
                            Screen.screenWidth < Screen.screenHeight ?
                                    Screen.screenHeight - 24 - (Screen.screenHeight <= 300 ? 37 : 40) - 52
                                    : Screen.screenHeight - 24 - 40 - 52)) {
                        GameScreen3.scrollY -= Screen.lineHeight;
                    }
                }

                // Updates the scroll buttons after every step, so their state follows scrollY.
                GameScreen3.updateScrollButtons();
                break;
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Full top-level paint dispatch. Clips to the screen, paints the state-specific content, then draws the overlay
     * except in states 25 and 9.
     *
     * @param graphics Target graphics context.
     */
    public final void paint(Graphics graphics) {
        // Paints the screen for the current state, then draws the overlay on top except in states
        // 25 and 9.
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

        switch (this.currentState) {
            case 4:
                // Until the title timer starts, only a white screen is drawn, and the method
                // returns before the overlay.
                if (Screen.startTime == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    return;
                } else {
                    paintBackground(graphics);
                }
                break;
            case 6:
                paintBackground(graphics);
                GameScreen3.mainMenu.paint(graphics);
                break;
            case 9: {
                // Draws a full-screen panel, then the top-right header panel (80x38 in portrait,
                // 150x24 in landscape) with sprite 70, then the side panel below it down to the
                // 52-pixel bar with sprite 167.
                drawPanel(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);

                drawPanel(
                        graphics,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150,
                        0,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24
                );
                GameScreen3.drawSprite(
                        graphics,
                        70,
                        Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150,
                        0,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24,
                        3
                );

                drawPanel(
                        graphics,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - 80 : Screen.screenWidth - 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24
                );
                GameScreen3.drawSprite(
                        graphics,
                        167,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenWidth - 80 : Screen.screenWidth - 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24,
                        3
                );
                // This state draws its own overlay with false, so the overlay at the end of paint
                // skips it.
                GameScreen3.drawOverlay(graphics, false);

                // Draws the icon and name of each of the 4 party members.
                int nameX = 0;
                int gap;
                // Rows start one gap down and step by gap + 28, the same pitch layoutScreen uses
                // for the slot widgets, so names line up with their touch areas.
                int y = gap = (Screen.screenHeight - 52 - 112) / 5;
                for (int member = 0; member < 4; member++) {
                    // The icon frame comes from the low four bits of the member's first attribute.
                    GameScreen3.memberIcons.draw(
                            graphics,
                            GameScreen3.party.members[member].attributes[0] & 0xf,
                            5,
                            y
                    );
                    nameX = 39
                            + (Screen.screenWidth - (
                            Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 28 - 6
                    ) / 2;
                    // Every name is drawn at the same x, 14 pixels below its row top.
                    Screen.drawName(graphics, GameScreen3.party.members[member].name,
                            nameX, y + 7 * 2);
                    y += gap + 28;
                }

                // Cursor next to the selected slot.
                GameScreen3.cursorIcons.draw(
                        graphics,
                        6,
                        33,
                        gap + 6 + selectedSlot * (gap + 28)
                );
                break;
            }
            case 10: {
                Graphics graphics1 = graphics;
                // The dimmed backdrop is built again only when a redraw was requested, then reused
                // on later frames.
                if (GameScreen3.needsRedraw) {
                    this.renderToBuffer(true);
                    GameScreen3.needsRedraw = false;
                }

                graphics1.drawImage(GameScreen3.backdrop, 0, 0, 0);

                // Textbox for name entry
                GameScreen3.drawPanel(
                        graphics1,
                        0,
                        Screen.screenWidth < Screen.screenHeight ?
                                Screen.screenHeight / 4
                                        - (
                                        10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40) - 38
                                ) / 2
                                : Screen.screenHeight / 4 - 56,
                        Screen.screenWidth,
                        Screen.screenWidth < Screen.screenHeight ?
                                10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40) : 150
                );
                GameScreen3.drawOverlay(graphics1, false);

                // Sprite 265 is centred on the widget that layoutScreen places below the right
                // arrow.
                GameScreen3.drawSpriteAt(
                        graphics1, 265,
                        (
                                Screen.screenWidth
                                        - Screen.screenWidth
                                        / 2) / 2 + Screen.screenWidth / 2
                                + (
                                Screen.screenWidth < Screen.screenHeight ?
                                        (Screen.screenHeight <= 300 ? 37 : 40)
                                                + 10 : 0
                        ) / 2,
                        (
                                Screen.screenWidth < Screen.screenHeight ?
                                        (Screen.screenHeight / 4 + 19
                                                - (Screen.screenHeight <= 300 ? 37 : 40) / 2 + (
                                                Screen.screenHeight <= 300 ?
                                                        37 : 40
                                        ))
                                        : (Screen.screenHeight / 4 + 19 - 20 + 40)
                        ) + (
                                Screen.screenWidth < Screen.screenHeight ? (
                                        Screen.screenHeight <= 300 ? 37 : 40
                                ) : 40
                        ) / 2,
                        3
                );
                // The name is centred on the box centre, (w - w/2) / 2 + w/4; this matches the
                // centre state 10 uses to place the up and down buttons.
                int textX = (Screen.screenWidth - Screen.screenWidth / 2) / 2 + Screen.screenWidth / 2 / 2
                        - nameWidth / 2;

                // Draw the black rectangle text box.
                GameScreen3.drawPanel(graphics1, (Screen.screenWidth - Screen.screenWidth / 2) / 2,
                        Screen.screenHeight / 4, Screen.screenWidth / 2, 38);

                // Creates the blinking cursor
                int lastChar = cursorPos;
                if (Screen.tick % 8 < 4) {
                    lastChar--;
                }
                Screen.drawText(graphics1, nameStrip, textX, Screen.screenHeight / 4 + 19, 0, lastChar, 6);
                break;
            }
            case 11:
                // Built with false here, but renderToBuffer redraws the slot screen either way.
                if (GameScreen3.needsRedraw) {
                    this.renderToBuffer(false);
                    GameScreen3.needsRedraw = false;
                }
                graphics.drawImage(GameScreen3.backdrop, 0, 0, 0);
                // The notice panel is half the screen in each direction and centred, with sprite
                // 172 over it.
                GameScreen3.drawPanel(
                        graphics,
                        (Screen.screenWidth - (Screen.screenWidth / 2)) / 2,
                        (Screen.screenHeight - (Screen.screenHeight / 2)) / 2,
                        Screen.screenWidth / 2,
                        Screen.screenHeight / 2
                );
                GameScreen3.drawSprite(
                        graphics,
                        172,
                        (Screen.screenWidth - (Screen.screenWidth / 2)) / 2,
                        (Screen.screenHeight - (Screen.screenHeight / 2)) / 2,
                        Screen.screenWidth / 2,
                        Screen.screenHeight / 2,
                        3
                );
                break;
            case 14:
            case 15:
                // Text reader
                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                GameScreen3.drawPanel(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                // Starts at y 5, the top margin that layoutText already took off the panel height.
                paintText(graphics, true, 5, 5);
                break;
            case 16: {
                // Text fading out
                int red = fadeAlpha * 10 / 255;
                int green = fadeAlpha * 10 / 255;
                int blue = fadeAlpha * 180 / 255;
                int color = GameScreen3.rgb(red, green, blue);
                GameScreen3.drawPanel(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                GameScreen3.drawPanel(graphics, 0, Screen.screenHeight, Screen.screenWidth, 0);
                GameScreen3.drawTintedPanel(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, color);
                GameScreen3.drawTintedPanel(graphics, 0, Screen.screenHeight, Screen.screenWidth, 0, color);
                paintText(graphics, true, 5, 5);
                break;
            }
            case 19:
                // An empty save shows text 1299 in the middle of the area left of the side panel;
                // a save in use shows the backdrop instead.
                if (GameScreen3.party.members[0].name.equals("")) {
                    drawPanel(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    Screen.drawText(
                            graphics,
                            Screen.loadTextData(1299),
                            (
                                    Screen.screenWidth < Screen.screenHeight
                                            ? Screen.screenWidth - 80
                                            : Screen.screenWidth - 150
                            ) / 2,
                            (
                                    Screen.screenWidth < Screen.screenHeight ? 38
                                            : 24
                            ) + (
                                    Screen.screenWidth < Screen.screenHeight
                                            ? Screen.screenHeight - 52 - 38
                                            : Screen.screenHeight - 52 - 24
                            ) / 2 - 14,
                            17
                    );
                } else {
                    this.drawBackdrop(graphics);
                }

                // Draw the name box
                GameScreen3.drawPanel(
                        graphics,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenWidth - 80) : (Screen.screenWidth - 150),
                        0,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24
                );

                drawSprite(graphics, 71,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 80)
                                : (Screen.screenWidth - 150),
                        0,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight ? 38 : 24,
                        3
                );

                GameScreen3.itemMenu.paint(graphics);
                break;
            case 21:
                this.drawBackdrop(graphics);
                GameScreen3.magicMenu.paint(graphics);
                // The side panel begins under the menu, 42 + 10 + 2*size down in portrait and 78
                // in landscape, and reaches to the 52-pixel bottom bar.
                GameScreen3.drawPanel(
                        graphics,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenWidth - 80) : (Screen.screenWidth - 150),
                        Screen.screenWidth < Screen.screenHeight ?
                                (0 + (42 + (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40))))
                                : 78,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight
                                ? (Screen.screenHeight - 52 - (42 + (10 + 2 * (
                                Screen.screenHeight <= 300 ? 37 : 40))))
                                : (Screen.screenHeight - 52 - 78)
                );
                GameScreen3.drawSprite(
                        graphics, 176,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 80)
                                : (Screen.screenWidth - 150),
                        Screen.screenWidth < Screen.screenHeight
                                ? (0 + (42 + (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40))))
                                : 78,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight
                                ? (Screen.screenHeight - 52 - (42 + (10 + 2 * (
                                Screen.screenHeight <= 300 ? 37 : 40))))
                                : (Screen.screenHeight - 52 - 78),
                        3
                );
                break;
            case 23:
                this.drawBackdrop(graphics);
                GameScreen3.confirmMenu.paint(graphics);
                // Same side panel as in state 21, but in portrait it starts 14 pixels higher, at
                // 28 + 10 + 2*size.
                GameScreen3.drawPanel(
                        graphics,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenWidth - 80) : (Screen.screenWidth - 150),
                        Screen.screenWidth < Screen.screenHeight ?
                                (0 + (28 + (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40)))) : 78,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight
                                ? (Screen.screenHeight - 52 - (28 + (10 + 2 * (
                                Screen.screenHeight <= 300 ? 37 : 40))))
                                : (Screen.screenHeight - 52 - 78)
                );
                GameScreen3.drawSprite(
                        graphics,
                        179,
                        Screen.screenWidth < Screen.screenHeight ?
                                (Screen.screenWidth - 80) : (Screen.screenWidth - 150),
                        Screen.screenWidth < Screen.screenHeight
                                ? (0 + (28 + (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40))))
                                : 78,
                        Screen.screenWidth < Screen.screenHeight ? 80 : 150,
                        Screen.screenWidth < Screen.screenHeight
                                ? (Screen.screenHeight - 52 - (28 + (10 + 2 * (
                                Screen.screenHeight <= 300 ? 37 : 40))))
                                : (Screen.screenHeight - 52 - 78),
                        3
                );
                break;
            case 24:
                // Story debug menu
                storyList.paint(graphics);
                break;
            case 25:
                // Options Menu. Advanced Settings.
                GameScreen3.drawMenu(graphics);
                break;
            case 26:
                // Setting page
                GameScreen3.drawTopicList(graphics);
                break;
            case 27:
                // About menu
                paintBackground(graphics);
                GameScreen3.dialogMenu.paint(graphics);
                break;
            case 29: {
                // Full fade
                graphics.setColor(0);
                // Fills the screen with black while state 29 releases resources.
                graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                break;
            }
            case 30:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                GameScreen3.slotMenu.paint(graphics);
                break;
            case 32:
                paintBackground(graphics);
                GameScreen3.shopMenu.paint(graphics);
                break;
            case 38:
                GameScreen3.drawTopicPage(graphics);
                break;
        }

        // State 25 gets no overlay at all; state 9 already drew its own with false.
        if (this.currentState != 25 && this.currentState != 9) {
            GameScreen3.drawOverlay(graphics, true);
        }
    }

    /**
     * Renders the slot selection screen into the buffer, then darkens it with alternating black lines. This version
     * is used as a modal backdrop for dialogs.
     *
     * @param redraw Unused flag.
     */
    private void renderToBuffer(boolean redraw) {
        // Clears the buffer to black before the slot screen is painted into it.
        GameScreen3.buffer.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        GameScreen3.buffer.setColor(0);
        GameScreen3.buffer.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Switches to state 9 so that paint and layoutScreen produce the slot screen. The real
        // state and its layout are then restored; without the second layoutScreen the slot widgets
        // would stay active under the editor or notice.
        int state = this.currentState;
        this.currentState = 9;
        layoutScreen(this.currentState);
        this.paint(GameScreen3.buffer);
        this.currentState = state;
        layoutScreen(this.currentState);

        // Interlacing effect.
        GameScreen3.buffer.setColor(0);

        // Draws a black line on every even row, which darkens half the rows: a 320-pixel-high
        // screen gets 160 lines.
        for (int y = 0; y < Screen.screenHeight; y += 2) {
            GameScreen3.buffer.drawLine(0, y, Screen.screenWidth, y);
        }
    }

    /**
     * Sets minChar, maxChar: upper case for the first letter, lower case for the rest.
     */
    private static void setCharRange() {
        // Only the first letter is a capital; every later position cycles through 'a' to 'z'.
        if (cursorPos == 0) {
            minChar = 'A';
            maxChar = 'Z';
        } else {
            minChar = 'a';
            maxChar = 'z';
        }
    }

    /**
     * Encodes the current nameBuffer content (up to cursorPos+1 chars) into nameStrip and updates nameWidth.
     */
    private static void measureName() {
        // Covers letters only up to the cursor, so the blank tail is neither drawn nor measured,
        // and the measured width keeps the name centred as it grows.
        nameStrip = Screen.encodeText(new String(nameBuffer, 0, cursorPos + 1));
        nameWidth = Screen.measureWidth(nameStrip);
    }
}
