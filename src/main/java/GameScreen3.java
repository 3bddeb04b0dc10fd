import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The base of every screen: the state pair and its hooks, the game's tables and party,
// the menus, touch areas and soft keys, panels and text, saves and settings.
class GameScreen3 {

    int currentState;
    int previousState;

    // ---- lifecycle: the frame loop runs runStateMachine, syncIndex, then paint ----

    int runStateMachine() {
        return -1;
    }

    // re-layout after a size change
    void update() {
        needsRedraw = true;
    }

    void syncIndex() {
        currentState = previousState;
    }

    void paint(Graphics g) {
        drawBackdrop(g);
    }

    static boolean needsRedraw;
    static Graphics buffer;
    static Image backdrop;
    // the height of the stripes that close a screen; 0 before they start
    static int transitionStep;

    // ---- tables from "tbl" ----

    static byte[][] dataBlocks;
    static short[] itemTable, weaponTable, gearTable, skillTable, effectTable, enemyTable, kindTable, dropTable,
            enemyActionTable, expTable, modifierTable, locationTable, shopStock, spriteTable, spriteTable24, charGenStats,
            spriteTable26;
    static byte[] rawData27;

    static Random random = new Random();

    // a uniform int in [lo, hi]
    static int randomRange(int lo, int hi) {
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    // a skill's name and description: the text ids in columns 0 and 1 of its skillTable row
    static String getSkillName(int skillId) {
        return Screen.getText(skillTable[skillId * 12]);
    }

    static String getDescription(int skillId) {
        return Screen.getText(skillTable[skillId * 12 + 1]);
    }

    // ---- members: what the equipment gives (levels are level << 8 | exp) ----

    // the weaponTable row of the item in a hand (48 = empty hand, row 0); a left-handed member (0x80) holds
    // the main hand in attributes[10]
    private static int handRow(SpriteTables member, boolean mainHand) {
        int left = member.attributes[0] >> 7 & 1;
        return member.attributes[mainHand ? 9 + left : 10 - left] - 48;
    }

    // column `field` of the hand item's weaponTable row: 0 kind (0 none, 1 shield, 2-7 weapons; the weaponLevels
    // index), 1 attack, 2 hit % (a shield's evade %), 5 elements, 6 races, 7 added effect, 11/12 hit effect
    static int equipmentAttribute(int field, SpriteTables member, boolean mainHand) {
        return weaponTable[handRow(member, mainHand) * 13 + field];
    }

    // a stat with its equipment bonus (statBonuses: 0 strength, 1 agility, 2 intelligence, 3 spirit), at most 99
    private static int stat(SpriteTables member, int code, int bonus) {
        int value = member.attributes[code] + member.statBonuses[bonus];
        return value > 99 ? 99 : value;
    }

    // attack of one hand: the item's attack, half the strength and the level of its kind, at most 255
    static int attackPower(SpriteTables member, boolean mainHand) {
        int power = equipmentAttribute(1, member, mainHand) + stat(member, 2, 0) / 2
                + (member.weaponLevels[equipmentAttribute(0, member, mainHand)] >> 8);
        return power > 255 ? 255 : power;
    }

    // hit % of one hand
    static int hitPercent(SpriteTables member, boolean mainHand) {
        return equipmentAttribute(2, member, mainHand);
    }

    // evade %: a quarter of the agility and the evade % of the shields held, at most 99
    static int evadePercent(SpriteTables member) {
        int percent = stat(member, 3, 1) / 4 + guardPower(member);
        return percent > 99 ? 99 : percent;
    }

    // evade level: the number of evade rolls
    static int evadeLevel(SpriteTables member) {
        return member.defenceLevels[0] >> 8;
    }

    // magic-defence level: the number of magic-defence rolls
    static int magicDefenceLevel(SpriteTables member) {
        return member.defenceLevels[1] >> 8;
    }

    // gearTable row of a worn armour item (head 112-121, body 122-141, arms 142-151); row 0 = nothing worn
    static int partIndex(int itemId) {
        return itemId == 0 ? 0 : itemId - 111;
    }

    // defence of the worn armour (gearTable column 0), at most 255
    static int defensePower(SpriteTables member) {
        int defence = 0;
        for (int slot = 11; slot <= 13; slot++) {
            defence += gearTable[partIndex(member.attributes[slot]) * 6];
        }
        return defence > 255 ? 255 : defence;
    }

    // magic-defence %: the worn armour's (gearTable column 1) and a quarter of the spirit, at most 99
    static int magicDefencePercent(SpriteTables member) {
        int percent = stat(member, 6, 3) / 4;
        for (int slot = 11; slot <= 13; slot++) {
            percent += gearTable[partIndex(member.attributes[slot]) * 6 + 1];
        }
        return percent > 99 ? 99 : percent;
    }

    // ---- the battle: the action being resolved ----

    // [0] skillTable row, [1] effect type, [2] level = rolls (a member's spell costs as much MP), [3] accuracy %,
    // [4] power, [5] elements, [6] statuses, [7] caster status; the target's [8] magic-defence rolls, [9] their %,
    // [10] resistances, [11] weaknesses, [12] status
    static short[] actionParams = new short[13];

    // successes of `rolls` rolls at `percent` %, counted as the battle counts hits and evasions: a unit in toad
    // or mini form (status 0x2000, 0x20) makes none, status 0x200 halves the percentage
    private static int successes(int rolls, int percent, int status) {
        if ((status & 0x2020) != 0) {
            return 0;
        }
        if ((status & 0x200) != 0) {
            percent /= 2;
        }
        int count = 0;
        for (int i = 0; i < rolls; i++) {
            if (percent > randomRange(0, 100)) {
                count++;
            }
        }
        return count;
    }

    // successes of the action's rolls
    static int attackLevel() {
        return successes(actionParams[2], actionParams[3], actionParams[7]);
    }

    // successes of the target's magic-defence rolls
    static int defenseLevel() {
        return successes(actionParams[8], actionParams[9], actionParams[12]);
    }

    // net level of the effect on the target: may be below 0
    static int skillLevel() {
        return attackLevel() - defenseLevel();
    }

    // `count` strikes of `power` and up to as much again, each less `defence` and not below 0
    static int calcDamage(int count, int power, int defence) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            int strike = power + randomRange(0, power) - defence;
            total += strike > 0 ? strike : 0;
        }
        return total;
    }

    // a member's spell, its MP paid: the accuracy, the spell's with the caster's intelligence or spirit added,
    // is held at 99 % as the other percentages
    static void prepareSkill() {
        if (actionParams[3] > 99) {
            actionParams[3] = 99;
        }
    }

    // text id of the name of a spell or enemy skill (skillTable column 0); 0 for none
    static int skillTextId(int skillId) {
        return skillTable[skillId * 12];
    }

    // ---- the party's items: party.items rows { id, count }, id 0 an empty row; the lists keep the rows' order ----

    // the first row holding the item, -1 when none does
    private static int findItem(int itemId) {
        for (int row = 0; row < party.items.length; row++) {
            if (party.items[row][0] == itemId) {
                return row;
            }
        }
        return -1;
    }

    // onto the item's row, or into the first empty one
    static void addItem(int itemId, int count) {
        int row = findItem(itemId);
        if (row < 0) {
            row = findItem(0);
        }
        party.items[row][0] = (short) itemId;
        party.items[row][1] += count;
    }

    // a row left with none is emptied; returns the row
    static int removeItem(int itemId, int count) {
        int row = findItem(itemId);
        party.items[row][1] -= count;
        if (party.items[row][1] <= 0) {
            party.items[row][0] = 0;
            party.items[row][1] = 0;
        }
        return row;
    }

    // one row per party.items row: the name (text 306 + column 0), the count (with prices: the sale price,
    // column 5, and text 253) and the icon (column 4); for the battle a row with none left (taken by another
    // member's command) is greyed
    static void fillItemMenu(GridMenu menu, boolean prices, boolean battle) {
        int rows = party.items.length;
        if (menu.cells == null) {
            menu.cells = new short[rows][];
            menu.secondaryTexts = new short[rows][];
            menu.iconIds = new int[rows];
        }
        for (int i = 0; i < rows; i++) {
            int id = party.items[i][0];
            setItemCell(menu, i, id, prices ? (itemTable[(id << 3) + 5] & 0xFFFF) + Screen.getText(253) : "" + party.items[i][1]);
            if (battle) {
                menu.cellColors[i] = id != 0 && party.items[i][1] <= 0 ? 1 : 0;
            }
        }
    }

    // the battle's item list again, its selection back on the first row
    static void resetWidget(GridMenu menu) {
        fillItemMenu(menu, false, true);
        menu.highlightIndex = -1;
        menu.reset();
    }

    // a yes/no menu (texts 1307, 1308) as the title's confirmations
    static void initMenu(GridMenu menu) {
        menu.setContent(0, 0, Screen.screenWidth, Screen.screenHeight, true, texts(1307, 2));
        menu.focused = true;
    }

    // Puts the item from party.items into a member's slot (0, 1 the hands attributes[9], attributes[10]; 2-4 head, body,
    // arms), what the slot held going back to party.items; item 0 empties the slot (an empty hand holds 48).
    // Checked, a two-handed weapon (kind 7) goes only into the main hand beside an empty one and nothing goes
    // beside it; unchecked, the caller sees to the other hand. False when not allowed.
    boolean equipItem(int member, int slot, short itemId, boolean checked) {
        SpriteTables holder = party.members[member];
        int code = 9 + slot;
        short empty = (short) (slot < 2 ? 48 : 0);
        short item = itemId == 0 ? empty : itemId;
        if (checked && slot < 2) {
            int other = holder.attributes[code == 9 ? 10 : 9];
            boolean twoHanded = weaponTable[(item - 48) * 13] == 7;
            if (twoHanded && (code != 9 + (holder.attributes[0] >> 7 & 1) || other != 48)
                    || item != 48 && weaponTable[(other - 48) * 13] == 7) {
                return false;
            }
        }
        short held = holder.attributes[code];
        if (held == item) {
            return true;
        }
        if (item != empty) {
            removeItem(item, 1);
        }
        if (held != empty) {
            addItem(held, 1);
        }
        holder.attributes[code] = item;
        return true;
    }

    // ---- little-endian reader over one byte stream ----

    static byte[] streamData;
    static int streamPos;

    static void setStreamData(byte[] data) {
        streamData = data;
        streamPos = 0;
    }

    static byte readByte() {
        return streamData[streamPos++];
    }

    static int readUnsignedByte() {
        return streamData[streamPos++] & 0xFF;
    }

    static short readShort() {
        return (short) (readUnsignedByte() | readUnsignedByte() << 8);
    }

    static int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    static int readInt() {
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    // ---- party and saves ----

    static PlayerInfo party;
    static PlayerInfo[] saves = new PlayerInfo[4];
    static int[][] slotTable = { { 0, 1, 2 }, { 3 } };
    // the story checkpoint picked on the title; in the camp the member row being pressed (-1: none)
    static int selectedMember = -1;
    static boolean hasSaves, canContinue;

    // one member: its name when the record carries one, then its tables
    static SpriteTables loadMemberData(boolean named) {
        SpriteTables member = new SpriteTables();
        if (named) {
            char[] name = new char[readUnsignedByte()];
            for (int i = 0; i < name.length; i++) {
                name[i] = (char) readUnsignedShort();
            }
            member.name = new String(name);
        }
        readShorts(member.attributes);
        readShorts(member.hpMp);
        readShorts(member.skills);
        readShorts(member.weaponLevels);
        readShorts(member.skillLevels);
        readShorts(member.defenceLevels);
        readShorts(member.statBonuses);
        return member;
    }

    private static void readShorts(short[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }
    }

    // the party saved in the slot, or an empty one (members without names)
    static PlayerInfo loadSave(int slot) {
        PlayerInfo player = new PlayerInfo();
        byte[] data = readRecord("save", slot);
        if (data == null || data.length == 0) {
            return player;
        }
        hasSaves |= slot < 3;
        canContinue |= slot == 3;
        setStreamData(data);
        for (int i = 0; i < player.members.length; i++) {
            player.members[i] = loadMemberData(true);
        }
        for (int i = 0; i < player.slots.length; i++) {
            readShorts(player.slots[i]);
        }
        readShorts(player.extras);
        player.jobId = readShort();
        player.gold = readInt();
        player.seed = readInt();
        player.titleId = readShort();
        player.slot = readShort();
        player.location = readShort();
        player.memberCount = readShort();
        for (int i = 0; i < player.items.length; i++) {
            readShorts(player.items[i]);
        }
        player.mapId = readShort();
        player.travelMode = readShort();
        readShorts(player.helpIds);
        player.title = player.titleId > 0 ? player.members[player.titleId - 1].name : "";
        setStreamData(null);
        return player;
    }

    static void saveGame(PlayerInfo player, int slot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < player.members.length; i++) {
            SpriteTables member = player.members[i];
            out.write(member.name.length());
            for (int c = 0; c < member.name.length(); c++) {
                writeShort(out, member.name.charAt(c));
            }
            writeShorts(out, member.attributes);
            writeShorts(out, member.hpMp);
            writeShorts(out, member.skills);
            writeShorts(out, member.weaponLevels);
            writeShorts(out, member.skillLevels);
            writeShorts(out, member.defenceLevels);
            writeShorts(out, member.statBonuses);
        }
        for (int i = 0; i < player.slots.length; i++) {
            writeShorts(out, player.slots[i]);
        }
        writeShorts(out, player.extras);
        writeShort(out, player.jobId);
        writeShort(out, player.gold);
        writeShort(out, player.gold >> 16);
        writeShort(out, player.seed);
        writeShort(out, player.seed >> 16);
        writeShort(out, player.titleId);
        writeShort(out, slot);
        writeShort(out, player.location);
        writeShort(out, player.memberCount);
        for (int i = 0; i < player.items.length; i++) {
            writeShorts(out, player.items[i]);
        }
        writeShort(out, player.mapId);
        writeShort(out, player.travelMode);
        writeShorts(out, player.helpIds);
        writeRecord("save", slot, out.toByteArray());
        saves[slot] = loadSave(slot);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void writeShorts(ByteArrayOutputStream out, short[] values) {
        for (int i = 0; i < values.length; i++) {
            writeShort(out, values[i]);
        }
    }

    // records 1.. of the store hold the slots 0..; an empty record is an empty slot
    private static byte[] readRecord(String store, int slot) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            byte[] data = slot < records.getNumRecords() ? records.getRecord(slot + 1) : null;
            records.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String store, int slot, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            while (records.getNumRecords() <= slot) {
                records.addRecord(null, 0, 0);
            }
            records.setRecord(slot + 1, data, 0, data.length);
            records.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- the party's equipment and inventory ----

    // clears a member record (the camp's scratch copy for the equipment previews)
    static void resetMember(SpriteTables member) {
        short[][] fields = { member.attributes, member.hpMp, member.skills, member.weaponLevels, member.skillLevels,
                member.defenceLevels, member.statBonuses };
        member.name = "";
        for (int f = 0; f < fields.length; f++) {
            for (int i = 0; i < fields[f].length; i++) {
                fields[f][i] = 0;
            }
        }
    }

    // the guard of the shields (weapon kind 1) in the member's hands: weapon table column 2
    static int guardPower(SpriteTables member) {
        int guard = 0;
        for (int hand = 0; hand < 2; hand++) {
            if (equipmentAttribute(0, member, hand == 0) == 1) {
                guard += equipmentAttribute(2, member, hand == 0);
            }
        }
        return guard;
    }

    // an armour's modifier (modifierTable column 4) holds one bonus per statBonuses entry, a nibble each from the
    // lowest; wearing the armour adds them, taking it off subtracts them
    static void applyModifier(SpriteTables member, int modifier, boolean add) {
        for (int i = 0; i < member.statBonuses.length; i++) {
            int bonus = (modifier >> (4 * i)) & 0xF;
            member.statBonuses[i] += add ? bonus : -bonus;
        }
    }

    // how many of the item the party carries
    static int getItemCount(int itemId) {
        int count = 0;
        for (int i = 0; i < party.items.length; i++) {
            if (party.items[i][0] == itemId) {
                count += party.items[i][1];
            }
        }
        return count;
    }

    // how many of the item the members wear (hands and armour, attributes[9..13])
    static int getEquippedCount(int itemId) {
        int count = 0;
        for (int i = 0; i < party.memberCount; i++) {
            for (int slot = 9; slot < 14; slot++) {
                if (party.members[i].attributes[slot] == itemId) {
                    count++;
                }
            }
        }
        return count;
    }

    // ---- settings: menuData rows are { title, option text, option x, option text, option x, ... } ----

    static int[] settings = new int[3];
    static short[][] menuData = new short[3][];
    static boolean vibrationEnabled = true, soundEnabled = true;
    static int selectedIndex, scrollOffset;

    static boolean loadSettings() {
        byte[] data = readRecord("settings", 0);
        if (data == null || data.length == 0) {
            return false;
        }
        for (int i = 0; i < settings.length; i++) {
            settings[i] = data[i];
        }
        applySettings();
        return true;
    }

    static void saveSettings() {
        byte[] data = new byte[settings.length];
        for (int i = 0; i < settings.length; i++) {
            data[i] = (byte) settings[i];
        }
        writeRecord("settings", 0, data);
        applySettings();
    }

    private static void applySettings() {
        int entry = menuData[2][1 + (settings[2] << 1)];
        soundEnabled = entry == 0x61 || entry == 0x5F;
        vibrationEnabled = entry == 0x61 || entry == 0x60;
        Screen.setSoundAndVibration(soundEnabled, vibrationEnabled);
    }

    // the grid cursor follows a touched option
    static void resetMenu() {
        for (int row = 0; row < menuData.length; row++) {
            for (int option = 0; menuData[row] != null && 2 * option + 1 < menuData[row].length; option++) {
                if (menuData[row][2 * option + 2] == touchedWidget) {
                    selectedIndex = row;
                    settings[row] = option;
                }
            }
        }
    }

    // UP/DOWN pick a row, LEFT/RIGHT its option
    static void handleInput() {
        int rows = menuData.length;
        int step = Screen.isPressed(131076L, 131136L) ? rows - 1 : Screen.isPressed(262400L, 262160L) ? 1 : 0;
        do {
            selectedIndex = (selectedIndex + step) % rows;
            step = step == 0 ? 1 : step;
        } while (menuData[selectedIndex] == null);
        int options = (menuData[selectedIndex].length - 1) / 2;
        if (Screen.isPressed(32784L, 32772L)) {
            settings[selectedIndex] = (settings[selectedIndex] + options - 1) % options;
            playSound(1, 0);
        } else if (Screen.isPressed(65600L, 65792L)) {
            settings[selectedIndex] = (settings[selectedIndex] + 1) % options;
            playSound(1, 0);
        }
    }

    // a touch area per option of every row, its index kept beside the option; then the back button
    static void layoutGrid() {
        int count = 1;
        for (int row = 0; row < menuData.length; row++) {
            if (menuData[row] != null) {
                count += (menuData[row].length - 1) / 2;
            }
        }
        setLayout(count);
        int widget = 0;
        int y = 10 + Screen.lineHeight;
        for (int row = 0; row < menuData.length; row++) {
            if (menuData[row] == null) {
                continue;
            }
            y += Screen.lineHeight + 9;
            int x = 10;
            for (int option = 0; 2 * option + 1 < menuData[row].length; option++) {
                int w = Screen.measureWidth(Screen.loadTextData(menuData[row][2 * option + 1])) + 10;
                if (x + w > Screen.screenWidth - 10) {
                    x = 10;
                    y += button() + 5;
                }
                menuData[row][2 * option + 2] = (short) widget;
                addWidget(widget++, x, y, w, button(), 0L, 0L, 0);
                x += w + 5;
            }
            y += button() + 5;
        }
        addWidget(widget, Screen.screenWidth - button() - 10, Screen.screenHeight - 52, button() + 10, 52, 8192L,
                8192L, 0);
    }

    static void drawMenu(Graphics g) {
        drawPanel(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
        drawSpriteAt(g, 1310, Screen.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
        for (int row = 0; row < menuData.length; row++) {
            for (int option = 0; menuData[row] != null && 2 * option + 1 < menuData[row].length; option++) {
                int[] r = widgetRects[menuData[row][2 * option + 2]];
                if (option == 0) {
                    Screen.setColor(row == selectedIndex ? 0xC00000 : 0);
                    Screen.drawText(g, Screen.loadTextData(menuData[row][0]), 10, r[1] - 4,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                drawBox(g, r[0], r[1], r[2], r[3], settings[row] == option);
                Screen.setColor(0);
                Screen.drawText(g, Screen.loadTextData(menuData[row][2 * option + 1]), r[0] + r[2] / 2,
                        r[1] + r[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        drawOverlay(g, true);
    }

    // ---- topics: a list of titles, each opening a scrolling page of text ----

    static int scrollY, contentHeight;
    private static short[] pageText;

    static void openTopic(int topic) {
        pageText = Screen.loadTextData(1319 + topic);
        contentHeight = Screen.wrapText(pageText, Screen.screenWidth - 20)[0] * Screen.lineHeight;
        scrollY = 0;
    }

    // the scroll buttons follow what is left to scroll
    static void updateScrollButtons() {
        if (scrollY < 0) {
            enableWidget(0);
        } else {
            disableWidget(0);
        }
        if (scrollY + contentHeight > pageHeight()) {
            enableWidget(1);
        } else {
            disableWidget(1);
        }
    }

    private static int pageHeight() {
        return Screen.screenHeight - 24 - button() - 52;
    }

    static void drawTopicList(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        optionMenu.paint(g);
    }

    static void drawTopicPage(Graphics g) {
        drawPanel(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
        drawSpriteAt(g, 1316 + optionMenu.selectedIndex, Screen.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
        int top = 24 + button();
        g.setClip(0, top, Screen.screenWidth, pageHeight());
        Screen.setColor(0);
        Screen.drawWrapped(g, pageText, 10, top + scrollY, Screen.screenWidth - 20, contentHeight, 0,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    // ---- touch areas, each giving keys when tapped, and the soft keys ----

    static int widgetCount;
    static int[][] widgetRects = new int[0][];
    private static long[][] widgetKeys;
    private static int[] widgetLabels;
    private static boolean[] widgetEnabled;
    static int touchedWidget = -1;
    // the area under the pointer, and the one the press began on
    static int hoverWidget, pressedWidget;
    // where the press began (-1: no press) and the pointer's way since (0 when idle)
    static int pickX = -1, pickY = -1, dragX, dragY;
    private static int[] softKeys = { -1, -1 };
    // per area: 1 = it is the right soft key's button, drawn with its label and its pressed look
    static int[] softKeyFlags = new int[0];
    private static boolean softKeyPressed;
    // 0 when the screen takes touches: the buttons' panels are drawn
    static int hintMode;

    static void setLayout(int count) {
        widgetCount = count;
        widgetRects = new int[count][4];
        widgetKeys = new long[count][2];
        widgetLabels = new int[count];
        widgetEnabled = new boolean[count];
        softKeyFlags = new int[count];
    }

    static void addWidget(int index, int x, int y, int w, int h, long keys, long altKeys, int label) {
        widgetRects[index][0] = x;
        widgetRects[index][1] = y;
        widgetRects[index][2] = w;
        widgetRects[index][3] = h;
        widgetKeys[index][0] = keys;
        widgetKeys[index][1] = altKeys;
        widgetLabels[index] = label;
        widgetEnabled[index] = true;
    }

    static int findWidget(long keys, long altKeys) {
        for (int i = 0; i < widgetCount; i++) {
            if (widgetKeys[i][0] == keys && widgetKeys[i][1] == altKeys) {
                return i;
            }
        }
        return -1;
    }

    static void enableWidget(int index) {
        if (index >= 0) {
            widgetEnabled[index] = true;
        }
    }

    static void disableWidget(int index) {
        if (index >= 0) {
            widgetEnabled[index] = false;
        }
    }

    private static int widgetAt(int x, int y) {
        for (int i = widgetCount - 1; i >= 0; i--) {
            int[] r = widgetRects[i];
            if (widgetEnabled[i] && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
                return i;
            }
        }
        return -1;
    }

    // called by the frame loop after the input latch: a tap on an area presses and releases its keys
    static void hitWidgets() {
        touchedWidget = -1;
        if (Screen.phase == 0) {
            pickX = pickY = -1;
            dragX = dragY = 0;
            return;
        }
        if (Screen.phase == 1) {
            pickX = Screen.pointerX;
            pickY = Screen.pointerY;
        }
        dragX = Screen.pointerX - pickX;
        dragY = Screen.pointerY - pickY;
        hoverWidget = widgetAt(Screen.pointerX, Screen.pointerY);
        if (Screen.phase == 1) {
            pressedWidget = hoverWidget;
        }
        if (hoverWidget >= 0 && hoverWidget == pressedWidget) {
            long keys = Screen.keyMask(widgetKeys[hoverWidget][0], widgetKeys[hoverWidget][1]);
            Screen.keyHeld |= keys;
            if (Screen.phase == 3) {
                touchedWidget = hoverWidget;
                Screen.keyPressed |= keys;
                Screen.keyReleased |= keys;
            }
        }
    }

    // the menus' selection-changed flags hold for one frame
    static void clearSelectionFlags() {
        GridMenu[] menus = { mainMenu, itemMenu, magicMenu, confirmMenu, dialogMenu, optionMenu, shopMenu, slotMenu,
                inventoryMenu, inventoryList, skillGrid, skillInfoMenu, forgetConfirm, equipMenu, equipSlots, choiceList,
                skillPanel, helpMenu, detailPanel, abilityMenu, shopTabMenu, buyMenu, sellMenu };
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].selectionChanged = false;
                menus[i].scrolled = false;
            }
        }
    }

    // the menus take the pointer only when enabled
    static void enableInput(boolean enabled) {
        GridMenu[] menus = { mainMenu, itemMenu, magicMenu, confirmMenu, dialogMenu, optionMenu, shopMenu, slotMenu };
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].touchMode = enabled;
            }
        }
    }

    static void setSoftKey(int side, int label) {
        softKeys[side] = label;
    }

    static void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    // the area stands for the right soft key
    static void selectTouchArea(int index) {
        softKeyFlags[index] = 1;
    }

    // the right soft key's button looks pressed
    static void highlightSoftKey(boolean pressed) {
        softKeyPressed = pressed;
    }

    // the labelled touch areas, then the soft key labels
    static void drawOverlay(Graphics g, boolean withSoftKeys) {
        for (int i = 0; i < widgetCount; i++) {
            int[] r = widgetRects[i];
            if (widgetEnabled[i] && (widgetLabels[i] != 0 || softKeyFlags[i] == 1)) {
                boolean softKey = softKeyFlags[i] == 1;
                drawBox(g, r[0], r[1], r[2], r[3], Screen.phase != 0 && i == hoverWidget || softKey && softKeyPressed);
                drawSpriteAt(g, softKey ? softKeys[1] : widgetLabels[i] & 0x7FFFFFFF, r[0] + r[2] / 2, r[1] + r[3] / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (withSoftKeys) {
            Screen.setColor(0);
            if (softKeys[0] >= 0) {
                drawSpriteAt(g, softKeys[0], 4, Screen.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (softKeys[1] >= 0) {
                drawSpriteAt(g, softKeys[1], Screen.screenWidth - 4, Screen.screenHeight - 4,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // ---- menus of the title screen ----

    static GridMenu mainMenu, itemMenu, magicMenu, confirmMenu, dialogMenu, optionMenu, shopMenu, slotMenu;
    static int menuRefreshId = -1, menuAboutId, menuStoryId, menuSettingsId, menuOptionsId;

    private static GridMenu newMenu(int header, short[][] cells) {
        GridMenu menu = new GridMenu();
        menu.headerTextId = header;
        menu.setContent(0, 0, Screen.screenWidth, Screen.screenHeight, true, cells);
        menu.focused = true;
        return menu;
    }

    private static short[][] texts(int first, int count) {
        short[][] cells = new short[count][];
        for (int i = 0; i < count; i++) {
            cells[i] = Screen.loadTextData(first + i);
        }
        return cells;
    }

    static void buildPanels() {
        // the menus draw their cursor and arrows from the start, before the title loads its art
        Screen.openResource("v", Screen.resourceRoot);
        cursorIcons = createIconGrid(55, 2, 3);
        uiSprites = createIconGrid(-1, 22, 23);
        Screen.finishLoading();
        menuAboutId = 3;
        menuStoryId = 4;
        menuSettingsId = 5;
        menuOptionsId = 6;
        mainMenu = newMenu(-1, texts(1300, 7));
        short[][] slots = new short[slotTable[0].length][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = Screen.encodeText((i + 1) + "/" + slots.length);
        }
        itemMenu = newMenu(-1, slots);
        magicMenu = newMenu(-1, texts(1307, 2));
        confirmMenu = newMenu(-1, texts(1307, 2));
        dialogMenu = newMenu(1309, texts(1311, 2));
        shopMenu = newMenu(1313, texts(1307, 2));
        optionMenu = newMenu(1314, texts(1316, 3));
        menuData[2] = new short[] { 1315, 0x61, 0, 0x5F, 0, 0x60, 0, 0x62, 0 };
        short[][] options = new short[menuData[2].length / 2][];
        for (int i = 0; i < options.length; i++) {
            options[i] = Screen.loadTextData(menuData[2][2 * i + 1]);
        }
        slotMenu = newMenu(1315, options);
        buildCampPanels();
        layoutMainPanels();
    }

    // places every menu for the current screen size
    static void layoutMainPanels() {
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        if (mainMenu == null) {
            return;
        }
        int side = w < h ? 80 : 150;
        int top = h / 32 + 83;
        if (Screen.current instanceof BattleScreen) {
            // the camp's main menu (buildCampMenu): the right column, above the back button
            mainMenu.setBounds(w - side, 0, side, h - 52);
        } else {
            mainMenu.setBounds(0, top, w, h - top - 14);
        }
        itemMenu.setBounds(w - side, w < h ? 38 : 24, side, h - 52 - (w < h ? 38 : 24));
        magicMenu.setBounds(w - side, w < h ? 42 : 0, side, w < h ? 10 + 2 * button() : 78);
        confirmMenu.setBounds(w - side, w < h ? 28 : 0, side, w < h ? 10 + 2 * button() : 78);
        dialogMenu.setBounds(0, top, w, h - top - 14);
        shopMenu.setBounds(0, top, w, h - top - 14);
        optionMenu.setBounds(0, 0, w, h - 52);
        slotMenu.setBounds(0, 0, w, h);
        layoutCampPanels();
    }

    static void resetMenuState() {
        if (backdrop == null || backdrop.getWidth() != Screen.screenWidth
                || backdrop.getHeight() != Screen.screenHeight) {
            backdrop = Image.createImage(Screen.screenWidth, Screen.screenHeight);
            buffer = backdrop.getGraphics();
        }
        layoutMainPanels();
    }

    // ---- the camp and the shop (BattleScreen): their menus, made and laid out with the title's ----

    static GridMenu inventoryMenu, inventoryList, skillGrid, skillInfoMenu, forgetConfirm, equipMenu, equipSlots,
            choiceList, skillPanel, helpMenu, detailPanel, abilityMenu, shopTabMenu, buyMenu, sellMenu;

    // made once with the title's menus; skillInfoMenu (the forget button) is made by BattleScreen.showDetail
    // beside the skill grid
    static void buildCampPanels() {
        inventoryMenu = newMenu(-1, texts(1350, 2)); // use, sort
        inventoryMenu.columns = 2;
        inventoryList = newItemList(188); // a row per row of party.items
        skillGrid = newMenu(-1, new short[16][]); // a member's skills, usable or not (BattleScreen.showDetail)
        skillGrid.columns = 2;
        skillGrid.cellColors = new int[16];
        skillGrid.fixedWidth = true;
        forgetConfirm = newMenu(-1, texts(1307, 2)); // yes, no
        equipMenu = newMenu(-1, texts(1352, 3)); // by hand, optimize all, optimize armour: one at a time
        equipMenu.paged = true;
        equipMenu.highlightEnabled = false;
        equipSlots = newItemList(5); // right hand, left hand, head, body, arms
        choiceList = newMenu(-1, null); // what can go into a slot (showChoices)
        choiceList.fixedWidth = true;
        helpMenu = newMenu(-1, new short[16][]); // the keywords heard (prepareStatus)
        helpMenu.fixedWidth = true;
        // the status pages: the stats, the evade and magic-defence levels, the five slots
        detailPanel = newPanel(newMenu(-1, texts(1355, 6)));
        detailPanel.columns = 2;
        abilityMenu = newPanel(newMenu(-1, texts(1361, 2)));
        abilityMenu.columns = 2;
        skillPanel = newPanel(newItemList(5));
        shopTabMenu = newMenu(-1, texts(238, 3)); // buy, sell, leave
        shopTabMenu.columns = 3;
        buyMenu = newItemList(4); // a shop's four wares with their prices (BattleScreen.refreshSlots)
        sellMenu = newItemList(188);
    }

    // a list of items: name, icon and count per row (none yet)
    private static GridMenu newItemList(int rows) {
        GridMenu menu = newMenu(-1, new short[rows][]);
        menu.iconIds = new int[rows];
        for (int i = 0; i < rows; i++) {
            menu.iconIds[i] = -1;
        }
        menu.secondaryTexts = new short[rows][];
        menu.fixedWidth = true;
        return menu;
    }

    // a panel of lines of 14 inside a page: a label per cell and its value at the right
    private static GridMenu newPanel(GridMenu panel) {
        panel.bordered = false;
        panel.selectable = false;
        panel.highlightEnabled = false;
        if (panel.secondaryTexts == null) {
            panel.secondaryTexts = new short[panel.cells.length][];
        }
        return panel;
    }

    // the camp's main menu takes the title's place (buildPanels makes the title's again when the title comes back):
    // items, skills, equipment, status, row, keywords, settings, topics, save and quit, save; entry n leads to
    // BattleScreen state n + 1. For the camp's opener, once the camp is the current screen.
    static void buildCampMenu() {
        mainMenu = newMenu(-1, texts(1340, 10));
        layoutMainPanels();
    }

    // the places BattleScreen paints its panels around
    static void layoutCampPanels() {
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        boolean tall = w < h;
        int side = tall ? 80 : 150;
        // items: use and sort on top, the list, the description at the bottom
        int top = tall ? 10 + button() : 50;
        inventoryMenu.setBounds(0, 0, w, top);
        inventoryList.setBounds(0, top, w, h - (tall ? 66 : 52) - top);
        // skills: under the member (24 to 66), above the forget button and the description
        skillGrid.setBounds(0, 66, w, h - (tall ? 66 : 52) - 5 - button() - 66);
        if (skillInfoMenu != null) {
            skillInfoMenu.setBounds(skillGrid.originX + skillGrid.contentLeft + skillGrid.width / 2,
                    skillGrid.originY + skillGrid.height, skillGrid.width / 2, button());
        }
        forgetConfirm.setBounds(w - side, 24, side, tall ? 10 + 2 * button() : 78);
        // equipment: the option between the arrow buttons, the slots (and the choices) under attack and defence
        equipMenu.setBounds(5 + button(), (10 + button() - 24) / 2, w - 2 * (5 + button()), 24);
        int slots = tall ? 76 + button() : 116;
        equipSlots.setBounds(0, slots, w, h - 52 - slots);
        choiceList.setBounds(0, slots, w, h - 76 - slots);
        // status pages, under the member (and page 4's hand line)
        detailPanel.setBounds(0, 61, w, 80);
        abilityMenu.setBounds(tall ? 0 : w / 2, tall ? 47 : 5, tall ? w : w / 2 - 50, tall ? 52 : 78);
        skillPanel.setBounds(0, 47, w, h - 52 - 47);
        helpMenu.setBounds(0, tall ? 24 : 0, tall ? w : w / 2, tall ? h - 24 - 80 : h);
        // the shop: the tabs under the title, message and gold lines; the lists above the panels at the bottom
        shopTabMenu.setBounds(0, 48, w, 10 + button());
        int list = tall ? 58 + button() : 48;
        buyMenu.setBounds(0, list, w, h - (tall ? 128 : 100) - list);
        sellMenu.setBounds(0, list, w, h - (tall ? 66 : 52) - list);
    }

    // one item in a cell of a list: its name (text 306 + column 0), icon (column 4) and count; item 0 leaves the
    // cell empty
    private static void setItemCell(GridMenu menu, int index, int itemId, String count) {
        menu.cells[index] = itemId == 0 ? null : Screen.loadTextData(306 + itemTable[itemId << 3]);
        menu.iconIds[index] = itemId == 0 ? -1 : itemTable[(itemId << 3) + 4];
        menu.secondaryTexts[index] = itemId == 0 ? null : Screen.encodeText(count);
    }

    // a row of a list of party.items, after the row changed
    static void refreshEntry(GridMenu list, int row) {
        setItemCell(list, row, party.items[row][0], "" + party.items[row][1]);
    }

    // the five slots of the member whose page is open (BattleScreen.cursorIndex); an empty hand holds 48
    static void refreshPanel(GridMenu panel) {
        SpriteTables member = party.members[BattleScreen.cursorIndex];
        for (int slot = 0; slot < 5; slot++) {
            setItemCell(panel, slot, member.attributes[9 + slot] == 48 ? 0 : member.attributes[9 + slot], "");
        }
    }

    // status page 24: the member's evade and magic-defence levels
    static void showProfile(int member) {
        for (int i = 0; i < 2; i++) {
            abilityMenu.secondaryTexts[i] = Screen.encodeText("" + (party.members[member].defenceLevels[i] >> 8));
        }
    }

    // status page 4: the member's strength, agility, stamina, intelligence, spirit and magic
    static void showStatus(int member) {
        for (int i = 0; i < 6; i++) {
            detailPanel.secondaryTexts[i] = Screen.encodeText("" + party.members[member].attributes[2 + i]);
        }
    }

    // what can go into an equipment slot: rows {item, count} of party.items, the last {0, 0} for nothing
    static void showChoices(Vector entries) {
        int count = entries.size();
        choiceList.cells = new short[count][];
        choiceList.iconIds = new int[count];
        choiceList.secondaryTexts = new short[count][];
        for (int i = 0; i < count; i++) {
            short[] row = (short[]) entries.elementAt(i);
            setItemCell(choiceList, i, row[0], "" + row[1]);
        }
        choiceList.setBounds(choiceList.originX, choiceList.originY, choiceList.width, choiceList.height);
    }

    // the keywords heard, in the order of party.helpIds (0: none yet): text 705 + keyword
    static void prepareStatus() {
        for (int i = 0; i < party.helpIds.length; i++) {
            helpMenu.cells[i] = party.helpIds[i] == 0 ? null : Screen.loadTextData(705 + party.helpIds[i]);
        }
    }

    // ---- drawing ----

    static int button() {
        return Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40;
    }

    static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawTintedPanel(g, x, y, w, h, 0xF4F0E0);
    }

    static void drawTintedPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0x303050);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, boolean pressed) {
        g.setColor(pressed ? 0xA8A8B8 : 0xDCDCE4);
        g.fillRect(x, y, w, h);
        g.setColor(0x303050);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // wrapped text by id in the box
    static void drawSprite(Graphics g, int id, int x, int y, int w, int h, int anchor) {
        drawTextBox(g, Screen.getText(id), x, y, w, h, anchor);
    }

    static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        Screen.setColor(0);
        Screen.drawWrapped(g, Screen.encodeText(text), x + 5, y + 5, w - 10, h - 10, Screen.scrollLine, anchor);
    }

    static int stringWidth(String text) {
        return Screen.measureWidth(Screen.encodeText(text));
    }

    static void drawSpriteAt(Graphics g, int id, int x, int y, int anchor) {
        Screen.drawText(g, Screen.loadTextData(id), x, y, anchor);
    }

    // a String at the anchor
    static void drawStringAnchored(Graphics g, String text, int x, int y, int anchor) {
        Screen.drawText(g, Screen.encodeText(text), x, y, anchor);
    }

    static void drawString(Graphics g, String text, int x, int y) {
        drawStringAnchored(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 0 black, 1 grey (dead, cannot), 2 green (healed, targeted), 3 amber (low HP), 4 blue (MP), 5 red (status, miss)
    static int[] palette = { 0x000000, 0x808080, 0x00A000, 0xC08000, 0x2050E0, 0xC00000 };

    // a full-screen layer of an effect animation (Effect.drawFrame): the screen in palette colour `colorIndex`;
    // a screen draws its own layers instead
    void paintLayer(Graphics g, int layer, int colorIndex, int frame) {
        g.setColor(palette[colorIndex]);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    // the w x h part of the image at (srcX, srcY), drawn at (x, y)
    static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        g.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void restoreClip(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    // moves a part of an off-screen image by (dx, dy)
    static void copyRegion(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        g.copyArea(x, y, w, h, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    // a member's sprite (screenCache[cache]) with its palette `palette` half way to a status colour; 0 untints
    static void tintImage(int cache, int palette, int rgb) {
        Effect effect = screenCache[cache];
        FrameSequence image = effect.image;
        int variant = palette % image.frameCount;
        if (effect.untinted == null) {
            effect.untinted = new int[image.frameCount][];
            for (int i = 0; i < image.frameCount; i++) {
                effect.untinted[i] = new int[image.palettes[i].length];
                System.arraycopy(image.palettes[i], 0, effect.untinted[i], 0, image.palettes[i].length);
            }
        }
        int[] colours = effect.untinted[variant];
        for (int c = 0; c < colours.length; c++) {
            int colour = colours[c];
            if (rgb != 0) {
                colour = colour & 0xFF000000
                        | FrameSequence.blendChannel(colour >> 16 & 0xFF, rgb >> 16 & 0xFF, 128, 128) << 16
                        | FrameSequence.blendChannel(colour >> 8 & 0xFF, rgb >> 8 & 0xFF, 128, 128) << 8
                        | FrameSequence.blendChannel(colour & 0xFF, rgb & 0xFF, 128, 128);
            }
            image.palettes[variant][c] = colour;
        }
        image.releaseFrame(variant);
    }

    // the preview of the party: members with their names, the gold
    static void drawBackdrop(Graphics g) {
        drawRecord(g, party);
    }

    // the preview of a party record (the party, or a save slot)
    static void drawRecord(Graphics g, PlayerInfo record) {
        int w = Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? 80 : 150);
        drawPanel(g, 0, 0, w, Screen.screenHeight);
        int gap = (Screen.screenHeight - 52 - 112) / 5;
        int y = gap;
        Screen.setColor(0);
        for (int i = 0; i < record.members.length; i++) {
            memberIcons.draw(g, record.members[i].attributes[0] & 0xF, 5, y);
            Screen.drawName(g, record.members[i].name, 39 + (w - 39) / 2, y + 14);
            y += gap + 28;
        }
        Screen.drawText(g, Screen.encodeText(record.gold + " G"), w - 5, Screen.screenHeight - 52,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ---- the camp's party: a row of 42 per member, left of the right column ----

    private static int rowTop(int member) {
        int gap = (Screen.screenHeight - 52 - 5 - 168) / 5;
        return 5 + gap + member * (gap + 42);
    }

    // how much further right a member of the back row (attributes[0] & 0x40) stands
    private static int backRowShift() {
        return Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 36 : Screen.screenWidth / 24;
    }

    // per member: the portrait (the cursor stands left of it), then name, HP and MP
    static void drawBaseScreen(Graphics g) {
        drawPanel(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
        for (int i = 0; i < party.memberCount; i++) {
            drawMemberPortrait(g, i, 21, rowTop(i) + 7, true, true);
            drawMemberStatus(g, i, 49 + backRowShift() + 16, rowTop(i));
        }
    }

    // name, HP and MP: three lines of 14 from the top left
    static void drawMemberStatus(Graphics g, int member, int x, int y) {
        SpriteTables m = party.members[member];
        drawString(g, m.name, x, y);
        drawString(g, "HP " + m.hpMp[0] + "/" + m.hpMp[1], x, y + 14);
        drawString(g, "MP " + m.hpMp[2] + "/" + m.hpMp[3], x, y + 28);
    }

    // a frame round a member's row; pressed doubles its line
    static void drawMemberFrame(Graphics g, int member, boolean pressed) {
        int w = Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5;
        g.setColor(0x303050);
        g.drawRect(5, rowTop(member), w - 1, 41);
        if (pressed) {
            g.drawRect(6, rowTop(member) + 1, w - 3, 39);
        }
    }

    // memberIcons frame attributes[0] & 15; rowShift: a member of the back row stands further right;
    // showStatus: a member who cannot act (attributes[1] & 0xC000) is faded
    static void drawMemberPortrait(Graphics g, int member, int x, int y, boolean rowShift, boolean showStatus) {
        SpriteTables m = party.members[member];
        int frame = m.attributes[0] & 0xF;
        if (rowShift && (m.attributes[0] & 0x40) != 0) {
            x += backRowShift();
        }
        memberIcons.draw(g, frame, x, y);
        if (showStatus && (m.attributes[1] & 0xC000) != 0) {
            int[] veil = new int[memberIcons.frameWidth(frame) * memberIcons.frameHeight(frame)];
            for (int i = 0; i < veil.length; i++) {
                veil[i] = 0x80F4F0E0;
            }
            g.drawRGB(veil, 0, memberIcons.frameWidth(frame), x, y, memberIcons.frameWidth(frame),
                    memberIcons.frameHeight(frame), true);
        }
    }

    // the member being pressed, in the strip under the rows where the finger does not hide it
    static void drawMemberDetail(Graphics g, int member) {
        int y = Screen.screenHeight - 52;
        drawPanel(g, 0, y, Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? 80 : 150), 52);
        drawMemberPortrait(g, member, 5, y + 12, false, true);
        drawMemberStatus(g, member, 41, y + 5);
    }

    // an item line of a shop panel, right of the cursor at (5, y): icon and name
    static void drawItemIcon(Graphics g, short itemId, int y) {
        itemIcons.draw(g, itemTable[(itemId << 3) + 4], 23, y + 2);
        drawString(g, Screen.getText(306 + itemTable[itemId << 3]), 39, y + 1);
    }

    // the same for a row {item, count} of party.items, the count at the right
    static void drawIcon(Graphics g, short[] itemRow, int y) {
        drawItemIcon(g, itemRow[0], y);
        drawStringAnchored(g, "" + itemRow[1], Screen.screenWidth - 5, y + 1, Graphics.TOP | Graphics.RIGHT);
    }

    // ---- the map: a plain view of the party's location (location table rows of 10: [0] name, [3] encounter
    // rate in % a step, [4] first formation, [5] formation count, [6] battle background) ----

    static int viewX, viewY;

    // the map's art (the party's leader) is loaded again when a battle has freed it
    static void loadMap(int location) {
        party.location = location;
        viewX = 0;
        viewY = 0;
        if (memberIcons == null) {
            Screen.openResource("v", Screen.resourceRoot);
            memberIcons = createIconGrid(54, 0, 1);
            Screen.finishLoading();
        }
        GameScreen2.loaded = true;
        GameScreen2.active = true;
    }

    // a step meets one of the location's formations at its encounter rate: the formation, or -1
    static int rollEncounter() {
        int row = party.location * 10;
        if (randomRange(0, 99) >= locationTable[row + 3]) {
            return -1;
        }
        return locationTable[row + 4] + randomRange(0, locationTable[row + 5] - 1);
    }

    // the direction keys move the view
    static void updateMap() {
        if (Screen.isPressed(131076L, 131136L)) {
            viewY += 8;
        } else if (Screen.isPressed(262400L, 262160L)) {
            viewY -= 8;
        } else if (Screen.isPressed(32784L, 32772L)) {
            viewX += 8;
        } else if (Screen.isPressed(65600L, 65792L)) {
            viewX -= 8;
        }
    }

    static void closeMap() {
        viewX = 0;
        viewY = 0;
        GameScreen2.active = false;
    }

    static void paintMapView(Graphics g) {
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        g.setColor(0x78A858);
        g.fillRect(0, 0, w, h);
        g.setColor(0x608C44);
        for (int x = (viewX % 16 + 16) % 16; x < w; x += 16) {
            g.drawLine(x, 0, x, h);
        }
        for (int y = (viewY % 16 + 16) % 16; y < h; y += 16) {
            g.drawLine(0, y, w, y);
        }
        memberIcons.draw(g, party.members[0].attributes[0] & 0xF, w / 2 - 14, h / 2 - 14);
        Screen.setColor(0);
        Screen.drawName(g, party.members[0].name, w / 2, h / 2 + 14 + Screen.lineHeight);
        drawPanel(g, 0, 0, w, 24);
        drawSpriteAt(g, locationTable[party.location * 10], w / 2, 12, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ---- images from the banks ----

    static Effect titleIcons, iconSet18, iconSet20, memberIcons, cursorIcons, itemIcons;
    // the camp's marks: 0-2 and 3-5 arrows for better, worse, same (BattleScreen.drawArrow); 15 a level bar, 16 its fill
    static Effect uiSprites;
    // the status icons; the images of caches 57 and 58
    static Effect statusSprite, windowImage, iconImage;
    static Effect[] screenCache = new Effect[72];

    // frames from the entry pair, kept in the cache slot unless it is -1
    static Effect createIconGrid(int cache, int frames, int image) {
        if (cache >= 0 && screenCache[cache] != null) {
            return screenCache[cache];
        }
        Effect effect = new Effect(Screen.readResource(frames), Screen.readResource(image));
        if (cache >= 0) {
            screenCache[cache] = effect;
        }
        return effect;
    }

    static Effect createIconSet(int cache, int frames, int image, int palette) {
        Effect effect = createIconGrid(cache, frames, image);
        effect.palette = palette < 0 ? 0 : palette;
        return effect;
    }

    // what the battle draws from the members: their sprites ("c" entries 2p, 2p+1 in cache p, p the portrait
    // attributes[0] & 15) and the status icons ("v" 8, 9)
    static void loadMemberSprites() {
        Screen.openResource("c", Screen.resourceRoot);
        for (int i = 0; i < party.memberCount; i++) {
            int portrait = party.members[i].attributes[0] & 15;
            createIconGrid(portrait, portrait << 1, (portrait << 1) + 1);
        }
        Screen.finishLoading();
        if (statusSprite == null) {
            Screen.openResource("v", Screen.resourceRoot);
            statusSprite = createIconGrid(-1, 8, 9);
            Screen.finishLoading();
        }
    }

    static void releaseCache(int cache) {
        screenCache[cache] = null;
    }

    // ---- sound: a resource per prompt when there is one, on its channel (0 music, 1 sounds); an error buzzes ----

    private static Player[] channels = new Player[2];

    static void playSound(int type, int id) {
        if (type == 1 && id == 3 && vibrationEnabled) {
            Game.display.vibrate(200);
        }
        InputStream sound = soundEnabled ? GameScreen3.class.getResourceAsStream("/snd" + type + "_" + id + ".mid") : null;
        if (sound != null) {
            try {
                stopChannel(type);
                channels[type] = Manager.createPlayer(sound, "audio/midi");
                channels[type].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void stopChannel(int channel) {
        if (channels[channel] != null) {
            channels[channel].close();
            channels[channel] = null;
        }
    }
}
