/*
 * Drives the party menu and the shop as one frame-by-frame state machine. runStateMachine, and
 * runShop for states 28 to 35, read input, change the party, bag and save data held in
 * GameScreen3, and request the next screen by writing previousState. syncIndex rebuilds the touch
 * widgets with buildScreen whenever previousState differs from currentState, and paint draws
 * nothing until the two match. Each paint state draws its fixed parts through GameScreen3.buffer
 * only while needsRedraw is set, then blits the backdrop and draws live menus, cursors and effects
 * over it. Equipment previews work on a scratch copy of a member, so comparisons leave the real
 * member unchanged.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen3 {

    /**
     * Frames of input to skip. init, enter and several menu changes set it to 1, so the next
     * runStateMachine or runShop call returns 0 at once and the press that opened a screen is not
     * handled again by the new one.
     */
    private int delayFrames     = 0;
    /**
     * Main menu entry number (choice + 1, so 2 to 5) remembered while the member picker of state
     * 12 is open; state 12 copies it into previousState once a member is confirmed.
     */
    private static int action           = 0;
    /**
     * Member shown by the skill, equipment, status and profile screens. Those screens wrap it from
     * 0 to partySize - 1 and back, and state 21 sets it to the member an item was used on.
     */
    public  static int cursorIndex      = 0;
    /**
     * Rows offered for the chosen equipment slot: the party.items rows returned by
     * collectEquipment plus a trailing {0, 0} row for emptying the slot. Element [0] of the row
     * under the choice cursor is the item to equip or preview.
     */
    private static Vector entries;
    /** Scratch equipment set, used to work out the optimized equipment. **/
    private SpriteTables scratchMember = new SpriteTables();
    /**
     * Item id chosen in the inventory list; states 21 to 23 use it to pick the effect, the texts
     * drawn and the screen to return to.
     */
    private short selectedItem;
    /**
     * Skill id of the marked skill being used; it indexes skillTable rows of 12 shorts and selects
     * the applyEffect branch.
     */
    private short previousItem;
    /**
     * Main-hand and off-hand attack totals. drawSummary writes them for the equipment screen, and
     * currentValues overwrites them with the last member it visits; state 20 shows their sum as
     * the value before a change.
     */
    private static int mainHandAttack;
    private static int offHandAttack;

    /**
     * Starts at state -1 while requesting state 0, so the first syncIndex sees a change and lays
     * out the main menu widgets. partySize is cached from the party here and again in enter.
     */
    public final void init() {
        currentState = -1;
        previousState = 0;
        needsRedraw = true;
        partySize = party.memberCount;
        delayFrames = 1;
    }

    // moves the non-empty items to the front, then shell-sorts them by category
    private static void sortItems() {
        // First pass swaps each non-empty row (id at [0] not 0) down to position j, so rows 0 to
        // j-1 are the filled ones in their old order and empty rows collect at the end. The second
        // pass sorts only those j rows by sortKey.
        int i, j, k;
        for (i = j = 0; i < party.items.length; i++) {
            if (party.items[i][0] != 0) {
                short[] tmp = party.items[j];
                party.items[j] = party.items[i];
                party.items[i] = tmp;
                j++;
            }
        }

        // Shell sort with gaps j/2, j/4 and so on down to 1. Worked: 9 filled rows give gaps 4, 2
        // and 1; the final gap-1 pass is a plain insertion sort, so the result is fully ordered
        // whatever the earlier passes did. Rows with equal keys may change their relative order.
        for (k = j / 2; k > 0; k /= 2) {
            for (i = 0; i < k; i++) {
                int m;
                for (m = i + k; m < j; m += k) {
                    // Walks back in steps of k while the later row has a strictly smaller key,
                    // swapping whole row arrays so each id keeps its count in [1].
                    for (int n = m - k; n >= i && sortKey(party.items[n + k][0]) < sortKey(party.items[n][0]); n -= k) {
                        short[] swap = party.items[n + k];
                        party.items[n + k] = party.items[n];
                        party.items[n] = swap;
                    }
                }
            }
        }
    }

    /**
     * Key whose hundreds give the group and whose remainder is the id, so items sort by group and
     * then by id. Worked: 20 gives 20, 30 gives 230, 60 gives 460, 120 gives 720 and 5 gives 805.
     * Ids in none of the listed ranges, such as 15, 47 or 48, return 0 and so sort before every
     * grouped item.
     */
    private static int sortKey(short item) {
        byte group = 0;
        if (item >= 16 && item <= 27)            group = 0;
        else if (item >= 28 && item <= 46 || item >= 152 && item <= 191) group = 1;
        else if (item >= 58 && item <= 111)      group = 2;
        else if (item >= 49 && item <= 57 || item >= 112 && item <= 151) group = 3;
        else if (item >= 1  && item <= 14)       group = 4;
        else return 0;
        return group * 200 + item;
    }

    /**
     * Attack total a member would have with item placed in equipment slot; slots 0 and 1 are the
     * hands in attributes[9] and [10], slots 2 to 4 are attributes[11] to [13]. attributes,
     * statBonuses and weaponLevels are copied into scratchMember first, so the real member is left
     * as it is. The result adds both hands, each counted as 0 when equipmentAttribute(0, ...,
     * hand) is 1.
     */
    private int previewAttack(int member, short item, int slot) {
        // The same scratch object serves every preview and pickBestWeapon, so it is reset and
        // refilled on each call before anything is changed on it.
        resetMember(scratchMember);
        System.arraycopy(party.members[member].attributes, 0, scratchMember.attributes, 0, 16);
        System.arraycopy(party.members[member].statBonuses, 0, scratchMember.statBonuses, 0, 4);
        System.arraycopy(party.members[member].weaponLevels, 0, scratchMember.weaponLevels, 0, party.members[member].weaponLevels.length);
        // For armour slots the modifier of the item worn now is taken off (false) before the new
        // item's modifier is put on (true) further down. The modifier comes from column 7 of the
        // item's eight-short itemTable row, times 6, plus 4, as an index into modifierTable.
        if (slot >= 2) applyModifier(scratchMember, modifierTable[itemTable[(scratchMember.attributes[slot + 9] << 3) + 7] * 6 + 4], false);
        scratchMember.attributes[slot + 9] = item;
        // Items 104 to 111 placed in a hand also set the other hand to 48: slot 0 (attributes[9])
        // writes attributes[10], and slot 1 writes attributes[9].
        if (item >= 104 && item <= 111 && slot <= 1) scratchMember.attributes[slot + 9 != 9 ? 9 : 10] = 48;
        if (slot >= 2) applyModifier(scratchMember, modifierTable[itemTable[(item << 3) + 7] * 6 + 4], true);
        // Previewing the empty choice (item 0): a hand slot gets 48, the value the equipment code
        // also uses for an empty hand, while an armour slot gets 0.
        if (item == 0) { if (slot <= 1) scratchMember.attributes[slot + 9] = 48; else scratchMember.attributes[slot + 9] = 0; }
        // Both hands are summed even when only one changed, so the result compares directly with
        // the mainHandAttack + offHandAttack sum shown beside it on the equipment screen.
        int total = equipmentAttribute(0, scratchMember, true) == 1 ? 0 : attackPower(scratchMember, true);
        total += equipmentAttribute(0, scratchMember, false) == 1 ? 0 : attackPower(scratchMember, false);
        return total;
    }

    /**
     * Defence a member would have with item in armour slot 2, 3 or 4: the old item's modifier is
     * removed and the new one applied on the scratch copy, then defensePower reads it. Unlike
     * previewAttack it copies no weaponLevels and applies the modifiers without a slot test, since
     * its callers pass slots of 2 or more.
     */
    private int previewDefense(int member, short item, int slot) {
        resetMember(scratchMember);
        System.arraycopy(party.members[member].attributes, 0, scratchMember.attributes, 0, 16);
        System.arraycopy(party.members[member].statBonuses, 0, scratchMember.statBonuses, 0, 4);
        applyModifier(scratchMember, modifierTable[itemTable[(scratchMember.attributes[slot + 9] << 3) + 7] * 6 + 4], false);
        scratchMember.attributes[slot + 9] = item;
        applyModifier(scratchMember, modifierTable[itemTable[(item << 3) + 7] * 6 + 4], true);
        return defensePower(scratchMember);
    }

    /**
     * Value each member has now for the kind of item given, for up to four members: guardPower
     * when column 4 of the item row is 5, defensePower when column 6 is 3, and the two-hand attack
     * sum when column 6 is 2. Members matching none of these keep 0.
     */
    private int[] currentValues(short item) {
        int values[] = new int[4];
        for (int member = 0; member < partySize; member++) {
            if (itemTable[(item << 3) + 4] == 5) {
                values[member] = guardPower(party.members[member]);
            } else if (itemTable[(item << 3) + 6] == 3) {
                values[member] = defensePower(party.members[member]);
            } else if (itemTable[(item << 3) + 6] == 2) {
                // Same hand rule as previewAttack, so the value now and the preview use matching
                // formulas and differ only by the item swapped in.
                mainHandAttack = equipmentAttribute(0, party.members[member], true) == 1 ? 0 : attackPower(party.members[member], true);
                offHandAttack = equipmentAttribute(0, party.members[member], false) == 1 ? 0 : attackPower(party.members[member], false);
                values[member] = mainHandAttack + offHandAttack;
            }
        }
        return values;
    }

    /**
     * Companion of currentValues with the same three branches, but each value is computed with the
     * item swapped in on the scratch copy; paint compares handTotals[i] with endValues[i] to pick
     * each member's arrow.
     */
    private int[] previewValues(short item) {
        int values[] = new int[4];
        for (int member = 0; member < partySize; member++) {
            if (itemTable[(item << 3) + 4] == 5) {
                resetMember(scratchMember);
                System.arraycopy(party.members[member].attributes, 0, scratchMember.attributes, 0, 16);
                System.arraycopy(party.members[member].statBonuses, 0, scratchMember.statBonuses, 0, 4);
                System.arraycopy(party.members[member].weaponLevels, 0, scratchMember.weaponLevels, 0, party.members[member].weaponLevels.length);
                // the item goes into the hand opposite the one flagged in bit 7 of attributes[0]
                int hand = 10 - (party.members[member].attributes[0] >> 7);
                // attributes[0] >> 7 is used here as 0 or 1: 0 gives attributes[10], 1 gives
                // attributes[9], the opposite of the main-hand slot 9 + bit that pickBestWeapon
                // and the equipment optimiser use.
                scratchMember.attributes[hand] = item;
                values[member] = guardPower(scratchMember);
            } else if (itemTable[(item << 3) + 6] == 3) {
                // Armour slot follows pickBestArmour's id ranges: 122 to 141 go in slot 3, 142 to
                // 151 in slot 4, and anything else (112 to 121) in slot 2.
                int slot = (item >= 122 && item <= 141) ? 3 : ((item >= 142 && item <= 151) ? 4 : 2);
                values[member] = previewDefense(member, item, slot);
            } else if (itemTable[(item << 3) + 6] == 2) {
                // A weapon is previewed in the main hand, whose slot number equals the bit in
                // attributes[0], 0 or 1.
                values[member] = previewAttack(member, item, party.members[member].attributes[0] >> 7);
            }
        }

        return values;
    }

    // 1 if the skill is already known, plus 2 if the skill list is full
    private static int skillState(int member, short item) {
        // Worked: a member who already has the skill and has all 16 slots filled returns 1 + 2 =
        // 3; a new skill with a free slot returns 0, which state 21 requires before teaching. Bit
        // 0 alone drives the marker the shop screens draw for members who already know a skill
        // book's skill.
        int state = 0, slot;
        for (slot = 0; slot < 16; slot++) {
            if (party.members[member].skills[slot] == item) { state++; break; }
        }
        // Second scan stops at the first empty slot; slot reaches 16 only when no slot holds 0.
        for (slot = 0; slot < 16; slot++) {
            if (party.members[member].skills[slot] == 0) break;
        }
        if (slot == 16) state += 2;
        return state;
    }

    /**
     * Member count cached from party.memberCount by init and enter; loops over members and the
     * wrap-around of cursorIndex use it.
     */
    private int partySize     = 0;
    /**
     * Row of the cursor in the member picker of state 12, kept between 0 and partySize - 1 and
     * copied into cursorIndex on confirm.
     */
    private static int cursorColumn = 0;
    /**
     * 22 rows of three ints, zeroed by clearSlots. When the skill screen moves to the next member
     * it stores the grid's selectedIndex and scrollOffset in row 10 + member.
     */
    private int[][] slotPositions  = new int[22][3];
    // target of a skill; -1 and partySize stand for targets that are not a single member
    private static int flashTotal;
    /**
     * Per-member animation frame for skill and item effects. paint draws a member while the value
     * is from 0 to 254 and adds 1 after each frame; negative values delay the start, and 255 marks
     * a member that was not affected or has finished.
     */
    private static int[] fadeFrames = new int[4];
    /**
     * Member row chosen in state 21 for using an item; states 22 and 23 animate and show that
     * member.
     */
    private static int cursorSlot   = 0;
    /**
     * Save slot under the cursor in state 10; it is the slot state 26 overwrites and the digit in
     * the "n/3" label.
     */
    private static int listIndex    = 0;
    /**
     * State repainted beneath the saving screen of state 38: 9 for the save-and-leave prompt, 26
     * for the overwrite prompt.
     */
    private static int confirmState = 0;
    /**
     * Slot state 38 writes: 3 when coming from state 9, listIndex when coming from state 26.
     */
    private static int saveSlot     = 0;
    /**
     * After a save, 27 makes state 38 go on to the saved notice; -1 makes it return 4 to the
     * caller instead.
     */
    private static int afterSaveState = 0;

    /**
     * Zeroes every stored cursor position in slotPositions.
     */
    public final void clearSlots() {
        for (int i = 0; i < slotPositions.length; i++)
            for (int j = 0; j < slotPositions[i].length; j++)
                slotPositions[i][j] = 0;
    }

    /**
     * Overwritten on each member a multi-target effect hits, so it ends as the highest member
     * index hit; state 17 leaves the animation when that member's effect finishes.
     */
    private int firstTarget;
    /**
     * Copy of the 12-short skillTable row for the skill in use: [8] selects the effect frames to
     * load, [9] the variant drawn and [10] the palette.
     */
    private short[] skillEffect;
    /**
     * Same 12-short layout for an item, copied from the skillTable row that effectTable[(item -
     * 14) * 5] names.
     */
    private short[] itemEffect;
    /**
     * Effect animation, created lazily by states 17 and 22 and set to null by state 18, state 23
     * and failed uses, so the next use loads the frames it needs.
     */
    private Effect effect;
    /**
     * Stock block of the shop: ids shopStock[categoryIndex * 4 + 0..3] fill the four buy list
     * rows.
     */
    private int categoryIndex;
    /**
     * Per-member values now and with the item swapped in, filled by currentValues and
     * previewValues for the compare arrows on inventory and shop screens.
     */
    private int[] handTotals = new int[4];
    private int[] endValues = new int[4];

    /**
     * True while paint runs nested for state 17 or 22 to draw the view beneath the effect into the
     * buffer; states 16 and 21 then skip their blit of the backdrop.
     */
    private static boolean isOver = false;

    /**
     * Sprite id of the shop title, chosen in enter from the location; titles 234 and 237 also hide
     * the equipped count on the buy screens.
     */
    private int titleId;
    /**
     * Code read by state 34 when its timer runs out: 1 and 3 return to the buy list, 2 and 4 to
     * the sell list, and 4 also refills the sell list after a sale.
     */
    private int bestIndex;
    /**
     * Frame countdown. State 34 waits 5 runShop frames on it, while in state 16 confirm is ignored
     * as long as it is above 0 and paint counts it down.
     */
    private int transitionTimer;
    /**
     * Sprite id drawn in the shop's second header row; each shop screen sets its own value between
     * 241 and 247.
     */
    private int animFrame;
    /**
     * Quantity being bought or sold in states 32 and 33, kept between 1 and the screen's limit by
     * moveCursor.
     */
    private int scrollOffset;
    /**
     * Largest quantity state 32 allows: the smaller of what still fits under 99 carried plus
     * equipped and what the gold pays for.
     */
    private int pageIndex;
    /**
     * Id of the stock item being bought in state 32.
     */
    private short shownItem;

    /**
     * First skill index drawSkillRows starts from on the skill-book and profile screens; reset to
     * 0 on entry and on member change.
     */
    private static int pageOffset = 0;
    /**
     * Defence of the member on the equipment screen, set by drawSummary and shown by state 20 as
     * the value before a change.
     */
    private static int currentDefence = 0;
    /** Whether the detail window has entries below the ones shown **/
    private static boolean hasMorePages = false;

    // level in the high byte, experience in the low byte
    private static void addExp(short[] levels, int slot) {
        // Adds 2 experience to one packed entry. Worked: with 0x0305 (level 3, 5 exp) and
        // expTable[2] = 6, the entry becomes 0x0307; 7 >= 6, so the low byte is cleared and 256
        // added, giving 0x0400, level 4 with 0 exp. Any experience above the threshold is dropped
        // at the level-up.
        levels[slot] += 2;
        if ((levels[slot] & 0xff) >= expTable[(levels[slot] >> 8) - 1]) {
            levels[slot] &= 0xff00;
            levels[slot] += 256;
            // Past level 16 the entry is pinned to 0x1063: level 16 with 99 in the low byte.
            if (levels[slot] >> 8 > 16) levels[slot] = 0x1063;
        }
    }


    /**
     * Picks a uiSprites frame from current against preview. Base 0 (shop) draws frame 0 for a
     * rise, 1 for a fall and 2 for no change; base 3 (equipment) draws 4, 3 and 5, so the rise and
     * fall frames swap order between the two bases. With shifted set a fall is drawn 20 pixels
     * lower and no change 220 / 20 = 11 lower.
     */
    private static void drawArrow(Graphics g, int frame, int current, int preview, int x, int y, boolean shifted) {
        int offset = 0;
        if (current < preview) {
            if (frame == 0) {
                GameScreen3.uiSprites.draw(g, frame, x, y); return;
            }
            GameScreen3.uiSprites.draw(g, frame + 1, x, y); return;
        }

        if (current > preview) {
            if (shifted) offset = 20;
            if (frame == 0) {
                GameScreen3.uiSprites.draw(g, frame + 1, x, y + offset); return;
            }
            GameScreen3.uiSprites.draw(g, frame, x, y + offset); return;
        }

        if (shifted) offset = 220 / 20;
        GameScreen3.uiSprites.draw(g, frame + 2, x, y + offset); return;
    }

    /**
     * Draws the bar for levels[slot], packed with the level in the high byte and experience in the
     * low byte. Sprite 15 is drawn whole, then sprite 16 clipped to exp * 20 / expTable[level - 1]
     * + 2 pixels; with 3 of 6 the fill is 12 pixels wide. The level number is drawn over it with
     * anchor 10.
     */
    private static void drawLevelBar(Graphics g, short levels[], int slot, int x, int y) {
        short level = (short)(levels[slot] >> 8);
        short exp = (short)(levels[slot] & 0x00FF);
        GameScreen3.uiSprites.draw(g, 15, x, y);
        int barLength = exp * 20 / expTable[level - 1];
        barLength += 2;
        g.setClip(x, y - 6, barLength, 12);
        GameScreen3.uiSprites.draw(g, 16, x, y);
        // The clip must be reset or everything drawn on g afterwards would stay inside the bar;
        // any clip the caller had set is replaced by the full screen.
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        drawStringAnchored(g, level + "", x, y, 20 / 2);
    }

    /**
     * Counts how many of the five equipment slots, attributes[9] to [13], hold item. The arrow
     * loops show an arrow for a member with a non-zero count even when the value would not change.
     */
    private static int countEquipped(short item, SpriteTables character) {
        int count = 0;
        for (int slot = 0; slot < 5; slot++)
            if (character.attributes[slot + 9] == item) count++;

        return count;
    }

    /**
     * Refreshes after the display was changed: menus reset and redraw, state 36 reopens the chosen
     * topic so its text is laid out again, and state 24 goes back to its first page with the
     * 131076L back-paging widget disabled.
     */
    public final void update() {
        resetMenuState();
        needsRedraw = true;
        if (currentState == 36) openTopic(optionMenu.selectedIndex);
        if (currentState == 24) {
            pageOffset = 0;
            disableWidget(findWidget(131076L, 131136L));
        }
    }

    // Lays out the on-screen buttons for the given screen state; portrait and landscape differ.
    static void buildScreen(int param) {
        // Layouts share one size rule: in portrait (width < height) a button side b is 37 when the
        // height is at most 300 and 40 above; landscape uses 40 and a 50-wide right column. Worked
        // for 240 x 320: b = 40 and the 8192L button sits at x = 240 - 50 = 190, y = 320 - 52 =
        // 268, 50 by 52.
        clearSelectionFlags();
        // Selection, hover and press state are cleared first so no widget index from the old
        // layout stays hovered or pressed in the new one.
        hoverWidget = pressedWidget = 0;
        switch (param) {
            // Screens with the bottom-right 8192L button alone.
            case 0, 8, 9, 15, 20, 26, 27 -> {
                setLayout(1);
                addWidget(0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + ((Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenWidth - 50, Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? 10 + ((Screen.screenHeight <= 300 ? 37 : 40)) : 50, 52, 8192L, 8192L, 0);
            }
            // Same button for the inventory screens; in portrait it is 66 tall and its y, 10 + b +
            // (height - (10 + b) - 66), reduces to height - 66.
            case 1, 13 -> {
                setLayout(1);
                addWidget(0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (Screen.screenHeight <= 300 ? 37 : 40)) : Screen.screenWidth - 50,
                        Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) - 66)
                        : 50 + (Screen.screenHeight - 50 - 52),
                        Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight <= 300 ? 37 : 40) : 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52,
                        8192L, 8192L, 0);
            }
            // Equipment screens: the 8192L button, the 2L and 8L member switches at y = 10 + b + 4
            // in portrait (54 in landscape) on the left and right, and the 32784L and 65600L
            // scroll widgets at the top corners. The 32784L one starts disabled; state 3 then sets
            // both each frame from the menu position.
            case 3, 19 -> {
                setLayout(5);
                addWidget(0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50, Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50, 52, 8192L, 8192L, 0);
                addWidget(1, 5, Screen.screenWidth < Screen.screenHeight ? 10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40))) - 1 + 5 : 54,
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addWidget(2, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        Screen.screenWidth < Screen.screenHeight ? 10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40))) - 1 + 5 : 54,
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
                addWidget(3, 5, 5, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                addWidget(4, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                disableWidget(findWidget(0x8010L, 0x8004L));
                return;
            }
            // Member rows plus the 8192L button. Rows are 42 tall, and the spare height, height -
            // 52 - 5 - 168 with 168 being four rows, is split into five gaps. Worked for height
            // 320: gap = 95 / 5 = 19, so rows start at y = 24, 85, 146 and 207; paint draws the
            // row cursor 7 below each row top with the same spacing.
            case 12, 16, 21 -> {
                setLayout(party.memberCount + 1);
                for (int i = 0; i < party.memberCount; i++) {
                    addWidget(i, 5, 5 + i * (42 + ((Screen.screenHeight - 52 - 5 - 168) / 5)) + ((Screen.screenHeight - 52 - 5 - 168) / 5),
                            Screen.screenWidth - ((Screen.screenWidth < Screen.screenHeight) ? 80 : 150) - 5, 42, 20512L, 20512L, 0);
                }
                addWidget(party.memberCount, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + ((Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenWidth - 50, Screen.screenHeight - 52,
                        Screen.screenWidth < Screen.screenHeight ? 10 + ((Screen.screenHeight <= 300 ? 37 : 40)) : 50, 52, 8192L, 8192L, 0);
            }
            // Buy quantity screen. In landscape a fifth 8192L widget with extra value 240 sits
            // just above the main button; runShop leaves the shop when a cancel comes from the
            // last widget in landscape.
            case 32 -> {
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 1) {
                    setLayout(5);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addWidget(1, 5 + (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40)))
                            + (((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addWidget(2, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) - 5
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    // Widget 3 is a double-width 20512L area centred in the quantity column, one
                    // row below the two stepper widgets.
                    addWidget(3, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483410);
                    addWidget(4, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 50), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenHeight - 50 - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 0 : 50), (Screen.screenWidth < Screen.screenHeight ? 0 : 50), 8192L, 8192L, 240);
                } else {
                    setLayout(4);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addWidget(1, 5 + (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40)))
                            + (((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addWidget(2, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) - 5
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addWidget(3, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483410);
                }

                // Both steppers start disabled; state 32 enables or disables them each frame from
                // scrollOffset and the limit.
                disableWidget(findWidget(0x8010L, 0x8004L));
                disableWidget(findWidget(65600L, 65792L));
            }
            // Buy list and item-limit notice: in landscape the second 8192L widget is the last
            // one, which runShop treats as leaving the shop.
            case 35, 29 -> {
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 1) {
                    setLayout(2);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                    addWidget(1, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 50), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenHeight - 50 - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 0 : 50), (Screen.screenWidth < Screen.screenHeight ? 0 : 50), 8192L, 8192L, 240);
                } else {
                    setLayout(1);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 50),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 50), 8192L, 8192L, 0);
                }
            }
            // Sell list: the same pair of widgets with 52-tall bottom buttons, the second one 100
            // pixels from the right edge.
            case 30 -> {
                    if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 1) {
                        setLayout(2);
                        addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                                (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52),
                                (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                                (Screen.screenWidth < Screen.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                        addWidget(1, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - (50 + 50)), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenHeight - 52),
                                (Screen.screenWidth < Screen.screenHeight ? 0 : 50), (Screen.screenWidth < Screen.screenHeight ? 0 : 52), 8192L, 8192L, 240);
                    } else {
                        setLayout(1);
                        addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                                (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52),
                                (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                                (Screen.screenWidth < Screen.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    }
            }
            // Sell quantity screen: the same five widgets as state 32 with 52-tall bottom buttons,
            // the centre area carrying a different extra value.
            case 33 -> {
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 1) {
                    setLayout(5);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    addWidget(1, 5 + (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40)))
                            + (((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addWidget(2, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) - 5
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addWidget(3, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483409);
                    addWidget(4, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 50 - 50), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenHeight - 52),
                            (Screen.screenWidth < Screen.screenHeight ? 0 : 50), (Screen.screenWidth < Screen.screenHeight ? 0 : 52), 8192L, 8192L, 240);
                } else {
                    setLayout(4);
                    addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52),
                            (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                            (Screen.screenWidth < Screen.screenHeight ? 66 : 52), 8192L, 8192L, 0);
                    addWidget(1, 5 + (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + (1 * ((Screen.screenHeight <= 300 ? 37 : 40)))
                            + (((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 32784L, 32772L, 0);
                    addWidget(2, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) - 5
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5,
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 65600L, 65792L, 0);
                    addWidget(3, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2
                            - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight <= 300 ? 37 : 40)) - 24 : 48) + 5
                            + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            2 * (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                            (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 20512L, 20512L, -2147483409);
                }

                disableWidget(findWidget(0x8010L, 0x8004L));
                disableWidget(findWidget(65600L, 65792L));
            }
            // Help screen: in portrait the button is 80 tall at y = 24 + (height - 24 - 80), which
            // is height - 80.
            case 6 -> {
                setLayout(1);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50),
                        (Screen.screenWidth < Screen.screenHeight ? 24 + (Screen.screenHeight - 24 - 80) : Screen.screenHeight - 52),
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50),
                        (Screen.screenWidth < Screen.screenHeight ? 80 : 52), 8192L, 8192L, 0);
            }
            // Skill screen: the 8192L button plus the 2L and 8L member switches at y = 24 on both
            // sides.
            case 2 -> {
                setLayout(3);
                addWidget(0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (Screen.screenHeight <= 300 ? 37 : 40)) : Screen.screenWidth - 50,
                        Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) - 66)
                        : 50 + (Screen.screenHeight - 50 - 52),
                        Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight <= 300 ? 37 : 40) : 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52,
                        8192L, 8192L, 0);
                addWidget(1, 5, 24, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addWidget(2, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 24,
                        (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
            }
            // Status screen and skill panel: the 8192L button, a 4096L widget at the bottom left,
            // and the 2L and 8L member switches in the top corners.
            case 4, 37 -> {
                setLayout(4);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50), Screen.screenHeight - 52,
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addWidget(1, 0, Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? (((Screen.screenHeight <= 300 ? 37 : 40)) + 10) : 50, 52, 4096L, 4096L, 'S');
                addWidget(2, 5, 5, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addWidget(3, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
            }
            case 10 -> {
                setLayout(1);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50), Screen.screenHeight - 52,
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
            }
            // Settings use their own grid layout.
            case 7 -> {
                layoutGrid();
            }
            // Scrolling text: a 0x20004L widget near the top and a 0x40100L widget at the bottom,
            // then updateScrollButtons sets which of them are active for the current scroll
            // position.
            case 36 -> {
                setLayout(3);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? 0 + ((Screen.screenWidth - (((Screen.screenHeight <= 300 ? 37 : 40)))) / 2) : 0 + ((Screen.screenWidth - 40) / 2)), 29,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) : 40,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addWidget(1, Screen.screenWidth < Screen.screenHeight ? 0 + ((Screen.screenWidth - (((Screen.screenHeight <= 300 ? 37 : 40)))) / 2) : 0 + ((Screen.screenWidth - 40) / 2),
                        Screen.screenWidth < Screen.screenHeight ? 24 + ((Screen.screenHeight - 24)) - (5 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : 24 + ((Screen.screenHeight - 24)) - 45,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40, 0x40100L, 0x40010L, 0);
                addWidget(2, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50), Screen.screenHeight - 52,
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                updateScrollButtons();
            }
            // Skill-book result screen. 0x20004L equals 131076L, the back-paging input, so it
            // starts disabled at page 0; drawSkillRows enables or disables the 0x40100L (262400L)
            // forward widget.
            case 23 -> {
                setLayout(3);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50), Screen.screenHeight - 52,
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addWidget(1, (Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40)) / 2, 66,
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addWidget(2, (Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        Screen.screenHeight - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x40100L, 0x40010L, 0);
                disableWidget(findWidget(0x20004L, 0x20040L));
            }
            // Profile screen: the status screen's four widgets plus both paging widgets, the back
            // one disabled because pageOffset starts at 0.
            case 24 -> {
                setLayout(6);
                addWidget(0, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (10 + (((Screen.screenHeight <= 300 ? 37 : 40)))) : Screen.screenWidth - 50), Screen.screenHeight - 52,
                        (Screen.screenWidth < Screen.screenHeight ? 10 + (((Screen.screenHeight <= 300 ? 37 : 40))) : 50), 52, 8192L, 8192L, 0);
                addWidget(1, 0, Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? (((Screen.screenHeight <= 300 ? 37 : 40)) + 10) : 50, 52, 4096L, 4096L, 'S');
                addWidget(2, 5, 5, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 2L, 2L, 0);
                addWidget(3, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40), 5,
                        (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40), 8L, 8L, 0);
                addWidget(4, (Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        (Screen.screenWidth < Screen.screenHeight ? 45 + 2 : 45) + (Screen.screenWidth < Screen.screenHeight ? 24 + 28 : 38),
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 35 ? (Screen.screenHeight <= 300 ? 37 : 40) : 35 : 40,
                        Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40, 0x20004L, 0x20040L, 0);
                addWidget(5, (Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40)) / 2,
                        Screen.screenHeight - 5 - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) : 40),
                        (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight <= 300 ? 37 : 40)) >= 25 ? (Screen.screenHeight <= 300 ? 37 : 40) : 25 : 40), 0x40100L, 0x40010L, 0);
                disableWidget(findWidget(0x20004L, 0x20040L));
            }
            // Other states add no widgets here.
            default -> {
            }
        }
    }

    // Keeps the remembered card row in range and moves it past either end on a long drag.
    final void updateSelection() {
        // Runs before input handling in state 16. A touch on a member row selects that member;
        // otherwise a flashTotal left at -1 or memberCount is pulled back to the first or last
        // row. A drag that starts on the first row and travels further than the distance to the
        // last row, or the reverse, sets flashTotal to memberCount or -1, the values that target
        // every member.
        switch (currentState) {
            case 16 -> {
                // Nothing changes while Screen.phase is 0.
                if (Screen.phase == 0) {
                    return;
                }
                // A pointer left of, right of, above or below the column of member rows cancels
                // the pick point, so the drag test below cannot match on it.
                if (Screen.phase != 0 && (Screen.pointerX < widgetRects[0][0] || Screen.pointerX > widgetRects[0][0] + widgetRects[0][2] || Screen.pointerY < widgetRects[0][1] || Screen.pointerY > widgetRects[party.memberCount - 1][1] + widgetRects[party.memberCount - 1][3])) {
                    pickX = pickY = -1;
                }
                if (touchedWidget >= 0 && touchedWidget < party.memberCount) {
                    flashTotal = touchedWidget;
                }
                if (touchedWidget < 0 || touchedWidget >= party.memberCount) {
                    if (flashTotal == -1) {
                        flashTotal = 0;
                    }
                    if (flashTotal == party.memberCount) {
                        flashTotal = party.memberCount - 1;
                    }
                }
                // Distances are compared as absolute values: |dragY| against |top of the last row
                // - pickY| for a drag from the first row, or against the first row's top for a
                // drag from the last row; with four rows the drag must cover roughly three rows.
                if (pickX >= widgetRects[0][0] && pickY >= widgetRects[0][1] && pickX <= widgetRects[0][0] + widgetRects[0][2] && pickY <= widgetRects[0][1] + widgetRects[0][3]
                        && ( ( dragY > 0 ? dragY : -dragY) > ( widgetRects[party.memberCount - 1][1] - pickY > 0 ? ( widgetRects[party.memberCount - 1][1] - pickY) : -( widgetRects[party.memberCount - 1][1] - pickY)) ) 
                        || (pickX >= widgetRects[party.memberCount - 1][0] && pickY >= widgetRects[party.memberCount - 1][1] && pickX <= widgetRects[party.memberCount - 1][0] + widgetRects[party.memberCount - 1][2] && pickY <= widgetRects[party.memberCount - 1][1] + widgetRects[party.memberCount - 1][3] && ((dragY > 0 ? dragY : -dragY) > ( widgetRects[0][1] - pickY > 0 ? ( widgetRects[0][1] - pickY) : -( widgetRects[0][1] - pickY)) ) ) ) {
                     // A downward drag gives memberCount, an upward one -1.
                     flashTotal = (dragY > 0? party.memberCount : -1);
                }
            }
            default -> {
            }
        }
    }

	/**
	 * Handles one frame of input for the current menu state and returns 0 to stay. State 11
	 * returns 1 so the caller leaves; the skill screen returns 3 or 2 after skills 17 or 39, state
	 * 38 returns 4 after a save that leaves, and the inventory returns 6 after item 27.
	 * Transitions are written to previousState and take effect through syncIndex; unlisted states,
	 * including the shop's 28 to 35, go to runShop.
	 */
	public final int runStateMachine() {
		// Post-decrement: a value of 1 skips this frame and leaves 0, so input is handled again on
		// the next one.
		if(delayFrames-- > 0)
			return 0;

		switch(currentState){
		// Pre-steps before the main switch: the settings menu is reset, and the target picker
		// updates its touch selection.
		case 7 :
			GameScreen3.resetMenu();
			break;
		case 16 :
			updateSelection();
			break;

		default :
			break;
		}	

		// idx stays -1 when a menu is missing or reports nothing; the branches below act only on
		// -2 or on 0 and above.
		int idx = -1;
		switch (currentState) {

		// main menu
		case 0: {
			int choice;
			// close
			if( (choice = GameScreen3.mainMenu.pollInput()) == -2 ) {
				// State 11 returns 1 on its next frame.
				GameScreen3.playSound(1,2);
				previousState = 11;
			} 
			else if(choice != -1) {
				// Menu results are 0-based, so choice + 1 is the entry number compared below.
				GameScreen3.mainMenu.setFocused(false);

				GameScreen3.playSound(1,1);
				// entries 2 to 5 first ask for a party member
				if(choice+1 == 1 || choice+1 >= 6) {
					// Entry 1 is shown through the inventory menu, state 13.
					previousState = choice + 1;
					delayFrames = 1;

					if(previousState == 1) {
						// The list is refilled from party.items before it is shown, so it matches
						// the bag after shops or sorting.
						GameScreen3.fillItemMenu(GameScreen3.inventoryList, false, false);
						GameScreen3.inventoryMenu.setFocused(true);
						previousState = 13;
						GameScreen3.inventoryMenu.reset();
						GameScreen3.inventoryList.reset();
					}else if(previousState == 6) {
						// Entry 6 opens the help list with its cursor reset and focus on it.
						GameScreen3.prepareStatus();
						GameScreen3.helpMenu.reset();
						GameScreen3.helpMenu.setFocused(true);
						GameScreen3.setSoftKeys(-1,81);
					}else if(previousState == 7) {
						// Entry 7: settings open on their first row at the top scroll position.
						GameScreen3.selectedIndex = 0;
						GameScreen3.scrollOffset = 0;
						GameScreen3.setSoftKeys(-1,81);
					}else if(previousState == 9) {
						// Entry 9: the prompt opens on its second choice, index 1, which state 9
						// treats like cancel.
						GameScreen3.confirmMenu.setSelectedIndex(1);
					}else if(previousState == 10) {
						// Entry 10 reloads every save slot so the list shows what is stored now,
						// then starts on slot 0.
						for(int i=0;i<GameScreen3.saves.length;i++)
							GameScreen3.saves[i] = GameScreen3.loadSave(i);

						listIndex = 0;
						GameScreen3.itemMenu.setSelectedIndex(0);
						if(!GameScreen3.itemMenu.keepAnchor)
							GameScreen3.itemMenu.anchorIndex = -1;
					}else if(previousState == 8) {
						GameScreen3.setSoftKeys(80,81);
					}
				} else {
					// Entries 2 to 5 remember the action and reset the picker to the first member.
					previousState = 12;
					GameScreen3.needsRedraw = true;
					action = choice+1;
					cursorColumn = 0;
				}
			}
			break;
		}

		// inventory
		case 1:
			// Inventory list: choosing marks an item, choosing it again uses it, and choosing
			// another row swaps the two rows.
			if(GameScreen3.inventoryList != null)
				idx = GameScreen3.inventoryList.pollInput();

			if(GameScreen3.inventoryList.selectionChanged)
				GameScreen3.needsRedraw = true;

			//EXIT
			if( idx == -2 ) {
				// Cancel first drops a mark, and only with no mark goes back to the inventory
				// menu.
				GameScreen3.playSound(1,2);
				//if SWITCH
				if(GameScreen3.inventoryList.highlightIndex != -1) {
					GameScreen3.inventoryList.highlightIndex = -1;
				} else {
					GameScreen3.inventoryList.focused = false;
					GameScreen3.inventoryMenu.setFocused(true);
					previousState = 13;
				}
			}

			//SELECTING AN ICON
			else if( idx >= 0) {
				// an item is already marked
				if(GameScreen3.inventoryList.highlightIndex != -1) {
					// the marked item is chosen again: use it
					if( idx == GameScreen3.inventoryList.highlightIndex ) {

						selectedItem = GameScreen3.party.items[idx][0];
						// 16 to 26 are used on a member chosen in state 21.
						if(selectedItem >= 16 && selectedItem <=26) {
							GameScreen3.playSound(1,1);
							cursorSlot = 0;
							previousState = 21;
						}
						else if(selectedItem == 27 && GameScreen3.locationTable[GameScreen3.party.location*10+2] == 0 && GameScreen3.party.travelMode != 4) {
							// Item 27 works only where column 2 of the location's ten-short
							// locationTable row is 0 and travelMode is not 4; one is removed and 6
							// is returned to the caller straight away.
							GameScreen3.playSound(1,1);
							// The index removeItem returns is the list entry refreshEntry redraws.
							int freeBuffer = GameScreen3.removeItem(selectedItem,1);
							GameScreen3.refreshEntry(GameScreen3.inventoryList,freeBuffer);
							GameScreen3.inventoryList.setFocused(true);
							return 6;
						}
						else if(selectedItem >= 152 && selectedItem <=191) {
							// 152 to 191 teach skill id - 151 to a member chosen in state 21.
							GameScreen3.playSound(1,1);
							cursorSlot = 0;
							previousState = 21;
						}else {
							// Other items cannot be used from the list; sound 3 is the refusal
							// sound used throughout.
							GameScreen3.playSound(1,3);
						}

					}
					// another item is chosen: swap both
					else {
						// Whole rows swap, so ids and counts move together, then both list entries
						// are refreshed and the mark dropped.
						short[] temp = GameScreen3.party.items[idx];
						GameScreen3.party.items[idx] = GameScreen3.party.items[GameScreen3.inventoryList.highlightIndex];
						GameScreen3.party.items[GameScreen3.inventoryList.highlightIndex] = temp;
						GameScreen3.refreshEntry(GameScreen3.inventoryList,idx);
						GameScreen3.refreshEntry(GameScreen3.inventoryList,GameScreen3.inventoryList.highlightIndex);
						GameScreen3.inventoryList.highlightIndex = -1;
						GameScreen3.playSound(1,1);
					}
					GameScreen3.needsRedraw = true;
				}
				// nothing marked yet
				else {
					GameScreen3.inventoryList.highlightIndex = idx;
					GameScreen3.playSound(1,1);
				}
			}

			// SCROLL
			else if(Screen.keyPressed(32784L,32772L) || Screen.keyPressed(65600L,65792L)) {
				// Scroll input repaints so the description box follows the list.
				GameScreen3.needsRedraw = true;
			}
			break;

		// skills of the selected member
		case 2: {
			int counter = 0;
			// Both menus are polled every frame; a -2 from either skips the member switching below
			// and reaches the cancel handling at the end of this state.
			int optionIdx = GameScreen3.skillGrid.pollInput();
			int selectIdx = GameScreen3.skillInfoMenu.pollInput();
		
			// move focus from the skill grid to the member bar
			if( ((GameScreen3.skillGrid.focused && GameScreen3.skillGrid.atBottom) || (GameScreen3.skillGrid.focused && selectIdx >= 0))
					&& GameScreen3.skillInfoMenu.highlightIndex == -1) {
				// Focus and lock are always set as opposite pairs in this state, so exactly one of
				// the two menus is focused and unlocked.
				GameScreen3.skillInfoMenu.focused = true;
				GameScreen3.skillGrid.focused = false;
				GameScreen3.skillInfoMenu.locked = false;
				GameScreen3.skillGrid.locked = true;

				GameScreen3.skillGrid.atBottom = false;
				GameScreen3.needsRedraw = true;
			}

			// move focus from the member bar back to the skill grid
			if( (GameScreen3.skillInfoMenu.focused && GameScreen3.skillInfoMenu.atTop) || (GameScreen3.skillInfoMenu.focused && optionIdx >= 0) ) {
				// Leaving the member bar upward lands on the last visible grid cell: visibleRows *
				// columns - 1 plus the scrolled rows times columns, so 4 rows of 2 scrolled by 1
				// give 7 + 2 = 9.
				GameScreen3.skillInfoMenu.focused = false;
				GameScreen3.skillGrid.focused = true;
				GameScreen3.skillInfoMenu.locked = true;
				GameScreen3.skillGrid.locked = false;

				// place the cursor on the last visible row
				if( GameScreen3.skillInfoMenu.atTop )
					GameScreen3.skillGrid.selectedIndex = (GameScreen3.skillGrid.visibleRows * GameScreen3.skillGrid.columns)-1 + GameScreen3.skillGrid.scrollOffset*GameScreen3.skillGrid.columns;

				GameScreen3.skillInfoMenu.atTop = false;
				GameScreen3.needsRedraw = true;
				break;
			}

			//REPAINT
			if(GameScreen3.skillGrid.selectionChanged)
				GameScreen3.needsRedraw = true;

			// member bar
			if(GameScreen3.skillInfoMenu.focused && selectIdx >= 0) {
				// With no member mark and no skill mark, choosing the bar marks it and sends focus
				// to the grid's first cell.
				if(GameScreen3.skillInfoMenu.highlightIndex == -1) {
					if(GameScreen3.skillGrid.highlightIndex == -1) {
						GameScreen3.playSound(1,1);
						GameScreen3.needsRedraw = true;
						GameScreen3.skillGrid.setSelectedIndex(0);
						if(!GameScreen3.skillGrid.keepAnchor)
							GameScreen3.skillGrid.anchorIndex = -1;

						GameScreen3.skillGrid.focused = true;
						GameScreen3.skillInfoMenu.focused = false;
						GameScreen3.skillGrid.locked = false;
						GameScreen3.skillInfoMenu.locked = true;
						GameScreen3.skillInfoMenu.highlightIndex = selectIdx;
					} 
					// a skill is marked: ask before forgetting it
					else {
						// A skill is already marked: choosing the bar asks to forget it, unless
						// the marked cell is empty.
						if(GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.highlightIndex] == 0)
							GameScreen3.playSound(1,3);
						else {
							GameScreen3.playSound(1,1);
							previousState = 15;
							GameScreen3.forgetConfirm.setSelectedIndex(1);
						}	
					}
				}
				break;
			}

			// skill grid
			if(GameScreen3.skillGrid.focused && optionIdx >= 0) {
				// set mark
				if(GameScreen3.skillGrid.highlightIndex == -1 && GameScreen3.skillInfoMenu.highlightIndex == -1) {
					GameScreen3.playSound(1,1);
					// The first choice only marks the cell.
					GameScreen3.skillGrid.highlightIndex = optionIdx;
					break;
				}
				// the marked skill is chosen again: use it
				if(optionIdx==GameScreen3.skillGrid.highlightIndex) {
					// Using needs canUse. Skills 17 and 39 act here at once; any other usable
					// skill goes to target choice in state 16 with the first member preselected.
					previousItem = GameScreen3.party.members[cursorIndex].skills[optionIdx];
					if(canUse(GameScreen3.party.members[cursorIndex],optionIdx)) {	
						GameScreen3.playSound(1,1);

						if(previousItem != 17 && previousItem != 39) {
							flashTotal = 0;
							previousState = 16;
							break;
						}
						// Cost is the skill's level, the high byte of its skillLevels entry, taken
						// from hpMp[2]; each use also adds 2 experience to the skill.
						GameScreen3.party.members[cursorIndex].hpMp[2] -= (short)(GameScreen3.party.members[cursorIndex].skillLevels[optionIdx]>>8);
						addExp(GameScreen3.party.members[cursorIndex].skillLevels,optionIdx);
						GameScreen3.needsRedraw = true;
						// showDetail recolours the grid because the lower hpMp[2] may now put
						// other skills out of reach.
						showDetail(cursorIndex);
						if(previousItem == 17) {
							GameScreen3.skillGrid.highlightIndex = -1;
							GameScreen3.skillInfoMenu.highlightIndex = -1;
							return 3;
						}
						if(previousItem == 39) {
							// Skill 39 divides hpMp[0] by ((level - 1) ^ 15) + 1, since - binds
							// tighter than ^: level 1 divides by 16, level 4 by 13, level 16 by 1;
							// the result is kept at least 1.
							int icon = GameScreen3.party.members[cursorIndex].skillLevels[optionIdx]>>8;
							int numHealed = 0;
							GameScreen3.party.members[cursorIndex].hpMp[0] /= (icon - 1 ^ 0xf) + 1;
							if(GameScreen3.party.members[cursorIndex].hpMp[0] <= 0)
								GameScreen3.party.members[cursorIndex].hpMp[0] = 1;

							GameScreen3.skillGrid.highlightIndex = -1;
							GameScreen3.skillInfoMenu.highlightIndex = -1;
							return 2;
						}
					}
					break;
				}
				// From here the chosen cell differs from the marked one.
				int toIdx = GameScreen3.skillGrid.highlightIndex;
				int fromIdx = optionIdx;

				// a member is marked: ask before forgetting the chosen skill
				if(GameScreen3.skillInfoMenu.highlightIndex != -1) {
					if(GameScreen3.party.members[cursorIndex].skills[optionIdx] == 0)
						GameScreen3.playSound(1,3);
					else {
						GameScreen3.playSound(1,1);
						GameScreen3.skillGrid.highlightIndex = optionIdx;
						previousState = 15;
						GameScreen3.forgetConfirm.setSelectedIndex(1);
					}
					break;
				}
				// swap both skills
				GameScreen3.playSound(1,1);
				// Names and level entries swap together so each skill keeps its own level and
				// experience.
				short temp1 = GameScreen3.party.members[cursorIndex].skills[fromIdx];
				GameScreen3.party.members[cursorIndex].skills[fromIdx] = GameScreen3.party.members[cursorIndex].skills[toIdx];
				GameScreen3.party.members[cursorIndex].skills[toIdx] = temp1;
				short temp2 = GameScreen3.party.members[cursorIndex].skillLevels[fromIdx];
				GameScreen3.party.members[cursorIndex].skillLevels[fromIdx] = GameScreen3.party.members[cursorIndex].skillLevels[toIdx];
				GameScreen3.party.members[cursorIndex].skillLevels[toIdx] = temp2;
				GameScreen3.skillGrid.highlightIndex = -1;
				GameScreen3.needsRedraw = true;
				showDetail(cursorIndex);
				break;
			}

			// Reached when neither menu reported cancel and nothing above handled a selection.
			if(optionIdx != -2 && selectIdx != -2) {
				// previous member
				if( Screen.isPressed(2L,2L) ) {
					GameScreen3.playSound(1,0);
					if(--cursorIndex < 0) {
						// Wraps to the last member; the grid is reset and both marks dropped so no
						// mark points into the other member's slots.
						cursorIndex = partySize - 1;
					}
					GameScreen3.skillGrid.reset();
					GameScreen3.skillInfoMenu.locked = true;
					GameScreen3.skillGrid.locked = false;
					GameScreen3.skillGrid.focused = true;
					GameScreen3.skillInfoMenu.focused = false;
					GameScreen3.skillGrid.highlightIndex = -1;
					GameScreen3.skillInfoMenu.highlightIndex = -1;
					GameScreen3.needsRedraw = true;
					showDetail(cursorIndex);
				}

				// next member
				else if( Screen.isPressed(8L,8L) ) {
					GameScreen3.playSound(1,0);
					// The grid position of the member being left is stored in slotPositions row 10
					// + cursorIndex.
					slotPositions[10 + cursorIndex][0] = GameScreen3.skillGrid.selectedIndex;
					slotPositions[10 + cursorIndex][1] = GameScreen3.skillGrid.scrollOffset;
					if(++cursorIndex > partySize-1) {
						cursorIndex = 0;
					}
					GameScreen3.skillGrid.reset();
					GameScreen3.skillInfoMenu.locked = true;
					GameScreen3.skillGrid.locked = false;
					GameScreen3.skillGrid.focused = true;
					GameScreen3.skillInfoMenu.focused = false;
					GameScreen3.skillGrid.highlightIndex = -1;
					GameScreen3.skillInfoMenu.highlightIndex = -1;
					GameScreen3.needsRedraw = true;
					showDetail(cursorIndex);
				}
				break;
			}

			// BACK
			GameScreen3.playSound(1,2);
			// MARKED OPTION
			if(GameScreen3.skillGrid.highlightIndex != -1) {
				GameScreen3.skillGrid.highlightIndex = -1;
				break;
			} 
			// MARKED MEMBER
			if(GameScreen3.skillInfoMenu.highlightIndex != -1) {
				GameScreen3.skillInfoMenu.highlightIndex = -1;
				break;
			} 
			// EXIT
			previousState = 12;
			// With no mark left, cancel returns to the member picker, state 12.
			GameScreen3.needsRedraw = true;
			break;
		}

		// equipment
		case 3: {
			// The menu is polled and laid out every frame so the scroll widgets below match its
			// current entry.
			int option = GameScreen3.equipMenu.pollInput();
			GameScreen3.equipMenu.layout();
			// SCROLL LEFT
			if(GameScreen3.equipMenu.selectedIndex == 0)
				GameScreen3.disableWidget(GameScreen3.findWidget(32784L,32772L));
			else GameScreen3.enableWidget(GameScreen3.findWidget(32784L,32772L));

			// SCROLL RIGHT
			if(GameScreen3.equipMenu.selectedIndex >= GameScreen3.equipMenu.cells.length-1)
				GameScreen3.disableWidget(GameScreen3.findWidget(65600L,65792L));
			else GameScreen3.enableWidget(GameScreen3.findWidget(65600L,65792L));

			//EXIT
			if(option == -2) {
				GameScreen3.playSound(1,2);
				previousState = 12;
				GameScreen3.needsRedraw = true;
				break;
			}

			// previous member
			if( Screen.isPressed(2L,2L) ) {
				GameScreen3.playSound(1,0);
				if(--cursorIndex < 0)
					cursorIndex = partySize - 1;
				GameScreen3.refreshPanel(GameScreen3.equipSlots);
				GameScreen3.needsRedraw = true;
			}
			// next member
			else if( Screen.isPressed(8L,8L) ) {
				GameScreen3.playSound(1,0);
				if(++cursorIndex > partySize - 1)
					cursorIndex = 0;
				GameScreen3.refreshPanel(GameScreen3.equipSlots);
				GameScreen3.needsRedraw = true;
			}
			else if(option >= 0) {
				if(option == 1) {
					GameScreen3.playSound(1,6);
					int member = cursorIndex;
					Vector shields = new Vector();
					// Option 1 picks the best main-hand weapon first; the off hand is then decided
					// from what the main hand ended up holding.
					pickBestWeapon(member,true);

					// the two weapon slots are attributes[9] and attributes[10]
					int mainSlot = 9 + (GameScreen3.party.members[member].attributes[0] >> 7);
					int otherSlot = (mainSlot==9)?0x0a:0x09;
					// 0x30 (48) left in the main hand means an empty hand won, so the other hand
					// is emptied as well.
					if(GameScreen3.party.members[member].attributes[mainSlot] == 0x30)
					equipItem(member, (otherSlot-9), (short)0,true);
					else if(GameScreen3.equipmentAttribute(0,GameScreen3.party.members[member],false) == 1) {
						// candidates: carried items 0x31 to 0x39 and the item in the other slot
						for(int t=0; t < GameScreen3.party.items.length; t++)
							if((GameScreen3.party.items[t][0]>0x30) && (GameScreen3.party.items[t][0]<=0x39))
								shields.addElement(new Short(GameScreen3.party.items[t][0]));
						// From the bag only ids 0x31 to 0x39 (49 to 57) qualify, plus whatever the
						// other hand holds now.
						shields.addElement(new Short(GameScreen3.party.members[member].attributes[otherSlot]));		
						// pick the highest value, ties go to the higher id
						short bestEvade = 0;
						int bestShield=0;
						for(int t=0; t<shields.size();t++) {
							// weaponTable rows are 13 shorts indexed by id - 48; column 2 is the
							// value compared. Worked: ids 50 and 53 both scoring 4 leave 53, the
							// higher id.
							if(GameScreen3.weaponTable[(((Short)shields.elementAt(t)).shortValue()-0x30)*13+0x02] > bestEvade) {
								bestEvade = GameScreen3.weaponTable[(((Short)shields.elementAt(t)).shortValue()-0x30)*13+0x02];
								bestShield = t;
							} else if(GameScreen3.weaponTable[(((Short)shields.elementAt(t)).shortValue()-0x30)*13+0x02] == bestEvade) {
									if(((Short)shields.elementAt(t)).shortValue() >
									   ((Short)shields.elementAt(bestShield)).shortValue()) {
										bestEvade = GameScreen3.weaponTable[(((Short)shields.elementAt(t)).shortValue()-0x30)*13+0x02];
										bestShield = t;
									}
							}
						}

						// otherSlot - 9 turns the attribute index back into a hand number, 0 or 1.
						equipItem(member, 
							 (otherSlot - 9),
							 ((Short)shields.elementAt(bestShield)).shortValue(),
							 true);
					}
					else 
					pickBestWeapon(member, false);
					// Armour slots 2, 3 and 4 are optimised after the hands.
					pickBestArmour(member, 2);
					pickBestArmour(member, 3);
					pickBestArmour(member, 4);
					GameScreen3.needsRedraw = true;
				}
				else if(option == 2) {
					GameScreen3.playSound(1,6);
					// Option 2 optimises armour alone and leaves both hands as they are.
					pickBestArmour(cursorIndex, 2);
					pickBestArmour(cursorIndex, 3);
					pickBestArmour(cursorIndex, 4);
					GameScreen3.needsRedraw = true;
				}
				// choose a slot by hand
				else {
					// Any other option hands focus to the slot list, state 19.
					GameScreen3.playSound(1,1);
					GameScreen3.equipMenu.setFocused(false);
					GameScreen3.equipSlots.focused = true;
					GameScreen3.equipSlots.setFocused(true);
					GameScreen3.equipSlots.reset();
					previousState = 19;
				}
				// The slot panel is refreshed after every option so it shows what changed.
				GameScreen3.refreshPanel(GameScreen3.equipSlots);
			}

			break;
		}

		case 4:
			// Status screen: 8192L returns to the member picker, 20512L opens the profile of the
			// same member on its first page, and 2L and 8L cycle members with wrap-around.
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				GameScreen3.needsRedraw = true;
				previousState = 12;
				GameScreen3.setSoftKeys(80,81);
			}
			else if(Screen.keyPressed(20512L,20512L)) {
				GameScreen3.playSound(1,1);
				GameScreen3.showProfile(cursorIndex);
				previousState = 24;
				pageOffset = 0;
			}
			else if(Screen.isPressed(2L,2L)) {
				GameScreen3.playSound(1,0);
				if(--cursorIndex < 0)
					cursorIndex = partySize - 1;
				GameScreen3.showStatus(cursorIndex);
				GameScreen3.needsRedraw = true;
			}
			else if(Screen.isPressed(8L,8L)) {
				GameScreen3.playSound(1,0);
				if(++cursorIndex > partySize - 1)
					cursorIndex = 0;
				GameScreen3.showStatus(cursorIndex);
				GameScreen3.needsRedraw = true;
			}
			break;

		case 6:
			// Help list; cancel returns to the main menu with its soft keys restored.
			if(GameScreen3.helpMenu.selectionChanged)
				GameScreen3.needsRedraw = true;
			if(GameScreen3.helpMenu != null)
				idx = GameScreen3.helpMenu.pollInput();
			if(idx == -2) {
				GameScreen3.playSound(1,2);
				previousState = 0;
				GameScreen3.setSoftKeys(80,81);
				GameScreen3.needsRedraw = true;
			}
			break;

		case 7:
			// Settings: leaving saves them; any other input goes to handleInput.
			if(Screen.keyPressed(8192L,8192L)) {
				previousState = 0;
				GameScreen3.saveSettings();
				GameScreen3.setSoftKeys(80,81);
				GameScreen3.playSound(1,2);
				break;
			}
			GameScreen3.handleInput();
			break;

		case 8: {
			int choice;
			// Topic list; a choice opens that topic's text in state 36 with its own soft keys.
			if((choice = GameScreen3.optionMenu.pollInput()) == -2) {
				previousState = 0;
				GameScreen3.playSound(1,2);
			}
			else if(choice >= 0) {
				GameScreen3.playSound(1,1);
				GameScreen3.setSoftKeys(148,81);
				GameScreen3.openTopic(choice);
				previousState = 36;
			}
			break;
		}

		// save to slot 3 and leave
		case 9:
			if(GameScreen3.confirmMenu != null)
				idx = GameScreen3.confirmMenu.pollInput();
			// Choice 0 saves to slot 3 through state 38, which then returns 4 to the caller
			// because afterSaveState is -1; choice 1 or cancel goes back to the main menu.
			if(idx == 0) {
				GameScreen3.playSound(1,1);
				GameScreen3.setSoftKeys(-1,-1);
				previousState = 38;
				afterSaveState = -1;
				saveSlot = 3;
				confirmState = 9;
			}
			else if(idx == 1 || idx == -2) {
				GameScreen3.playSound(1,2);
				previousState = 0;
			}
			break;

		// save slots
		case 10: {
			int choice = GameScreen3.itemMenu.pollInput();
			// Moving the cursor only repaints, so the preview of the slot under it is redrawn.
			if(GameScreen3.itemMenu.selectedIndex != listIndex) {
				listIndex = GameScreen3.itemMenu.selectedIndex;
				GameScreen3.needsRedraw = true;
			}
			if(choice == -2) {
				GameScreen3.playSound(1,2);
				previousState = 0;
				break;
			}
			if(choice >= 0) {
				GameScreen3.playSound(1,1);
				// a used slot asks before it is overwritten
				if(!GameScreen3.saves[listIndex].members[0].name.equals("")) {
					previousState = 26;
					GameScreen3.magicMenu.setSelectedIndex(1);
					break;
				}
				// An empty slot is written at once and every slot reloaded, so the saved notice
				// shows the new data.
				previousState = 27;
				GameScreen3.setSoftKeys(-1,81);
				GameScreen3.saveGame(GameScreen3.party, listIndex);
				for(int i=0;i<GameScreen3.saves.length;i++)
					GameScreen3.saves[i] = GameScreen3.loadSave(i);
			}
			break;
		}

		case 11:
			// The next state is reset to 0 before the caller is told to leave.
			previousState = 0;
			return 1;

		// choose a party member for the action picked in the main menu
		case 12:
			// A touch on a member row moves the cursor there; the confirm check below then acts on
			// it.
			if(GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < GameScreen3.party.memberCount)
				cursorColumn = GameScreen3.touchedWidget;

			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				previousState = 0;
				break;
			}
			if(Screen.keyPressed(20512L,20512L)) {
				cursorIndex = cursorColumn;
				// The skill screen refuses a member with any bit of 0xc000 set in attributes[1],
				// the same test item use makes.
				if(action == 2 && (GameScreen3.party.members[cursorIndex].attributes[1] & 0xc000) != 0) {
					GameScreen3.playSound(1,3);
					break;
				}
				if(action == 2)
					showDetail(cursorIndex);
				previousState = action;
				if(previousState != 5) {
					GameScreen3.playSound(1,1);
				} else {
					// toggle the flag, but never on every member at once
					GameScreen3.party.members[cursorIndex].attributes[0] ^= 0x40;
					// Worked: with three members of whom two carry 0x40, flagging the third makes
					// flagged equal partySize, so the toggle is undone and sound 3 plays.
					int flagged = 0;
					for(int i=0;i<partySize;i++) {
						if((GameScreen3.party.members[i].attributes[0] & 0x40) != 0)
							flagged++;
					}
					if(flagged == partySize) {
						GameScreen3.party.members[cursorIndex].attributes[0] ^= 0x40;
						GameScreen3.playSound(1,3);
					} else {
						GameScreen3.playSound(1,1);
					}
					// This action stays in the picker; touchedWidget is cleared so the same touch
					// does not act again on the next frame.
					previousState = 12;
					GameScreen3.touchedWidget = -1;
					GameScreen3.needsRedraw = true;
				}
				// Screens being entered get fresh menus: the skill grid takes focus, and the
				// equipment slot panel is refilled for the member.
				if(previousState == 2) {
					GameScreen3.skillGrid.reset();
					GameScreen3.skillInfoMenu.locked = true;
					GameScreen3.skillGrid.locked = false;
					GameScreen3.skillGrid.focused = true;
					GameScreen3.skillInfoMenu.focused = false;
				} else if(previousState == 3) {
					GameScreen3.refreshPanel(GameScreen3.equipSlots);
				}
				// The status screen is filled for cursorColumn and sets its own soft keys.
				switch(previousState) {
				case 4:
					GameScreen3.showStatus(cursorColumn);
					GameScreen3.setSoftKeys(83,81);
					break;
				default:
					GameScreen3.setSoftKeys(80,81);
					break;
				}
				break;
			}
			// 131076L and 262400L step the cursor up and down, stopping at the first and last
			// member.
			if(Screen.isPressed(131076L,131136L)) {
				if(--cursorColumn < 0)
					cursorColumn = 0;
				break;
			}
			if(Screen.isPressed(262400L,262160L) && ++cursorColumn > partySize - 1)
				cursorColumn = partySize - 1;
			break;

		// inventory menu
		case 13:
			if(GameScreen3.inventoryMenu != null)
				idx = GameScreen3.inventoryMenu.pollInput();
			if(idx == -2) {
				GameScreen3.playSound(1,2);
				GameScreen3.needsRedraw = true;
				previousState = 0;
				break;
			}
			if(idx >= 0) {
				delayFrames = 1;
				// Option 0 enters the list; option 1 sorts the bag with sortItems and refills the
				// list. delayFrames swallows the next frame either way.
				if(idx == 0) {
					GameScreen3.playSound(1,1);
					GameScreen3.inventoryMenu.setFocused(false);
					GameScreen3.inventoryList.setFocused(true);
					previousState = 1;
				} else if(idx == 1) {
					GameScreen3.playSound(1,1);
					sortItems();
					GameScreen3.fillItemMenu(GameScreen3.inventoryList,false,false);
					GameScreen3.needsRedraw = true;
				}
			}
			break;

		// forget the marked skill?
		case 15: {
			int choice;
			// Cancel drops only the skill mark and returns to the skill screen.
			if((choice = GameScreen3.forgetConfirm.pollInput()) == -2) {
				GameScreen3.playSound(1,2);
				previousState = 2;
				GameScreen3.skillGrid.highlightIndex = -1;
				showDetail(cursorIndex);
				break;
			}
			if(choice >= 0) {
				GameScreen3.playSound(1,1);
				if(choice == 0) {
					// Forgetting empties the slot and resets its entry to 256, level 1 with no
					// experience.
					GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.highlightIndex] = 0;
					GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex] = 256;
					GameScreen3.skillGrid.highlightIndex = -1;
					GameScreen3.skillInfoMenu.highlightIndex = -1;
					previousState = 2;
				} else if(choice == 1) {
					previousState = 2;
					GameScreen3.skillGrid.highlightIndex = -1;
					GameScreen3.skillInfoMenu.highlightIndex = -1;
				}
				showDetail(cursorIndex);
			}
			break;
		}

		// choose the target of a skill
		case 16:
			// Cancel goes back to the skill screen with both marks dropped.
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				previousState = 2;
				GameScreen3.skillGrid.highlightIndex = -1;
				GameScreen3.skillInfoMenu.highlightIndex = -1;
				showDetail(cursorIndex);
				break;
			}
			if(Screen.keyPressed(20512L,20512L)) {
				// Confirm is ignored while paint is still counting transitionTimer down.
				if(transitionTimer <= 0) {
					// Frames restart at 0 for the new effect.
					for(int t=0; t < fadeFrames.length; t++) 
						fadeFrames[t] = 0;
					firstTarget = 0;
					if(canUse(GameScreen3.party.members[cursorIndex],GameScreen3.skillGrid.highlightIndex)) {
						// single target
						if(flashTotal != -1 && flashTotal != partySize) {
							// On success the cost and experience are applied as for skills 17 and
							// 39, and the skill's skillTable row is copied for the animation in
							// state 17.
							if(applyEffect(previousItem,GameScreen3.party.members[cursorIndex],GameScreen3.party.members[flashTotal],GameScreen3.skillGrid.highlightIndex,true)) {
								GameScreen3.party.members[cursorIndex].hpMp[2] -= (short)(GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8);
								addExp(GameScreen3.party.members[cursorIndex].skillLevels,GameScreen3.skillGrid.highlightIndex);
								GameScreen3.setSoftKeys(-1,-1);
								previousState = 17;
								skillEffect = new short[12];
								for(int i=0;i<skillEffect.length;i++)
									skillEffect[i] = GameScreen3.skillTable[previousItem*12+i];
								break;
							}
							// A failed single-target effect leaves hpMp[2] and the skill's
							// experience unchanged.
							GameScreen3.playSound(1,3);
							effect = null;
							break;
						}
						// every member
						int hits = 0;
						for(int i=0;i<partySize;i++) {
							if(applyEffect(previousItem,GameScreen3.party.members[cursorIndex],GameScreen3.party.members[i],GameScreen3.skillGrid.highlightIndex,false)) {
								// Worked: hits on members 0, 1 and 3 start at frames 0, -4 and -8,
								// so their effects appear 4 frames apart; skill 21 starts them
								// together. Members the effect did not change get 255 and are
								// skipped.
								if(previousItem == 21)
									fadeFrames[i] = 0;
								else
									fadeFrames[i] = 0 - (hits << 2);
								firstTarget = i;
								hits++;
							} else {
								fadeFrames[i] = 255;
							}
						}
						// Cost and experience are taken once however many members were hit.
						if(hits != 0) {
							GameScreen3.party.members[cursorIndex].hpMp[2] -= (short)(GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8);
							addExp(GameScreen3.party.members[cursorIndex].skillLevels,GameScreen3.skillGrid.highlightIndex);
							GameScreen3.setSoftKeys(-1,-1);
							previousState = 17;
							skillEffect = new short[12];
							for(int i=0;i<skillEffect.length;i++)
								skillEffect[i] = GameScreen3.skillTable[previousItem*12+i];
							break;
						}
						GameScreen3.playSound(1,3);
						effect = null;
						break;
					}
					GameScreen3.playSound(1,3);
				}
				break;
			}
			// flashTotal steps from -1 to partySize; both ends mean every member.
			if(Screen.keyPressed(262400L,262160L)) {
				if(++flashTotal >= partySize)
					flashTotal = partySize;
				break;
			}
			if(Screen.keyPressed(131076L,131136L) && --flashTotal < -1)
				flashTotal = -1;
			break;

		// skill animation
		case 17:
			// Skill 21 picks a larger variant from its level: 10 or more gives 2, 4 to 9 gives 1.
			if(previousItem == 21) {
				if(GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8 >= 10)
					skillEffect[9] = 2;
				else if(GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8 >= 4)
					skillEffect[9] = 1;
			}
			// Frames 2 * e[8] and 2 * e[8] + 1 of the fx resource are loaded once per use; an e[8]
			// of 12 loads 24 and 25.
			if(effect == null) {
				Screen.openResource("fx", Screen.resourceRoot);
				effect = GameScreen3.createIconGrid(69, 2*skillEffect[8], 2*skillEffect[8]+1);
				Screen.finishLoading();
			}
			effect.update(this);
			if(flashTotal != -1 && flashTotal != partySize) {
				// paint adds 1 after drawing, so fadeFrames - 1 is the frame it last drew; advance
				// is asked about that frame, and a true result ends the effect.
				if(fadeFrames[flashTotal] > 0 && effect.advance(skillEffect[9], fadeFrames[flashTotal]-1)) {
					if(skillEffect[8] == 24)
						GameScreen3.playSound(1,27);
					// Setting currentState as well moves to 18 without a difference syncIndex
					// would see, so the widgets are not rebuilt.
					previousState = 18;
					currentState = 18;
					fadeFrames[flashTotal] = 0;
				}
				break;
			}
			// With several targets each finished member is set to 255 so paint stops drawing it;
			// the state ends when firstTarget, the last member hit, finishes.
			for(int i=0;i<partySize;i++) {
				if(fadeFrames[i] > 0 && effect.advance(skillEffect[9], fadeFrames[i]-1)) {
					fadeFrames[i] = 255;
					if(i == firstTarget) {
						previousState = 18;
						currentState = 18;
					}
				}
			}
			break;

		case 18:
			// Back to target choice; the next use loads its effect again.
			previousState = 16;
			effect = null;
			GameScreen3.setSoftKeys(80,81);
			break;

		// equipment slots
		case 19:
			// Slot list of the equipment screen.
			if(GameScreen3.equipSlots != null)
				idx = GameScreen3.equipSlots.pollInput();
			if(idx == -2) {
				GameScreen3.playSound(1,2);
				GameScreen3.equipSlots.focused = false;
				GameScreen3.equipMenu.setFocused(true);
				previousState = 3;
				GameScreen3.equipMenu.reset();
				break;
			}
			if(Screen.isPressed(2L,2L)) {
				GameScreen3.playSound(1,0);
				if(--cursorIndex < 0)
					cursorIndex = partySize - 1;
				GameScreen3.refreshPanel(GameScreen3.equipSlots);
				GameScreen3.equipSlots.reset();
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.isPressed(8L,8L)) {
				GameScreen3.playSound(1,0);
				if(++cursorIndex > partySize - 1)
					cursorIndex = 0;
				GameScreen3.refreshPanel(GameScreen3.equipSlots);
				GameScreen3.equipSlots.reset();
				GameScreen3.needsRedraw = true;
				break;
			}
			if(idx >= 0) {
				// The slot is skipped when nothing in the bag fits it and it is empty. The {0, 0}
				// row added after the bag rows lets the player empty the slot.
				if((entries = collectEquipment(idx)).size() <= 0 && GameScreen3.equipSlots.cells[GameScreen3.equipSlots.selectedIndex] == null)
					break;
				// trailing empty choice
				short[] noneEntry = {0, 0};
				entries.addElement(noneEntry);
				GameScreen3.showChoices(entries);
				GameScreen3.playSound(1,1);
				GameScreen3.equipSlots.setFocused(false);
				previousState = 20;
				// The choice list opens on its first row.
				GameScreen3.choiceList.setSelectedIndex(0);
				if(!GameScreen3.choiceList.keepAnchor)
					GameScreen3.choiceList.anchorIndex = -1;
				break;
			}
			if(GameScreen3.equipSlots.selectionChanged)
				GameScreen3.needsRedraw = true;
			break;

		// choose what goes into the slot
		case 20:
			if(GameScreen3.choiceList != null)
				idx = GameScreen3.choiceList.pollInput();
			if(GameScreen3.choiceList.selectionChanged)
				GameScreen3.needsRedraw = true;
			if(idx == -2) {
				GameScreen3.playSound(1,2);
				GameScreen3.equipSlots.setFocused(true);
				previousState = 19;
				break;
			}
			if(idx >= 0) {
				// Element [0] of the chosen row is the item id; 0 for the trailing empty choice.
				short itemId = ((short[]) entries.elementAt(idx))[0];
				// equipItem returns whether the change was made; on false the refusal sound plays
				// and the list stays open.
				boolean equipped = equipItem(cursorIndex, GameScreen3.equipSlots.selectedIndex, itemId, true);
				int counter = 0;
				if(equipped) {
					GameScreen3.playSound(1,6);
					GameScreen3.refreshPanel(GameScreen3.equipSlots);
					previousState = 19;
					// entries is rebuilt because the bag rows changed with the swap.
					entries = collectEquipment(GameScreen3.equipSlots.selectedIndex);
					short[] noneEntry = {0, 0};
					entries.addElement(noneEntry);
					GameScreen3.equipSlots.setFocused(true);
					GameScreen3.needsRedraw = true;
					break;
				}
				GameScreen3.playSound(1,3);
			}
			break;

		// choose the member an item is used on
		case 21:
			// A touch moves the row cursor as in the member picker.
			if(GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < GameScreen3.party.memberCount)
				cursorSlot = GameScreen3.touchedWidget;

			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				GameScreen3.needsRedraw = true;
				GameScreen3.inventoryList.setFocused(true);
				previousState = 1;
				break;
			}
			if(Screen.keyPressed(20512L,20512L)) {
				if(transitionTimer <= 0) {
					// cursorIndex follows the chosen row so later screens show this member.
					cursorIndex = cursorSlot;
					for(int t=0; t < fadeFrames.length; t++) 
						fadeFrames[t] = 0;
					firstTarget = 0;
					// items 17 to 23 each clear one status bit
					if(selectedItem >= 17 && selectedItem <= 23) {
						int target = cursorIndex;
						short itemId = selectedItem;
						int member = target;
						int[] statusBits = {1, 5, 2, 4, 3, 0, 6};
						int cured;
						// Worked: item 17 maps to statusBits[0] = 1, so it tests and clears 512 <<
						// 1 = 0x400; item 23 maps to 6, bit 0x8000, and also sets hpMp[0] to 1.
						// Shift binds tighter than &, so the mask is built before the test.
						if((GameScreen3.party.members[member].attributes[1] & 512 << statusBits[itemId - 17]) == 0) {
							cured = 0;
						} else {
							GameScreen3.party.members[member].attributes[1] &= ~(512 << statusBits[itemId - 17]);
							if(itemId == 23)
								GameScreen3.party.members[member].hpMp[0] = 1;
							cured = 1;
						}
						// A cure with nothing to cure plays sound 3 and keeps the item.
						if(cured != 0) {
							// The item's animation row comes from skillTable via effectTable, five
							// shorts per item counted from id 14.
							itemEffect = new short[12];
							for(int i=0;i<itemEffect.length;i++)
								itemEffect[i] = GameScreen3.skillTable[GameScreen3.effectTable[(selectedItem - 14) * 5] * 12 + i];
							previousState = 22;
							GameScreen3.setSoftKeys(-1,-1);
							int freeBuffer = GameScreen3.removeItem(selectedItem,1);
							GameScreen3.refreshEntry(GameScreen3.inventoryList,freeBuffer);
							break;
						}
						GameScreen3.playSound(1,3);
						effect = null;
						break;
					}
					if(selectedItem != 16 && (selectedItem < 24 || selectedItem > 26)) {
						// items 152 to 191 teach a skill
						if(selectedItem >= 152 && selectedItem <= 191) {
							// Teaching needs skillState 0 (skill unknown, a free slot) and no bit
							// of 0xf000 in attributes[1]; the skill goes in the first empty slot
							// at 256, level 1, and one book is removed.
							if(skillState(cursorIndex, (short)(selectedItem - 151)) == 0 && (GameScreen3.party.members[cursorIndex].attributes[1] & 0xf000) == 0) {
								// State 23 then lists the member's skills from the top.
								previousState = 23;
								pageOffset = 0;
								GameScreen3.setSoftKeys(-1,81);
								GameScreen3.needsRedraw = true;
								int slot = 0;
								while(true) {
									if(slot >= 16)
										break;
									if(GameScreen3.party.members[cursorIndex].skills[slot] == 0) {
										GameScreen3.playSound(1,23);
										short skillId = (short)(selectedItem - 151);
										GameScreen3.party.members[cursorIndex].skills[slot] = skillId;
										GameScreen3.party.members[cursorIndex].skillLevels[slot] = 256;
										int freeBuffer = GameScreen3.removeItem(selectedItem,1);
										GameScreen3.refreshEntry(GameScreen3.inventoryList,freeBuffer);
										break;
									}
									slot++;
								}
								break;
							}
							GameScreen3.playSound(1,3);
						}
						break;
					}
					// items 16 and 24 to 26 restore stats
					int target = cursorIndex;
					short itemId = selectedItem;
					int member = target;
					Object holder = null;
					int healed;
					// Items 16 and 24 to 26 do nothing to a member with a bit of 0xc000 set.
					if((GameScreen3.party.members[member].attributes[1] & 0xc000) != 0) {
						healed = 0;
					} else {
						switch(itemId) {
						case 16: {
							// Item 16 raises hpMp[0] by randomRange(30, 59), capped at hpMp[1]; a
							// member already at the cap fails. The amount is drawn before that
							// check.
							short amount = (short)GameScreen3.randomRange(30,59);
							if(GameScreen3.party.members[member].hpMp[0] == GameScreen3.party.members[member].hpMp[1]) {
								healed = 0;
								break;
							}
							GameScreen3.party.members[member].hpMp[0] += amount;
							if(GameScreen3.party.members[member].hpMp[0] > GameScreen3.party.members[member].hpMp[1])
								GameScreen3.party.members[member].hpMp[0] = GameScreen3.party.members[member].hpMp[1];
							healed = 1;
							break;
						}
						case 24:
							// Item 24 refills both pairs and fails only when both are already
							// full.
							if(GameScreen3.party.members[member].hpMp[0] == GameScreen3.party.members[member].hpMp[1]
									&& GameScreen3.party.members[member].hpMp[2] == GameScreen3.party.members[member].hpMp[3]) {
								healed = 0;
								break;
							}
							GameScreen3.party.members[member].hpMp[0] = GameScreen3.party.members[member].hpMp[1];
							GameScreen3.party.members[member].hpMp[2] = GameScreen3.party.members[member].hpMp[3];
							healed = 1;
							break;
						case 25: {
							// Item 25 works like item 16 on hpMp[2] and its cap hpMp[3].
							short amount = (short)GameScreen3.randomRange(20,39);
							if(GameScreen3.party.members[member].hpMp[2] == GameScreen3.party.members[member].hpMp[3]) {
								healed = 0;
								break;
							}
							GameScreen3.party.members[member].hpMp[2] += amount;
							if(GameScreen3.party.members[member].hpMp[2] > GameScreen3.party.members[member].hpMp[3])
								GameScreen3.party.members[member].hpMp[2] = GameScreen3.party.members[member].hpMp[3];
							healed = 1;
							break;
						}
						case 26: {
							// Item 26 is item 16 with randomRange(100, 199).
							short amount = (short)GameScreen3.randomRange(100,199);
							if(GameScreen3.party.members[member].hpMp[0] == GameScreen3.party.members[member].hpMp[1]) {
								healed = 0;
								break;
							}
							GameScreen3.party.members[member].hpMp[0] += amount;
							if(GameScreen3.party.members[member].hpMp[0] > GameScreen3.party.members[member].hpMp[1])
								GameScreen3.party.members[member].hpMp[0] = GameScreen3.party.members[member].hpMp[1];
							healed = 1;
							break;
						}
						default:
							healed = 1;
							break;
						}
					}
					// Success copies the item's effect row, starts the animation state 22 and
					// removes one item.
					if(healed != 0) {
						itemEffect = new short[12];
						for(int i=0;i<itemEffect.length;i++)
							itemEffect[i] = GameScreen3.skillTable[GameScreen3.effectTable[(selectedItem - 14) * 5] * 12 + i];
						previousState = 22;
						GameScreen3.setSoftKeys(-1,-1);
						int freeBuffer = GameScreen3.removeItem(selectedItem,1);
						GameScreen3.refreshEntry(GameScreen3.inventoryList,freeBuffer);
						break;
					}
					GameScreen3.playSound(1,3);
				}
				break;
			}
			// Row cursor moves, stopping at the first and last member.
			if(Screen.isPressed(131076L,131136L)) {
				if(--cursorSlot < 0)
					cursorSlot = 0;
				break;
			}
			if(Screen.isPressed(262400L,262160L) && ++cursorSlot > partySize - 1)
				cursorSlot = partySize - 1;
			break;

		// item animation
		case 22:
			// Item 26 uses effect variant 1.
			if(selectedItem == 26)
				itemEffect[9] = 1;
			if(effect == null) {
				Screen.openResource("fx", Screen.resourceRoot);
				effect = GameScreen3.createIconGrid(69, 2*itemEffect[8], 2*itemEffect[8]+1);
				Screen.finishLoading();
			}
			effect.update(this);
			// As in state 17, advance is asked about the frame paint drew last.
			if(fadeFrames[cursorSlot] > 0 && effect.advance(itemEffect[9], fadeFrames[cursorSlot]-1)) {
				if(itemEffect[8] == 24)
					GameScreen3.playSound(1,27);
				previousState = 23;
				currentState = 23;
				pageOffset = 0;
				fadeFrames[cursorSlot] = 0;
			}
			break;

		case 23:
			effect = null;
			// Consumables leave on the first frame: back to the bag when the last one is gone,
			// otherwise back to the member row to use another.
			if(selectedItem >= 16 && selectedItem <= 27) {
				// back to the inventory once the item is used up
				if(GameScreen3.getItemCount(selectedItem) == 0) {
					GameScreen3.needsRedraw = true;
					GameScreen3.inventoryList.setFocused(true);
					previousState = 1;
					GameScreen3.setSoftKeys(80,81);
					break;
				}
				previousState = 21;
				GameScreen3.setSoftKeys(80,81);
				break;
			}
			// Skill books stay on the skill list until 8192L; 262400L pages forward while
			// drawSkillRows reported more rows, 131076L pages back to 0.
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.needsRedraw = true;
				GameScreen3.playSound(1,2);
				GameScreen3.inventoryList.setFocused(true);
				previousState = 1;
				GameScreen3.setSoftKeys(80,81);
				break;
			}
			if(Screen.keyPressed(262400L,262160L)) {
				if(hasMorePages)
					pageOffset++;
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.keyPressed(131076L,131136L)) {
				if(pageOffset > 0)
					pageOffset--;
				GameScreen3.needsRedraw = true;
			}
			break;

		case 24:
			// Paging also enables or disables the back widget as pageOffset leaves or reaches 0.
			if(Screen.keyPressed(262400L,262160L)) {
				if(hasMorePages)
					pageOffset++;
				if(pageOffset > 0)
					GameScreen3.enableWidget(GameScreen3.findWidget(131076L,131136L));
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.keyPressed(131076L,131136L)) {
				if(pageOffset > 0)
					pageOffset--;
				if(pageOffset == 0)
					GameScreen3.disableWidget(GameScreen3.findWidget(131076L,131136L));
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				GameScreen3.needsRedraw = true;
				previousState = 12;
				GameScreen3.setSoftKeys(80,81);
				break;
			}
			// 20512L opens the skill panel, state 37.
			if(Screen.keyPressed(20512L,20512L)) {
				GameScreen3.playSound(1,1);
				previousState = 37;
				GameScreen3.refreshPanel(GameScreen3.skillPanel);
				break;
			}
			if(Screen.isPressed(2L,2L)) {
				// Changing member restarts at the first page.
				pageOffset = 0;
				GameScreen3.disableWidget(GameScreen3.findWidget(131076L,131136L));
				GameScreen3.playSound(1,0);
				if(--cursorIndex < 0)
					cursorIndex = partySize - 1;
				GameScreen3.showProfile(cursorIndex);
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.isPressed(8L,8L)) {
				pageOffset = 0;
				GameScreen3.disableWidget(GameScreen3.findWidget(131076L,131136L));
				GameScreen3.playSound(1,0);
				if(++cursorIndex > partySize - 1)
					cursorIndex = 0;
				GameScreen3.showProfile(cursorIndex);
				GameScreen3.needsRedraw = true;
			}
			break;

		// overwrite the used slot?
		case 26:
			if(GameScreen3.magicMenu != null)
				idx = GameScreen3.magicMenu.pollInput();
			// Overwrite confirmed: save to listIndex through state 38, which then shows the saved
			// notice, state 27.
			if(idx == 0) {
				GameScreen3.playSound(1,1);
				GameScreen3.setSoftKeys(-1,-1);
				previousState = 38;
				afterSaveState = 27;
				saveSlot = listIndex;
				confirmState = 26;
			}
			else if(idx == 1 || idx == -2) {
				GameScreen3.playSound(1,2);
				previousState = 10;
			}
			break;

		case 27:
			// The saved notice closes back to the slot list.
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				previousState = 10;
				GameScreen3.setSoftKeys(80,81);
			}
			break;

		// scrolling text
		case 36:
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.setSoftKeys(80,81);
				previousState = 8;
				GameScreen3.playSound(1,2);
			} else if(Screen.keyDown(262400L,262160L)) {
				// Down scrolls by a line while the text's bottom, scrollY + contentHeight, lies
				// below the visible height: height - 24 - b - 52 in portrait, height - 116 in
				// landscape; for 240 x 320 that is 204. Up scrolls while scrollY is negative.
				if(GameScreen3.scrollY + GameScreen3.contentHeight > (Screen.screenWidth < Screen.screenHeight
						? Screen.screenHeight - 24 - (Screen.screenHeight <= 300 ? 37 : 40) - 52
						: Screen.screenHeight - 24 - 40 - 52))
					GameScreen3.scrollY -= Screen.lineHeight;
			} else if(Screen.keyDown(131076L,131136L) && GameScreen3.scrollY < 0) {
				GameScreen3.scrollY += Screen.lineHeight;
			}
			// Scroll buttons are refreshed every frame to match the position.
			GameScreen3.updateScrollButtons();
			break;

		case 37:
			if(Screen.keyPressed(8192L,8192L)) {
				GameScreen3.playSound(1,2);
				GameScreen3.needsRedraw = true;
				previousState = 12;
				GameScreen3.setSoftKeys(80,81);
				break;
			}
			if(Screen.keyPressed(20512L,20512L)) {
				GameScreen3.playSound(1,1);
				// 20512L returns to the status screen, state 4.
				previousState = 4;
				break;
			}
			if(Screen.isPressed(2L,2L)) {
				GameScreen3.playSound(1,0);
				if(--cursorIndex < 0)
					cursorIndex = partySize - 1;
				GameScreen3.refreshPanel(GameScreen3.skillPanel);
				GameScreen3.needsRedraw = true;
				break;
			}
			if(Screen.isPressed(8L,8L)) {
				GameScreen3.playSound(1,0);
				if(++cursorIndex > partySize - 1)
					cursorIndex = 0;
				GameScreen3.refreshPanel(GameScreen3.skillPanel);
				GameScreen3.needsRedraw = true;
			}
			break;

		// save, then go on or leave
		case 38:
			// Saves, reloads every slot so lists show the new data, then shows the saved notice or
			// returns 4.
			GameScreen3.saveGame(GameScreen3.party, saveSlot);
			for(int i=0;i<GameScreen3.saves.length;i++)
				GameScreen3.saves[i] = GameScreen3.loadSave(i);
			if(afterSaveState == 27) {
				GameScreen3.setSoftKeys(-1,81);
				previousState = afterSaveState;
				break;
			}
			return 4;

		// States this switch does not list, the shop's 28 to 35 among them, are run by runShop,
		// whose result is returned as is.
		default:
			return runShop();
		}

		// repaint when the state changes
		if(currentState != previousState && previousState != 12) {
			GameScreen3.needsRedraw = true;
		}
		return 0;
	}

	/**
	 * The main menu regains focus when returning to state 0, and the widgets are rebuilt for a new
	 * state before super.syncIndex runs.
	 */
	public final void syncIndex() {
		switch(previousState){
			case 0: 
				GameScreen3.mainMenu.setFocused(true);
				break;
		}

		if(currentState != previousState) {
			buildScreen(previousState);
		}
		super.syncIndex();
	}

    /**
     * Draws nothing while a state change is pending. When needsRedraw is set the buffer is cleared
     * to black; each state then draws its fixed parts through buffer, clears needsRedraw, blits
     * the backdrop image to g and draws live menus, cursors and effects on top.
     */
    public final void paint(Graphics g) {
        if (currentState != previousState) {
            return;
        }
        if (GameScreen3.needsRedraw) {
            GameScreen3.buffer.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            GameScreen3.buffer.setColor(0x000000);
            GameScreen3.buffer.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        
        switch (currentState) {
            default:
                break;
            case 0:
                if (GameScreen3.needsRedraw) {
                    GameScreen3.buffer.setColor(0x000000);
                    GameScreen3.buffer.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    drawBaseScreen(GameScreen3.buffer);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.mainMenu.paint(g);
                break;
            case 1:
                {
                    // Item under the list cursor; compare values are recomputed when the cursor
                    // moves or the screen redraws, for ids 49 to 151.
                    short item = GameScreen3.party.items[GameScreen3.inventoryList.selectedIndex][0];
                    if ((GameScreen3.inventoryList.selectionChanged || GameScreen3.needsRedraw) && item >= 49 && item <= 151) {
                        handTotals = currentValues(item);
                        endValues  = previewValues(item);
                    }
                    if (GameScreen3.needsRedraw) {
                        drawBaseScreen(GameScreen3.buffer);
                        GameScreen3.inventoryMenu.paint(GameScreen3.buffer);
                        GameScreen3.inventoryList.paint(GameScreen3.buffer);
                        // Description panel in the bottom row beside the button; column 2 of the
                        // item row is the text id, 0 meaning no text.
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66) : 50 + (Screen.screenHeight - 50 - 52), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                        if (GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.inventoryList.selectedIndex][0] << 3) + 2] != 0) {
                            GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.inventoryList.selectedIndex][0] << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66) : 50 + (Screen.screenHeight - 50 - 52), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.HCENTER|Graphics.VCENTER);
                        }
                        GameScreen3.needsRedraw = false;
                    }
                    // A cursor move repaints only the description panel in the buffer.
                    if (GameScreen3.inventoryList.selectionChanged) {
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66) : 50 + (Screen.screenHeight - 50 - 52), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                        if (GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.inventoryList.selectedIndex][0] << 3) + 2] != 0) {
                            GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.inventoryList.selectedIndex][0] << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66) : 50 + (Screen.screenHeight - 50 - 52), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.HCENTER|Graphics.VCENTER);
                        }
                    }
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.inventoryMenu.paint(g);
                    GameScreen3.inventoryList.paint(g);
                    break;
                }
            case 2:
                {
                    if (GameScreen3.needsRedraw) {
                        // Static part: panels, header sprite 152, and the member's portrait and
                        // status.
                        Graphics g2 = GameScreen3.buffer;
                        int member = cursorIndex;
                        GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    GameScreen3.drawPanel(g2, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24);
                        GameScreen3.drawSprite(g2, 152, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24, 3);
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                        drawMemberPortrait(g2, member, Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight > 300 ? 40 : 37) : 45, 24, true, true);
                        GameScreen3.drawMemberStatus(g2, member, Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight > 300 ? 40 : 37) + 5 + 28 + Screen.screenWidth / 36 + 5 + 16 : 73 + Screen.screenWidth / 24 + 5, 24);
                        GameScreen3.skillGrid.paint(g2);
                        GameScreen3.needsRedraw = false;
                    }
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.skillGrid.paint(g);
                    GameScreen3.skillInfoMenu.paint(g);
                    int curAtt = 0;
                    // Level bars are drawn live over the grid: y starts at the middle of the first
                    // visible row and grows by rowHeight at each row start; column 0 uses the left
                    // x, any other column the right x, 27 pixels inside the cell edge.
                    int y = GameScreen3.skillGrid.originY + GameScreen3.skillGrid.contentTop + (GameScreen3.skillGrid.rowHeight / 2);
                    int offset = GameScreen3.skillGrid.scrollOffset * GameScreen3.skillGrid.columns;
                    for (int i = offset; i < offset + GameScreen3.skillGrid.visibleRows * GameScreen3.skillGrid.columns; ++i)
                    {
                        int x;
                        if (i%GameScreen3.skillGrid.columns == 0) {
                            x = GameScreen3.skillGrid.originX + GameScreen3.skillGrid.contentLeft + GameScreen3.skillGrid.columnWidth - 24 - 3;
                            if (i > offset) {
                                y += GameScreen3.skillGrid.rowHeight;
                            }
                        } else {
                            x = GameScreen3.skillGrid.originX + GameScreen3.skillGrid.width - GameScreen3.skillGrid.contentRight - 24 - 3;
                        }
                        // Empty cells, skill 0, get no bar.
                        if (GameScreen3.party.members[cursorIndex].skills[i] != 0) {
                            drawLevelBar(g, GameScreen3.party.members[cursorIndex].skillLevels, i, x, y);
                        }
                    }
                    GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                    // Description and level line follow the grid cursor only while the grid has
                    // focus.
                    if (GameScreen3.skillGrid.focused) {
                        if (GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selectedIndex] != 0) {
                            GameScreen3.drawTextBox(g, GameScreen3.getDescription(GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selectedIndex]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.LEFT|Graphics.TOP);
                        }
                        if (GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selectedIndex] != 0) {
                            GameScreen3.drawString(g, Screen.getText(165) + "..." + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.selectedIndex]>>8), 5, (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52) - 5 - 14);
                        }
                    }
                    break;
                }
            case 3:
                if (GameScreen3.needsRedraw) {
                    // drawSummary also refreshes currentDefence and the hand totals state 20
                    // shows.
                    drawSummary(GameScreen3.buffer, cursorIndex);
                    GameScreen3.equipSlots.paint(GameScreen3.buffer);
                    GameScreen3.needsRedraw = false;
                }
                // The menu is painted into the buffer every frame before the blit, so its cursor
                // shows on the backdrop.
                GameScreen3.equipMenu.paint(GameScreen3.buffer);
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 4:
                if (GameScreen3.needsRedraw) {
                    drawStatusPage(GameScreen3.buffer, cursorIndex);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 6:
                // Help text id is helpIds + 705; an entry of 0 shows no text.
                if (GameScreen3.needsRedraw) {
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - Screen.screenWidth / 2, 24);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2, Screen.screenWidth < Screen.screenHeight ? 24 + (Screen.screenHeight - 24 - 80) : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - Screen.screenWidth / 2, Screen.screenWidth < Screen.screenHeight ? 80 : Screen.screenHeight - 24);
                    GameScreen3.helpMenu.paint(GameScreen3.buffer);
                    GameScreen3.drawSpriteAt(GameScreen3.buffer, 156, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - Screen.screenWidth / 2) / 2, 12, Graphics.HCENTER|Graphics.VCENTER);
                    if (GameScreen3.party.helpIds[GameScreen3.helpMenu.selectedIndex] != 0) {
                        Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(GameScreen3.party.helpIds[GameScreen3.helpMenu.selectedIndex] + 705)), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2) + 5, (Screen.screenWidth < Screen.screenHeight ? 24 + (Screen.screenHeight - 24 - 80) : 24) + 5, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - Screen.screenWidth / 2) - 10, (Screen.screenWidth < Screen.screenHeight ? 80 : Screen.screenHeight - 24) - 10, 0, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.helpMenu.paint(g);
                if (GameScreen3.helpMenu.selectionChanged) {
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2, Screen.screenWidth < Screen.screenHeight ? 24 + (Screen.screenHeight - 24 - 80) : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - Screen.screenWidth / 2, Screen.screenWidth < Screen.screenHeight ? 80 : Screen.screenHeight - 24);
                    Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(GameScreen3.party.helpIds[GameScreen3.helpMenu.selectedIndex] + 705)), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth / 2) + 5, (Screen.screenWidth < Screen.screenHeight ? 24 + (Screen.screenHeight - 24 - 80) : 24) + 5, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - Screen.screenWidth / 2) - 10, (Screen.screenWidth < Screen.screenHeight ? 80 : Screen.screenHeight - 24) - 10, 0, Graphics.HCENTER|Graphics.VCENTER);
                }
                break;
            case 7:
                GameScreen3.drawMenu(g);
                break;
            case 8:
                GameScreen3.drawTopicList(g);
                break;
            case 9:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.buffer);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 28 + (10 + 2 * (Screen.screenHeight > 300 ? 40 : 37)) : 78, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - (28 + (10 + 2 * (Screen.screenHeight > 300 ? 40 : 37))) : Screen.screenHeight - 52 - 78);
                    GameScreen3.drawSprite(GameScreen3.buffer, 1038, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 28 + (10 + 2 * (Screen.screenHeight > 300 ? 40 : 37)) : 78, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - (28 + (10 + 2 * (Screen.screenHeight > 300 ? 40 : 37))) : Screen.screenHeight - 52 - 78, Graphics.HCENTER|Graphics.VCENTER);
                    Screen.setScrollLine(0);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.confirmMenu.paint(g);
                break;
            case 10:
                if (GameScreen3.needsRedraw) {
                    // An empty slot, whose first member has an empty name, shows sprite 1299
                    // instead of a saved record.
                    if (GameScreen3.saves[listIndex].members[0].name.equals("")) {
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        GameScreen3.drawSpriteAt(GameScreen3.buffer, 1299, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) / 2, (Screen.screenHeight - 52 + 24) / 2 - 14, Graphics.TOP|Graphics.HCENTER);
                    } else {
                        drawRecord(GameScreen3.buffer, GameScreen3.saves[listIndex]);
                    }
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? 38 : 24);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 37 : 23, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24);
                    GameScreen3.drawSprite(GameScreen3.buffer, 72, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? 38 : 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.itemMenu.paint(g);
                break;
            case 12:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.buffer);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                // selectedMember, when 0 or more, gets a frame and, within the party, its detail
                // drawn live.
                if (GameScreen3.selectedMember >= 0) {
                    GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                    if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                        drawMemberDetail(g, GameScreen3.selectedMember);
                    }
                }
                GameScreen3.mainMenu.paint(g);
                g.setColor(0xFFFFFF);
                // Cursor icon 6 sits 7 below the top of row cursorColumn, using buildScreen's row
                // spacing.
                GameScreen3.cursorIcons.draw(g, 6, 5, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + cursorColumn * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                break;
            case 13:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.buffer);
                    GameScreen3.inventoryMenu.paint(GameScreen3.buffer);
                    GameScreen3.inventoryList.paint(GameScreen3.buffer);
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66) : 50 + (Screen.screenHeight - 50 - 52), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.inventoryMenu.paint(g);
                break;
            case 15:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    int member = cursorIndex;
                    // Static screen of the forget prompt: member, skill header, the marked skill's
                    // description, name, level bar and level.
                    GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    drawMemberPortrait(g2, member, 21, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7, true, true);
                    GameScreen3.drawMemberStatus(g2, member, Screen.screenWidth < Screen.screenHeight ? 49 + Screen.screenWidth / 36 + 16 : 49 + Screen.screenWidth / 24 + 16, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7);
                    GameScreen3.drawPanel(g2, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24);
                    GameScreen3.drawSprite(g2, 152, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24, 3);
                    int curAtt = GameScreen3.skillGrid.highlightIndex;
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                    GameScreen3.drawTextBox(g2, GameScreen3.getDescription(GameScreen3.party.members[member].skills[curAtt]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 42 + (Screen.screenHeight - 66 - (5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7) - 42 - 94) : 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 42, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 94 : (Screen.screenHeight - 52) - (5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7) - 42);
                    // The skill name is centred a quarter across the panel but moved right enough
                    // that its left edge stays 5 from the panel edge; the level bar sits three
                    // quarters across.
                    int labelY = (Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 42 + (Screen.screenHeight - 66 - (5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7) - 42 - 94) : 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 42) + 5;
                    int textX = 5 + ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 150) - 5 - 5) / 4;
                    int labelMin = GameScreen3.stringWidth(GameScreen3.getSkillName(GameScreen3.party.members[member].skills[curAtt])) / 2 + 5;
                    if (labelMin > textX) textX = labelMin;
                    GameScreen3.drawStringAnchored(g2, GameScreen3.getSkillName(GameScreen3.party.members[member].skills[curAtt]), textX, labelY, Graphics.HCENTER);
                    drawLevelBar(g2, GameScreen3.party.members[member].skillLevels, curAtt, 5 + 3 * ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 150) - 5 - 5) / 4, labelY + 7);
                    labelY += 14;
                    GameScreen3.drawStringAnchored(g2, Screen.getText(165) + "...", 5 + ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 150) - 5 - 5) / 4, labelY, Graphics.HCENTER);
                    GameScreen3.drawStringAnchored(g2, "" + (short) (GameScreen3.party.members[member].skillLevels[curAtt]>>8), 5 + 3 * ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 150) - 5 - 5) / 4, labelY, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.forgetConfirm.paint(g);
                break;
            }
            case 16:
                // transitionTimer above 1 only blits; at 1 the member statuses and skill header
                // are redrawn into the buffer; at 0 the full screen is drawn.
                if (transitionTimer > 1) {
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    transitionTimer--;
                } else if (transitionTimer > 0) {
                    int i;
                    transitionTimer--;
                    for (i = 0; i < partySize; ++i) {
                        GameScreen3.drawMemberStatus(GameScreen3.buffer, i, Screen.screenWidth < Screen.screenHeight ? 49 + Screen.screenWidth / 36 + 16 : 49 + Screen.screenWidth / 24 + 16, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + i * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                    }
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 24, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 52);
                    i = 0;
                    GameScreen3.drawString(GameScreen3.buffer, GameScreen3.party.members[cursorIndex].name, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 29);
                    GameScreen3.drawString(GameScreen3.buffer, GameScreen3.getSkillName(previousItem), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 43);
                    drawLevelBar(GameScreen3.buffer, GameScreen3.party.members[cursorIndex].skillLevels, GameScreen3.skillGrid.highlightIndex, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 24, 50);
                    GameScreen3.drawString(GameScreen3.buffer, Screen.getText(165) + "...", (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 57);
                    GameScreen3.drawStringAnchored(GameScreen3.buffer, "" + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 24, 57, Graphics.RIGHT|Graphics.TOP);
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                } else {
                    int i;
                    if (GameScreen3.needsRedraw) {
                        drawBaseScreen(GameScreen3.buffer);
                        GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24);
                        GameScreen3.drawSprite(GameScreen3.buffer, 152, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24, 3);
                        GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 24, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 52);
                        i = 0;
                        GameScreen3.drawString(GameScreen3.buffer, GameScreen3.party.members[cursorIndex].name, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 29);
                        GameScreen3.drawString(GameScreen3.buffer, GameScreen3.getSkillName(previousItem), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 43);
                        drawLevelBar(GameScreen3.buffer, GameScreen3.party.members[cursorIndex].skillLevels, GameScreen3.skillGrid.highlightIndex, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 24, 50);
                        GameScreen3.drawString(GameScreen3.buffer, Screen.getText(165) + "...", (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 57);
                        GameScreen3.drawStringAnchored(GameScreen3.buffer, "" + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5 - 24, 57, Graphics.RIGHT|Graphics.TOP);
                        GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 76, Screen.screenWidth < Screen.screenHeight ? 80 : 150, (Screen.screenHeight - 52) - 76);
                        GameScreen3.drawTextBox(GameScreen3.buffer, GameScreen3.getDescription(previousItem), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 76, Screen.screenWidth < Screen.screenHeight ? 80 : 150, (Screen.screenHeight - 52) - 76, Graphics.TOP|Graphics.HCENTER);
                        GameScreen3.needsRedraw = false;
                    }
                    // isOver is set while state 17 paints this view into the buffer, so no blit
                    // happens then.
                    if (!isOver) {
                        g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    }
                    if (GameScreen3.selectedMember >= 0) {
                        GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                        if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                            drawMemberDetail(g, GameScreen3.selectedMember);
                        }
                    }
                    // -1 or the party size marks every member; those cursors blink on even frames
                    if (flashTotal == -1 || flashTotal == partySize)
                    {
                        // The all-members cursors blink by drawing on even ticks only.
                        if (Screen.tick % 2 == 0) {
                            for (i = 0; i < partySize; ++i)
                            {
                                GameScreen3.cursorIcons.draw(g, 6, 5, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + i * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                            }
                        }
                    }
                    else
                    {
                        GameScreen3.cursorIcons.draw(g, 6, 5, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + flashTotal * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                    }
                }
                break;
            case 17:
                // The nested paint needs both state fields at 16 to pass paint's first check;
                // selectedMember is cleared so no frame is drawn into the background.
                if (GameScreen3.needsRedraw) {
                    // paint the state 16 view into the buffer as the backdrop of the effect
                    previousState = 16;
                    currentState = 16;
                    isOver = true;
                    GameScreen3.selectedMember = -1;
                    paint(GameScreen3.buffer);
                    isOver = false;
                    previousState = 17;
                    currentState = 17;
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                if (effect != null) {
                    if (previousItem == 21) {
                        if (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8 >= 10) {
                            skillEffect[9] = 2;
                        } else if (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.highlightIndex]>>8 >= 4) {
                            skillEffect[9] = 1;
                        }
                    }
                    effect.setPalette(skillEffect[10]);
                    if (flashTotal == -1 || flashTotal == partySize) {
                        for (int i = 0; i < partySize; ++i) {
                            // Members with 0x40 set in attributes[0] get their effect moved by
                            // width / 36 in portrait or width / 24 in landscape.
                            int effY = (GameScreen3.party.members[i].attributes[0] & 0x40) == 0 ? 37 : 37 + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 36 : Screen.screenWidth / 24);
                            // Negative frames count up to 0 before drawing; 255 and above are
                            // skipped but still counted up.
                            if (fadeFrames[i] >= 0 && fadeFrames[i] < 255) {
                                effect.drawFrame(g, skillEffect[9], fadeFrames[i], effY, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 28 + i * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                            }
                            ++fadeFrames[i];
                        }
                    } else {
                        int effY = (GameScreen3.party.members[flashTotal].attributes[0] & 0x40) == 0 ? 37 : 37 + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 36 : Screen.screenWidth / 24);
                        // The single target's frame is drawn and then advanced.
                        effect.drawFrame(g, skillEffect[9], fadeFrames[flashTotal]++, effY, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 28 + flashTotal * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                    }
                }
                break;
            case 18:
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 19:
                if (GameScreen3.needsRedraw) {
                    drawSummary(GameScreen3.buffer, cursorIndex);
                    GameScreen3.needsRedraw = false;
                }
                // The menu is painted into the buffer every frame, as in state 3.
                GameScreen3.equipMenu.paint(GameScreen3.buffer);
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.equipSlots.paint(g);
                break;
            case 20:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    // Static bar: the values before a change, from the statics drawSummary last
                    // set.
                    GameScreen3.drawPanel(g2, 0, Screen.screenHeight - 52 + 1, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, 52);
                    GameScreen3.drawPanel(g2, 0, Screen.screenHeight - 52 + 1 - 24 + 1, Screen.screenWidth, 24);
                    GameScreen3.drawSpriteAt(g2, 225, 5, Screen.screenHeight - 52 + 1 - 24 + 1 + 5, 0);
                    GameScreen3.drawSpriteAt(g2, 226, Screen.screenWidth / 2, Screen.screenHeight - 52 + 1 - 24 + 1 + 5, 0);
                    GameScreen3.drawStringAnchored(g2, "" + (mainHandAttack + offHandAttack), 5 + Screen.labelWidth(225) + GameScreen3.stringWidth(" 999"), Screen.screenHeight - 52 + 1 - 24 + 1 + 5, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.drawStringAnchored(g2, "" + currentDefence, Screen.screenWidth / 2 + Screen.labelWidth(226) + GameScreen3.stringWidth(" 999"), Screen.screenHeight - 52 + 1 - 24 + 1 + 5, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.choiceList.paint(g2);
                    GameScreen3.needsRedraw = false;
                    if (GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.choiceList.selectedIndex))[0] << 3) + 2] != 0) {
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.choiceList.selectedIndex))[0] << 3) + 2]), 0, Screen.screenHeight - 52 + 1, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, 52, Graphics.VCENTER);
                    }
                }
                GameScreen3.equipMenu.paint(GameScreen3.buffer);
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.choiceList.paint(g);
                // Live preview of the highlighted choice: attack for any slot, defence only for
                // armour slots 2 to 4, otherwise defence stays at currentDefence; arrows use base
                // 3.
                short item     = ((short[])entries.elementAt(GameScreen3.choiceList.selectedIndex))[0];
                int newDefence = currentDefence;
                int newAttack  = previewAttack(cursorIndex, item, GameScreen3.equipSlots.selectedIndex);
                if (GameScreen3.equipSlots.selectedIndex >= 2) {
                    newDefence = previewDefense(cursorIndex, item, GameScreen3.equipSlots.selectedIndex);
                }
                int oldAttack  = mainHandAttack + offHandAttack;
                int oldDefence = currentDefence;
                int attackX    = 5 + Screen.labelWidth(225) + GameScreen3.stringWidth(" 999");
                int defenceX   = Screen.screenWidth / 2 + Screen.labelWidth(226) + GameScreen3.stringWidth(" 999");
                drawArrow(g, 3, oldAttack, newAttack, attackX, Screen.screenHeight - 52 + 1 - 24 + 1 + 5 + Screen.lineHeight - 8, false);
                drawArrow(g, 3, oldDefence, newDefence, defenceX, Screen.screenHeight - 52 + 1 - 24 + 1 + 5 + Screen.lineHeight - 8, false);
                g.setColor(0xFFFFFF);
                GameScreen3.drawStringAnchored(g, "" + newAttack, attackX + 8, Screen.screenHeight - 52 + 1 - 24 + 1 + 5, Graphics.LEFT|Graphics.TOP);
                GameScreen3.drawStringAnchored(g, "" + newDefence, defenceX + 8, Screen.screenHeight - 52 + 1 - 24 + 1 + 5, Graphics.LEFT|Graphics.TOP);
                // Cursor moves redraw just the description panel in the buffer.
                if (GameScreen3.choiceList.selectionChanged) {
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenHeight - 52 + 1, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, 52);
                    if (GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.choiceList.selectedIndex))[0] << 3) + 2] != 0) {
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.choiceList.selectedIndex))[0] << 3) + 2]), 0, Screen.screenHeight - 52 + 1, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, 52, Graphics.VCENTER);
                    }
                }
                break;
            }
            case 21:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.buffer);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 66);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 66, Screen.screenWidth < Screen.screenHeight ? 80 : 150, (Screen.screenHeight - 52) - 66);
                    // Top-right text: items 20, 23 and 26 use texts 147, 150 and 153, others the
                    // name text 306 + column 0.
                    switch (selectedItem) {
                        default:
                        Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(306 + GameScreen3.itemTable[selectedItem << 3])), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 0, (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 20:
                        Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(147)), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 0, (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 23:
                        Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(150)), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 0, (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 26:
                        Screen.drawWrapped(GameScreen3.buffer, Screen.encodeText(Screen.getText(153)), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + 5, 0, (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                    }
                    GameScreen3.drawStringAnchored(GameScreen3.buffer, Screen.getText(937), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) / 2, 33, Graphics.HCENTER);
                    // Count of this item still carried.
                    GameScreen3.drawStringAnchored(GameScreen3.buffer, "" + GameScreen3.getItemCount(selectedItem), (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) / 2, 47, Graphics.HCENTER);
                    GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(selectedItem << 3) + 3]), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 66, Screen.screenWidth - 5 - (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150), (Screen.screenHeight - 52) - 66, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                if (!isOver) {
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                }
                if (GameScreen3.selectedMember >= 0) {
                    GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                    if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                        drawMemberDetail(g, GameScreen3.selectedMember);
                    }
                }
                // Row cursor as in state 12, at cursorSlot.
                GameScreen3.cursorIcons.draw(g, 6, 5, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + cursorSlot * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                break;
            case 22:
                if (GameScreen3.needsRedraw) {
                    // paint the state 21 view into the buffer as the backdrop of the effect
                    previousState = 21;
                    currentState = 21;
                    isOver = true;
                    GameScreen3.selectedMember = -1;
                    paint(GameScreen3.buffer);
                    isOver = false;
                    previousState = 22;
                    currentState = 22;
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                if (effect != null) {
                    effect.setPalette(itemEffect[10]);
                    if (selectedItem == 26) {
                        itemEffect[9] = 1;
                    }
                    int effY = (GameScreen3.party.members[cursorSlot].attributes[0] & 0x40) == 0 ? 21 : 21 + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 36 : Screen.screenWidth / 24);
                    effect.drawFrame(g, itemEffect[9], fadeFrames[cursorSlot], 14 + effY, 5 + (Screen.screenHeight - 52 - 5 - 168) / 5 + 7 + 28 + cursorSlot * ((Screen.screenHeight - 52 - 5 - 168) / 5 + 42));
                    ++fadeFrames[cursorSlot];
                }
                break;
            case 23:
                // Only skill books draw here; consumables leave state 23 on its first frame.
                if ((selectedItem < 16 || selectedItem > 27) && selectedItem >= 152 && selectedItem <= 191 && GameScreen3.needsRedraw) {
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24);
                    GameScreen3.drawSprite(GameScreen3.buffer, 152, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? 80 : 150, 24, 3);
                    drawMemberPortrait(GameScreen3.buffer, cursorSlot, Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight > 300 ? 40 : 37) : 45, 24, true, true);
                    GameScreen3.drawMemberStatus(GameScreen3.buffer, cursorSlot, Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight > 300 ? 40 : 37) + 5 + 28 + Screen.screenWidth / 36 + 5 + 16 : 73 + Screen.screenWidth / 24 + 5, 24);
                    // Landscape (width > height) indents the rows by 10 + 50 and narrows them on
                    // both sides.
                    if (Screen.screenWidth > Screen.screenHeight) {
                        int shift = 10 + (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50);
                        drawSkillRows(GameScreen3.buffer, cursorSlot, shift, 24 + 42, Screen.screenWidth - 20 - 2 * (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50), Screen.screenHeight - 5 - 24 - 42, pageOffset);
                    } else {
                        int offset = 24 + 42;
                        drawSkillRows(GameScreen3.buffer, cursorSlot, 10, offset, Screen.screenWidth - 20, Screen.screenHeight - (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50) - 24 - 42, pageOffset);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 24:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    int member = cursorIndex;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    drawMemberPortrait(g2, member, Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight > 300 ? 40 : 37) : 45, 10, true, true);
                    GameScreen3.drawMemberStatus(g2, member, Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight > 300 ? 40 : 37) + 5 + 28 + Screen.screenWidth / 36 + 5 + 16 : 73 + Screen.screenWidth / 24 + 5, 5);
                    GameScreen3.abilityMenu.paint(g2);
                    int shift;
                    int offset;
                    if (Screen.screenWidth > Screen.screenHeight) {
                        shift = 10 + (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50);
                        // In portrait b is 37 or 40, both below 42, so the rows start at 42 + 5 =
                        // 47, the same as the portrait shift used below.
                        offset = Screen.screenWidth < Screen.screenHeight ? 5 + (((Screen.screenHeight > 300 ? 40 : 37) >= 35 ? (Screen.screenHeight > 300 ? 40 : 37) : 35) >= 42 ? (Screen.screenHeight > 300 ? 40 : 37) : 42) : 83;
                        drawSkillRows(g2, member, shift, offset, Screen.screenWidth - 20 - 2 * (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50), Screen.screenHeight - 5 - offset, pageOffset);
                    } else {
                        shift = Screen.screenWidth < Screen.screenHeight ? 47 : 83;
                        drawSkillRows(g2, member, 10, shift, Screen.screenWidth - 20, Screen.screenHeight - (Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50) - (Screen.screenWidth < Screen.screenHeight ? 5 + (((Screen.screenHeight > 300 ? 40 : 37) >= 35 ? (Screen.screenHeight > 300 ? 40 : 37) : 35) >= 42 ? (Screen.screenHeight > 300 ? 40 : 37) : 42) : 83), pageOffset);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 26:
                if (GameScreen3.needsRedraw) {
                    if (GameScreen3.saves[listIndex].members[0].name.equals("")) {
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        GameScreen3.drawSpriteAt(GameScreen3.buffer, 1299, (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) / 2, (Screen.screenHeight - 52 + 24) / 2 - 14, Graphics.TOP|Graphics.HCENTER);
                    } else {
                        drawRecord(GameScreen3.buffer, GameScreen3.saves[listIndex]);
                    }
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, GameScreen3.magicMenu.bottom, Screen.screenWidth < Screen.screenHeight ? 80 : 150, (Screen.screenWidth < Screen.screenHeight ? 37 : 23) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24) - GameScreen3.magicMenu.bottom);
                    GameScreen3.drawSprite(GameScreen3.buffer, 1040, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, GameScreen3.magicMenu.bottom, Screen.screenWidth < Screen.screenHeight ? 80 : 150, (Screen.screenWidth < Screen.screenHeight ? 37 : 23) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24) - GameScreen3.magicMenu.bottom, Graphics.HCENTER|Graphics.VCENTER);
                    Screen.setScrollLine(0);
                    // (char)(49 + listIndex) is '1', '2' or '3' for slots 0 to 2, so slot 1 draws
                    // "2/3".
                    GameScreen3.drawStringAnchored(GameScreen3.buffer, "" + String.valueOf((char) (49 + listIndex)) + "/3", (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? 80 : 150) - 5, (Screen.screenWidth < Screen.screenHeight ? 37 : 23) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24) - 5, Graphics.BOTTOM|Graphics.RIGHT);
                    GameScreen3.needsRedraw = false;
                }
                GameScreen3.magicMenu.paint(GameScreen3.buffer);
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 27:
                if (GameScreen3.needsRedraw) {
                    drawRecord(GameScreen3.buffer, GameScreen3.party);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? 38 : 24);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 37 : 23, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24);
                    GameScreen3.drawSprite(GameScreen3.buffer, 72, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? 38 : 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawSprite(GameScreen3.buffer, 1041, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150, Screen.screenWidth < Screen.screenHeight ? 37 : 23, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150), Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24, 3);
                    Screen.setScrollLine(0);
                    GameScreen3.drawStringAnchored(GameScreen3.buffer, "" + String.valueOf((char) (49 + listIndex)) + "/3", (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 80 : Screen.screenWidth - 150) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - (Screen.screenWidth - 80) : Screen.screenWidth - (Screen.screenWidth - 150)) - 5, (Screen.screenWidth < Screen.screenHeight ? 37 : 23) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 52 - 38 : Screen.screenHeight - 52 - 24) - 14 - 5, Graphics.TOP|Graphics.RIGHT);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 28:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
                    GameScreen3.drawPanel(g2, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawPanel(g2, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48, Screen.screenWidth, Screen.screenHeight - (Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48));
                    GameScreen3.shopTabMenu.paint(g2);
                    GameScreen3.drawSprite(g2, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawSprite(g2, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawTextBox(g2, "" + GameScreen3.party.gold + Screen.getText(253), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.shopTabMenu.paint(g);
                break;
            case 29:
                {
                    // Item under the buy cursor, from this shop's block of four.
                    short item = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
                    if (GameScreen3.buyMenu.selectionChanged || GameScreen3.needsRedraw) {
                        drawBuyList(GameScreen3.buffer);
                        if (item >= 49 && item <= 151) {
                            handTotals = currentValues(item);
                            endValues  = previewValues(item);
                        }
                        GameScreen3.needsRedraw = false;
                    }
                    if (GameScreen3.buyMenu.selectionChanged) {
                        short shownTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 38);
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(shownTile << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                        GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24);
                        int rank = GameScreen3.getItemCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(276) + " " + rank, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, Graphics.LEFT|Graphics.VCENTER);
                        if (titleId != 234 && titleId != 237) {
                            int rankAtt = GameScreen3.getEquippedCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
                            GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(279) + " " + rankAtt, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, Graphics.RIGHT|Graphics.VCENTER);
                        }
                    }
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.paint(g);
                    }
                    GameScreen3.buyMenu.paint(g);
                    // Per member: weapons and armour show an arrow unless the value is unchanged
                    // and none is equipped; skill books mark members who already know the skill,
                    // bit 0 of skillState, with icon 2.
                    for (int i = 0; i < partySize; ++i) {
                        if (item >= 49 && item <= 151) {
                            if (handTotals[i] == endValues[i] && countEquipped(item, GameScreen3.party.members[i]) == 0) {
                                continue;
                            }
                            // Column x = 5 + g + i * (g + 36) with g = (width - 10 - 144) / 5 in
                            // portrait, 50 less width in landscape; for width 240, g = 17 and the
                            // columns are at 22, 75, 128 and 181.
                            drawArrow(g, 0, handTotals[i], endValues[i], 5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, true);
                            continue;
                        }
                        if (item < 152 || item > 191 || (skillState(i, (short) (item - 151)) & 1) == 0) {
                            continue;
                        }
                        GameScreen3.cursorIcons.draw(g, 2, 5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5);
                    }
                    break;
                }
            case 30:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
                    GameScreen3.drawSprite(g2, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawPanel(g2, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawSprite(g2, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawPanel(g2, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawTextBox(g2, "" + GameScreen3.party.gold + Screen.getText(253), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, Graphics.HCENTER|Graphics.VCENTER);
                    if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.paint(g2);
                    }
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - (48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37))) : Screen.screenHeight - 52 - 48);
                    GameScreen3.sellMenu.paint(g2);
                    GameScreen3.drawPanel(g2, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 100, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                    // Description only for a non-empty row under the cursor.
                    if (GameScreen3.party.items[GameScreen3.sellMenu.selectedIndex][0] > 0) {
                        GameScreen3.drawTextBox(g2, Screen.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selectedIndex][0] << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 100, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.LEFT|Graphics.VCENTER);
                    }
                    GameScreen3.needsRedraw = false;
                }
                if (GameScreen3.sellMenu.selectionChanged) {
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 100, Screen.screenWidth < Screen.screenHeight ? 66 : 52);
                    if (GameScreen3.party.items[GameScreen3.sellMenu.selectedIndex][0] > 0) {
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selectedIndex][0] << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 100, Screen.screenWidth < Screen.screenHeight ? 66 : 52, Graphics.LEFT|Graphics.VCENTER);
                    }
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.paint(g);
                }
                GameScreen3.sellMenu.paint(g);
                break;
            case 32:
                {
                    if (GameScreen3.needsRedraw) {
                        drawBuyQuantity(GameScreen3.buffer);
                        GameScreen3.needsRedraw = false;
                    }
                    g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                    if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.paint(g);
                    }
                    // Quantity and its total cost, scrollOffset times priceOf.
                    int valueAtt = priceOf(shownItem);
                    GameScreen3.drawStringAnchored(g, "" + scrollOffset, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2, (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight > 300 ? 40 : 37)) - 24 : 48) + 5, Graphics.HCENTER);
                    GameScreen3.drawStringAnchored(g, "" + scrollOffset * valueAtt + Screen.getText(253), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2, (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight > 300 ? 40 : 37)) - 24 : 48) + 5 + 14, Graphics.HCENTER);
                    break;
                }
            case 33:
                if (GameScreen3.needsRedraw) {
                    drawSellQuantity(GameScreen3.buffer);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.paint(g);
                }
                GameScreen3.drawStringAnchored(g, "" + scrollOffset, (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2, (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight > 300 ? 40 : 37)) - 24 : 48) + 5, Graphics.HCENTER);
                // Sale value reads column 5 unsigned and undoubled, half of priceOf: a stored 30
                // buys for 60 and sells for 30 each.
                GameScreen3.drawStringAnchored(g, "" + scrollOffset * (char) GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selectedIndex][0] << 3) + 5] + Screen.getText(253), (Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130) + (Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130) / 2, (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37) + (Screen.screenHeight > 300 ? 40 : 37)) - 24 : 48) + 5 + 14, Graphics.HCENTER);
                break;
            case 34:
                // Message state: only the header row is redrawn, with sprite animFrame.
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.paint(g);
                }
                GameScreen3.drawPanel(g, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
                GameScreen3.drawSprite(g, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                break;
            case 35:
                if (GameScreen3.needsRedraw) {
                    if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.paint(GameScreen3.buffer);
                    }
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
                    GameScreen3.drawSprite(GameScreen3.buffer, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawPanel(GameScreen3.buffer, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawTextBox(GameScreen3.buffer, "" + GameScreen3.party.gold + Screen.getText(253), Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, Graphics.HCENTER|Graphics.VCENTER); 
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
                    GameScreen3.drawSprite(GameScreen3.buffer, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.screenHeight - 24 - 38 - 38 - 48);
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 38);
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24);
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 38);
                    for (int i = 0; i < partySize; ++i) {
                        drawMemberPortrait(GameScreen3.buffer, i, 5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 8 + i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, false, false);
                    }
                    short stockTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
                    GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(stockTile << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                    // Compare values are computed during this redraw, for the arrows drawn just
                    // below.
                    short item;
                    if ((item = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]) >= 49 && item <= 151) {
                        handTotals = currentValues(item);
                        endValues  = previewValues(item);
                    }
                    stockTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
                    GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(GameScreen3.itemTable[(stockTile << 3) + 2]), 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenWidth < Screen.screenHeight ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                    int rank = GameScreen3.getItemCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
                    GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(276) + " " + rank, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, Graphics.LEFT|Graphics.VCENTER);
                    if (titleId != 234 && titleId != 237) {
                        int rankAtt = GameScreen3.getEquippedCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
                        GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(279) + " " + rankAtt, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, Graphics.RIGHT|Graphics.VCENTER);
                    }
                    for (int i = 0; i < partySize; ++i) {
                        if (item >= 49 && item <= 151) {
                            if (handTotals[i] == endValues[i] && countEquipped(item, GameScreen3.party.members[i]) == 0) {
                                continue;
                            }
                            drawArrow(GameScreen3.buffer, 0, handTotals[i], endValues[i], 5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, true);
                            continue;
                        }
                        if (item < 152 || item > 191 || (skillState(i, (short) (item - 151)) & 1) == 0) {
                            continue;
                        }
                        GameScreen3.cursorIcons.draw(GameScreen3.buffer, 2, 5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 24 * 6) / 5 : (Screen.screenWidth - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5);
                    }
                    GameScreen3.drawPanel(GameScreen3.buffer, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.screenHeight - 24 - 38 - 38 - 48);
                    // Message text 739 fills the list area.
                    GameScreen3.drawTextBox(GameScreen3.buffer, Screen.getText(739), 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) : 48, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.screenHeight - 24 - 38 - 38 - 48, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.paint(g);
                }
                break;
            case 36:
                GameScreen3.drawTopicPage(g);
                break;
            case 37:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.buffer;
                    int member = cursorIndex;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.screenWidth, Screen.screenHeight);
                    drawMemberPortrait(g2, member, Screen.screenWidth < Screen.screenHeight ? 5 + (Screen.screenHeight > 300 ? 40 : 37) : 45, 10, true, true);
                    GameScreen3.drawMemberStatus(g2, member, Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight > 300 ? 40 : 37) + 5 + 28 + Screen.screenWidth / 36 + 5 + 16 : 73 + Screen.screenWidth / 24 + 5, 5);
                    GameScreen3.skillPanel.paint(g2);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.backdrop, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            }
            case 38:
                if (GameScreen3.needsRedraw) {
                    // paint the underlying state first, then cover its soft-key corner
                    currentState = previousState = confirmState;
                    paint(g);
                    previousState = 38;
                    currentState = 38;
                    GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight > 300 ? 40 : 37) + 10) : Screen.screenWidth - 50, Screen.screenHeight - 52, Screen.screenWidth < Screen.screenHeight ? 10 + (Screen.screenHeight > 300 ? 40 : 37) : 50, 52);
                }
                break;
        }
        // drawOverlay is left out for states 7, 12, 21 and 16.
        if (currentState != 7 && currentState != 12 && currentState != 21 && currentState != 16) {
            GameScreen3.drawOverlay(g, true);
        }
    }

	// Member summary
	private void drawSummary(Graphics g, int playerIndex) {
		// Equipment summary: panel, portrait, status, and the member's attack and defence. It also
		// writes currentDefence, mainHandAttack and offHandAttack, which state 20 shows as the
		// values before a change.
		GameScreen3.drawPanel(g, 0,
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) - 1 : 49,
				Screen.screenWidth,
				Screen.screenWidth < Screen.screenHeight
						? Screen.screenHeight - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) - 1)
						: Screen.screenHeight - 49);

		// Compose the member's portrait
		drawMemberPortrait(g, playerIndex,
				Screen.screenWidth < Screen.screenHeight
						? 5 + (Screen.screenHeight <= 300 ? 37 : 40) : 45,
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 60,
				true, false);

		GameScreen3.drawMemberStatus(g, playerIndex,
				Screen.screenWidth < Screen.screenHeight
						? 5 + (Screen.screenHeight <= 300 ? 37 : 40) + 28 + Screen.screenWidth / 36 + 5
						: 73 + Screen.screenWidth / 24 + 5,
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 : 60);

		currentDefence = GameScreen3.defensePower(GameScreen3.party.members[playerIndex]);
		mainHandAttack = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[playerIndex], true) == 1 ? 0
				: GameScreen3.attackPower(GameScreen3.party.members[playerIndex], true);
		offHandAttack = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[playerIndex], false) == 1 ? 0
				: GameScreen3.attackPower(GameScreen3.party.members[playerIndex], false);

		// Value labels
		GameScreen3.drawSpriteAt(g, 225, 5,
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 0);
		GameScreen3.drawSpriteAt(g, 226, Screen.screenWidth / 2,
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 0);

		// Values
		GameScreen3.drawStringAnchored(g, "" + (mainHandAttack + offHandAttack),
				5 + Screen.labelWidth(225) + GameScreen3.stringWidth(" 999"),
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 24);
		GameScreen3.drawStringAnchored(g, "" + currentDefence,
				Screen.screenWidth / 2 + Screen.labelWidth(226) + GameScreen3.stringWidth(" 999"),
				Screen.screenWidth < Screen.screenHeight
						? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 24);

		GameScreen3.equipSlots.paint(g);
	}

	// Collect the bag's items by type
	private static Vector collectEquipment(int type) {
		// Bag rows fitting a slot: hands (0 and 1) take items whose column 6 is 2, slot 2 column 4
		// of 12, slot 3 column 4 of 13 or 14, slot 4 column 4 of 15; other types give an empty
		// Vector. Rows are added as the party's own arrays.
		Vector items = new Vector();
		switch (type) {
		case 1:
		case 0: {
			for (int row = 0; row < GameScreen3.party.items.length; ++row) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 6] == 2) {
					items.addElement(GameScreen3.party.items[row]);
				}
			}
			break;
		}
		case 2: {
			for (int row = 0; row < GameScreen3.party.items.length; ++row) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 4] == 12) {
					items.addElement(GameScreen3.party.items[row]);
				}
			}
			break;
		}
		case 4: {
			for (int row = 0; row < GameScreen3.party.items.length; ++row) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 4] == 15) {
					items.addElement(GameScreen3.party.items[row]);
				}
			}
			break;
		}
		case 3: {
			for (int row = 0; row < GameScreen3.party.items.length; ++row) {
				if ((GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 4] >= 13)
						&& (GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 4] <= 14)) {
					items.addElement(GameScreen3.party.items[row]);
				}
			}
			break;
		}
		default:
			break;
		}
		return items;
	}

	/**
	 * Equips the highest-valued armour for slot 2 (ids 112 to 121), 3 (122 to 141) or 4 (142 to
	 * 151); other types return at once.
	 */
	private void pickBestArmour(int playerIndex, int type) {
		Vector candidates = new Vector();
		int lastId = 0;
		int firstId = 0;
		switch (type) {
		case 2: {
			firstId = 112;
			lastId = 0x79;
			break;
		}
		case 4: {
			firstId = 142;
			lastId = 0x97;
			break;
		}
		case 3: {
			firstId = 122;
			lastId = 0x8d;
			break;
		}
		default: {
			return;
		}
		}
		// Collect the items in the id range
		for (int row = 0; row < GameScreen3.party.items.length; ++row) {
			if ((GameScreen3.party.items[row][0] >= firstId)
					&& (GameScreen3.party.items[row][0] <= lastId)) {
				candidates.addElement(new Short(GameScreen3.party.items[row][0]));
			}
		}

		// The item worn now takes part in the comparison too
		if (GameScreen3.party.members[playerIndex].attributes[type + 9] != 0) {
			candidates.addElement(new Short(GameScreen3.party.members[playerIndex].attributes[type + 9]));
		}

		// Order: highest value first, the higher id on a tie
		short currentBestWeaponLevel = 0;
		int currentBestWeapon = 0;
		for (int row = 0; row < candidates.size(); ++row) {
			// gearTable rows are 6 shorts indexed by id - 111, column 0 compared; 112 reads offset
			// 6. A higher value wins, an equal value goes to the higher id.
			if (GameScreen3.gearTable[(((Short) candidates.elementAt(row)).shortValue() - 111)
					* 6] > currentBestWeaponLevel) {
				currentBestWeaponLevel = GameScreen3.gearTable[(((Short) candidates
						.elementAt(row)).shortValue() - 111) * 6];
				currentBestWeapon = row;
			} else if ((GameScreen3.gearTable[(((Short) candidates
					.elementAt(row)).shortValue() - 111) * 6]) == currentBestWeaponLevel
					&& (((Short) candidates.elementAt(row))
							.shortValue() > ((Short) candidates
							.elementAt(currentBestWeapon)).shortValue())) {
				currentBestWeaponLevel = GameScreen3.gearTable[(((Short) candidates
						.elementAt(row)).shortValue() - 111) * 6];
				currentBestWeapon = row;
			}
		}
		// With nothing carried or worn in range the slot is left alone.
		if (candidates.size() != 0) {
			equipItem(playerIndex, type,
					((Short) candidates.elementAt(currentBestWeapon)).shortValue(),
					true);
		}
	}

	// Pick the best hand equipment by the member's highest weapon level
	private void pickBestWeapon(int playerIndex, boolean mainHand) {
		// Ranks weapon kinds by the member's experience in them and takes the first rank with any
		// candidate: bag weapons of that kind, the empty hand 48, the worn weapon and, for the
		// main hand, the other hand's weapon. Each is tried on scratchMember; the highest
		// attackPower wins, ties to the higher id.
		int bestIndex = 0;
		int[] scores = new int[8];
		int[] kinds = new int[8];
		Vector candidates = new Vector();
		SpriteTables member = GameScreen3.party.members[playerIndex];
		int handSlot;
		if (mainHand) {
			// Main hand slot is 9 + bit 7 of attributes[0], the off hand 10 - bit.
			handSlot = 9 + (member.attributes[0] >> 7);
		} else {
			handSlot = 10 - (member.attributes[0] >> 7);
		}
		int otherSlot = handSlot == 9 ? 10 : 9;
		for (int k = 0; k < member.weaponLevels.length; k++) {
			kinds[k] = k;
			// Score per kind: level * 100 + experience; level 3 with 20 exp gives 320.
			scores[k] = (member.weaponLevels[k] >> 8) * 100 + (member.weaponLevels[k] & 0xff);
		}
		// Sort from high to low
		for (int k = 0; k < member.weaponLevels.length - 1; k++) {
			for (int n = k + 1; n < member.weaponLevels.length; n++) {
				if (scores[k] < scores[n]) {
					int kind = kinds[k];
					kinds[k] = kinds[n];
					kinds[n] = kind;
					int score = scores[k];
					scores[k] = scores[n];
					scores[n] = score;
				}
			}
		}
		int equal;
		// equal counts leading ties; reaching length - 1 means every kind has the same score.
		for (equal = 0; equal < member.weaponLevels.length - 1 && scores[equal] == scores[equal + 1]; equal++) {
		}
		// When all are equal, keep the kind worn now
		if (equal == member.weaponLevels.length - 1) {
			// Then the worn weapon's kind, column 0 of its weaponTable row, is tried first, so
			// equal skills keep the current kind.
			kinds[0] = GameScreen3.weaponTable[(member.attributes[handSlot] - 48) * 13];
		}
		Vector weapons = collectEquipment(0);
		// The {48, 0} row offers the empty hand under the kind weaponTable row 0 holds.
		weapons.addElement(new short[] { 48, 0 });
		boolean fromOtherHand = false;
		int rank;
		for (rank = 0; rank < 8; rank++) {
			// Kind 1 is skipped for both hands, kind 7 for the off hand.
			if (kinds[rank] != 1 && (mainHand || kinds[rank] != 7)) {
				for (int w = 0; w < weapons.size(); w++) {
					if (GameScreen3.weaponTable[(((short[]) weapons.elementAt(w))[0] - 48) * 13] == kinds[rank]) {
						candidates.addElement(new Short(((short[]) weapons.elementAt(w))[0]));
					}
				}
				if (GameScreen3.weaponTable[(member.attributes[handSlot] - 48) * 13] == kinds[rank]) {
					candidates.addElement(new Short(member.attributes[handSlot]));
				}
				// The other hand's weapon is added last, and fromOtherHand records it.
				if (mainHand && GameScreen3.weaponTable[(member.attributes[otherSlot] - 48) * 13] == kinds[rank]) {
					candidates.addElement(new Short(member.attributes[otherSlot]));
					fromOtherHand = true;
				}
				if (candidates.size() != 0) {
					break;
				}
			}
		}
		// No rank produced a candidate.
		if (rank == 8) {
			return;
		}
		// Scratch starts from the real member; only the hand slot changes per candidate.
		GameScreen3.resetMember(scratchMember);
		System.arraycopy(member.attributes, 0, scratchMember.attributes, 0, 16);
		System.arraycopy(member.weaponLevels, 0, scratchMember.weaponLevels, 0, member.weaponLevels.length);
		System.arraycopy(member.statBonuses, 0, scratchMember.statBonuses, 0, 4);
		int bestScore = 0;
		for (int c = 0; c < candidates.size(); c++) {
			scratchMember.attributes[handSlot] = ((Short) candidates.elementAt(c)).shortValue();
			int score;
			if ((score = GameScreen3.attackPower(scratchMember, mainHand)) > bestScore) {
				bestIndex = c;
				bestScore = score;
			} else if (score == bestScore
					&& ((Short) candidates.elementAt(c)).shortValue() > ((Short) candidates.elementAt(bestIndex))
							.shortValue()) {
				bestScore = score;
				bestIndex = c;
			}
		}
		if (((Short) candidates.elementAt(bestIndex)).shortValue() != 48) {
			// When the best item is in the other hand, swap the hands
			if (fromOtherHand & mainHand && candidates.elementAt(bestIndex) == candidates.lastElement()) {
				short held = member.attributes[handSlot];
				member.attributes[handSlot] = member.attributes[10 - (member.attributes[0] >> 7)];
				member.attributes[10 - (member.attributes[0] >> 7)] = held;
				return;
			}
			// Off hand equips with true; main hand with false, and kind 7 also empties the other
			// hand.
			if (!mainHand) {
				equipItem(playerIndex, handSlot - 9, ((Short) candidates.elementAt(bestIndex)).shortValue(), true);
				return;
			}
			equipItem(playerIndex, handSlot - 9, ((Short) candidates.elementAt(bestIndex)).shortValue(), false);
			if (kinds[rank] == 7) {
				equipItem(playerIndex, otherSlot - 9, (short) 0, false);
				return;
			}
		} else {
			// An empty hand won: the slot is cleared with id 0.
			equipItem(playerIndex, handSlot - 9, (short) 0, true);
		}
	}

	/**
	 * A member can use the skill in slot index when attributes[1] has no bit of 0xd000, hpMp[2] is
	 * at least the skill's level (level 3 needs 3), and the skill is 21, 22 or 24, or is 17 or 39
	 * where column 7 of the location row is non-zero. Other skills return false.
	 */
	private static boolean canUse(SpriteTables member, int index) {
		if ((member.attributes[1] & 0xd000) != 0) {
			return false;
		}
		if (member.hpMp[2] < member.skillLevels[index] >> 8) {
			return false;
		}
		if (member.skills[index] != 17 && member.skills[index] != 39) {
			if (member.skills[index] != 21 && member.skills[index] != 22 && member.skills[index] != 24) {
				return false;
			}
			return true;
		}
		if (GameScreen3.locationTable[GameScreen3.party.location * 10 + 7] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Applies skill kind from src to target and returns whether the target changed; single is true
	 * for a one-member target. Skills other than 21, 22 and 24 return false.
	 */
	private boolean applyEffect(int kind, SpriteTables src, SpriteTables target, int index, boolean single) {
		boolean updated;
		switch (kind) {
		case 21: {
			if ((target.attributes[1] & 0xc000) != 0) {
				updated = false;
			} else {
				short inc;
				if (single) {
					// Skill 21 raises hpMp[0] by randomRange(40, 79) times the level for one
					// target, randomRange(10, 19) times it for several, capped at hpMp[1]; level 2
					// and a roll of 50 give 100. It fails on a full target or one with a bit of
					// 0xc000.
					inc = (short) (GameScreen3.randomRange(40, 79) * (src.skillLevels[index] >> 8));
				} else {
					inc = (short) (GameScreen3.randomRange(10, 19) * (src.skillLevels[index] >> 8));
				}
				if (target.hpMp[0] == target.hpMp[1]) {
					updated = false;
				} else {
					target.hpMp[0] += inc;
					if (target.hpMp[0] > target.hpMp[1]) {
						target.hpMp[0] = target.hpMp[1];
					}
					updated = true;
				}
			}
			break;
		}
		case 22: {
			// Skill 22 needs 0x8000 in attributes[1], clears it and sets hpMp[0] to hpMp[1] /
			// divisor, the divisor doubled for several targets, at least 1.
			if ((target.attributes[1] & 0x8000) == 0) {
				updated = false;
			} else {
				target.attributes[1] &= ~0x8000;
				// divisor = (max(level - 1, 1) ^ 15) + 1: levels 1 and 2 give 15, level 5 gives
				// 12, level 16 gives 1. hpMp[1] of 120 at level 5 gives 10, or 5 for several
				// targets.
				short divisor = (short) ((((src.skillLevels[index] >> 8) - 1 <= 0 ? (short) 1
						: (short) ((src.skillLevels[index] >> 8) - 1)) ^ 0xf) + 1);
				short value;
				if (single) {
					value = (short) (target.hpMp[1] / divisor);
				} else {
					value = (short) (target.hpMp[1] / (divisor << 1));
				}
				target.hpMp[0] = value == 0 ? (short) 1 : value;
				updated = true;
			}
			break;
		}
		case 24: {
			// Skill 24 clears status bits below bit 9 + lvl, lvl being the level, plus 1 for a
			// single target, capped at 7.
			if ((target.attributes[1] & 0xfe00) == 0) {
				updated = false;
			} else {
				short lvl = (short) (src.skillLevels[index] >> 8);
				if (single) {
					lvl++;
				}
				short cappedLvl = lvl > 7 ? (short) 7 : lvl;
				// mask = -512 << lvl as a short: lvl 3 gives 0xF000, clearing 0x0E00; lvl 6 gives
				// 0x8000; lvl 7 gives 0, clearing every status bit, and only then does 0x8000 go,
				// with hpMp[0] set to 1.
				short mask = (short) (-512 << cappedLvl);
				if ((target.attributes[1] & 0x8000) != 0 && (mask & 0x8000) == 0) {
					target.hpMp[0] = 1;
				}
				short before = target.attributes[1];
				target.attributes[1] &= mask;
				// Success means at least one bit was cleared.
				updated = before != target.attributes[1];
			}
			break;
		}
		default:
			return false;
		}
		return updated;
	}

	// The detail window's skill list
	private static void showDetail(int playerIndex) {
		// Fills the skill grid: names for filled slots, colour 0 when canUse allows the skill and
		// 1 when not, null for empty slots. The one-entry member bar is created the first time,
		// half the grid's width, under it.
		for (int slotIndex = 0; slotIndex < 16; ++slotIndex) {
			if (GameScreen3.party.members[playerIndex].skills[slotIndex] != 0) {
				GameScreen3.skillGrid.cellColors[slotIndex] = canUse(GameScreen3.party.members[playerIndex], slotIndex) ? 0 : 1;
				GameScreen3.skillGrid.cells[slotIndex] = Screen
						.encodeText(GameScreen3.getSkillName(GameScreen3.party.members[playerIndex].skills[slotIndex]));
			} else {
				GameScreen3.skillGrid.cells[slotIndex] = null;
			}
		}
		GameScreen3.skillGrid.alignContent(true, false);
		if (GameScreen3.skillInfoMenu == null) {
			GameScreen3.skillInfoMenu = new GridMenu();
			short[][] texts;
			(texts = new short[1][])[0] = Screen.loadTextData(220);
			GameScreen3.skillInfoMenu.setContent(GameScreen3.skillGrid.originX
					+ GameScreen3.skillGrid.contentLeft + GameScreen3.skillGrid.width / 2,
					GameScreen3.skillGrid.originY + GameScreen3.skillGrid.height,
					GameScreen3.skillGrid.width / 2,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40,
					false, texts);
			GameScreen3.skillInfoMenu.rowHeight = Screen.screenWidth < Screen.screenHeight
					? Screen.screenHeight <= 300 ? 37 : 40 : 40;
			GameScreen3.skillInfoMenu.layout();
			GameScreen3.skillInfoMenu.visible = true;
		}
	}

	// Show the status page
	private void drawStatusPage(Graphics g, int playerIndex) {
		// Portrait, status, one of two sprites by bit 0x80 of attributes[0], the detail panel, and
		// eight weapon level bars.
		int[] kindIcons = { 4, 6, 9, 7, 10, 8, 11, 5 };
		GameScreen3.drawPanel(g, 0, 0, Screen.screenWidth, Screen.screenHeight);

		// Compose the member's portrait
		drawMemberPortrait(g, playerIndex,
				Screen.screenWidth < Screen.screenHeight
						? 5 + (Screen.screenHeight <= 300 ? 37 : 40) : 45,
				10, true, true);

		GameScreen3.drawMemberStatus(g, playerIndex,
				Screen.screenWidth < Screen.screenHeight
						? 5 + (Screen.screenHeight <= 300 ? 37 : 40) + 28 + Screen.screenWidth / 36 + 5 + 16
						: 73 + Screen.screenWidth / 24 + 5,
				5);
		Screen.setColor(5);
		if ((GameScreen3.party.members[playerIndex].attributes[0] & 0x80) == 0) {
			GameScreen3.drawSpriteAt(g, 278,
					Screen.screenWidth < Screen.screenHeight
							? 5 + (Screen.screenHeight <= 300 ? 37 : 40) + 28 + Screen.screenWidth / 36 + 5 + 16
							: 73 + Screen.screenWidth / 24 + 5,
					47, 20);
		} else {
			GameScreen3.drawSpriteAt(g, 277,
					Screen.screenWidth < Screen.screenHeight
							? 5 + (Screen.screenHeight <= 300 ? 37 : 40) + 28 + Screen.screenWidth / 36 + 5 + 16
							: 73 + Screen.screenWidth / 24 + 5,
					47, 20);
		}
		Screen.setColor(0);
		GameScreen3.detailPanel.paint(g);
		GameScreen3.drawSpriteAt(g, 1228, Screen.screenWidth >> 1, 141, 1);

		// Portrait: one column of eight rows; landscape: two columns of four
		int cellWidth = (Screen.screenWidth - 60) / (Screen.screenWidth < Screen.screenHeight ? 1 : 2);
		// cellWidth is width - 60, halved in landscape; baseX centres a 27 + 24 wide icon and bar
		// pair in the cell.
		int baseX = 30 + (cellWidth - 27 - 24) / 2;
		for (int x = 0; x < (Screen.screenWidth < Screen.screenHeight ? 1 : 2); x++) {
			int cell;
			for (int y = 0; y < (Screen.screenWidth < Screen.screenHeight ? 8 : 4)
					&& (cell = y * (Screen.screenWidth < Screen.screenHeight ? 1 : 2) + x) < 8; y++) {
				int cellX = baseX + x * cellWidth;
				GameScreen3.itemIcons.draw(g, kindIcons[cell], cellX, 165 + y * 14);
				drawLevelBar(g, GameScreen3.party.members[playerIndex].weaponLevels, kindIcons[cell] - 4,
						cellX + 27, 169 + y * 14);
			}
		}
	}

	// The skill rows in the detail window, from startIndex on
	private static void drawSkillRows(Graphics g, int playerIndex, int boxX, int boxY, int boxWidth,
			int boxHeight, int startIndex) {
		// Lists skills from startIndex, 14 pixels a row, centred for eight rows (112 pixels).
		// Empty slots draw nothing but still take a row. A filled slot past the box bottom is not
		// drawn and sets hasMorePages, which enables or disables the 0x40100L (262400L) paging
		// widget.
		int boxEffectsY = boxY;
		int textY = boxY + (boxHeight - 112) / 2;
		int effectsIndex = 0;
		for (int z = startIndex; z < 16; z++) {
			if (z > startIndex) {
				// Rows advance before the test, so row z sits at the first textY + 14 * (z -
				// startIndex).
				textY += 14;
			}
			if (GameScreen3.party.members[playerIndex].skills[z] != 0) {
				// Rows past the window are not drawn
				if (textY > boxEffectsY + boxHeight - 14) {
					effectsIndex = z;
				} else {
					int textX = boxX;
					int valueX = boxX + boxWidth - 24 - 5;
					GameScreen3.drawStringAnchored(g,
							GameScreen3.getSkillName(GameScreen3.party.members[playerIndex].skills[z]),
							textX, textY, 20);
					drawLevelBar(g, GameScreen3.party.members[playerIndex].skillLevels, z, valueX, textY + 7);
				}
			}
		}

		// effectsIndex keeps the last skill that did not fit; 0 means all fitted.
		if (effectsIndex > 0) {
			hasMorePages = true;
		} else {
			hasMorePages = false;
		}

		if (hasMorePages) {
			GameScreen3.enableWidget(GameScreen3.findWidget(262400L, 262160L));
			return;
		}
		GameScreen3.disableWidget(GameScreen3.findWidget(262400L, 262160L));
	}

/*
 * Shop menu: buying and selling items.
 */
    public final void enter(int key) {
        // Opens the shop: soft keys, state 28 on both fields so no layout change is pending, party
        // size, and the stock block key.
        GameScreen3.setSoftKey(0, 80);
        GameScreen3.setSoftKey(1, 240);

        GameScreen3.shopTabMenu.setSelectedIndex(0);

        this.previousState = 28;
        this.currentState = this.previousState;

        GameScreen3.needsRedraw = true;
        this.partySize = GameScreen3.party.memberCount;
        this.categoryIndex = key;

        // the shop title depends on the shop type of the current location
        switch (GameScreen3.locationTable[GameScreen3.party.location * 10 + 2]) {
            case 4:
            case 91:
            	this.titleId = 234;
            	break;
            case 5:
            	this.titleId = 235;
                break;
            case 6:
            	this.titleId = 236;
                break;
            case 7:
            case 125:
            case 146:
            	this.titleId = 237;
                break;
            default:
            	// Location values not listed get title 148.
            	this.titleId = 148;
                break;
        }

        this.animFrame = 241;
        // One frame is skipped so the input that opened the shop is not handled here.
        this.delayFrames = 1;
    }

    /**
     * Per-frame input for shop states 28 to 35, reached from runStateMachine's default branch.
     * Returns 1 in state 31 so the caller leaves, else 0; transitions go through previousState
     * like the rest of the menu.
     */
    public final int runShop() {
        int selected = 0;

        if (this.delayFrames-- > 0) {
            return 0;
        }

        switch (this.currentState) {

            // top menu: buy, sell or leave
            case 28:
                // Cancel leaves through state 31.
                if ((selected = GameScreen3.shopTabMenu.pollInput()) == -2) {
                    GameScreen3.playSound(1, 2);
                    GameScreen3.shopTabMenu.setSelectedIndex(0);

                    this.previousState = 31;
                    animFrame = 242;

                } else if (selected >= 0) {

                    GameScreen3.playSound(1, 1);
                    // Tabs map to states: 0 buy (29), 1 sell (30), 2 leave (31).
                    this.previousState = selected + 29;
                    GameScreen3.setSoftKey(1, 81);

                    if (selected == 0) {
                        animFrame = 242;
                        // Buy list cells are rebuilt from the stock block.
                        refreshSlots();
                        GameScreen3.shopTabMenu.locked = true;
                        GameScreen3.buyMenu.setSelectedIndex(0);
                        if (!GameScreen3.buyMenu.keepAnchor) {
                            GameScreen3.buyMenu.anchorIndex = -1;
                        }

                    } else if (selected == 1) {
                        animFrame = 245;
                        // Sell list is refilled from the bag.
                        GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                        GameScreen3.sellMenu.alignContent(true, false);
                        GameScreen3.sellMenu.setSelectedIndex(0);
                        if (!GameScreen3.sellMenu.keepAnchor) {
                            GameScreen3.sellMenu.anchorIndex = -1;
                        }
                        GameScreen3.shopTabMenu.locked = true;
                    }
                }
                if (Screen.keyPressed(32784L, 32772L)
                || Screen.keyPressed(65600L, 65792L)) {
                    // The 32784L and 65600L inputs only play a sound here.
                    GameScreen3.playSound(1, 0);
                }
                break;


            // list of items to buy
            case 29:

                // In portrait the tabs stay live above the list: tab 1 switches to selling, tab 2
                // leaves; with the pointer off the tabs, the highlight returns to the buy tab.
                if (Screen.screenWidth < Screen.screenHeight) {
                    GameScreen3.shopTabMenu.highlightIndex = GameScreen3.shopTabMenu.selectedIndex;
                    if ((selected = GameScreen3.shopTabMenu.pollInput()) >= 0) {
                        switch (selected) {
                            case 1:
                                animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.alignContent(true, false);
                                this.previousState = 30;

                                GameScreen3.sellMenu.setSelectedIndex(0);
                                if (!GameScreen3.sellMenu.keepAnchor) {
                                    GameScreen3.sellMenu.anchorIndex = -1;
                                }
                                break;

                            case 2:

                                GameScreen3.shopTabMenu.highlightIndex = -1;
                                GameScreen3.shopTabMenu.locked = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopTabMenu.setSelectedIndex(0);
                                this.previousState = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopTabMenu.highlightIndex != 0) {
                        if (selected == -1 && GameScreen3.shopTabMenu.containsPoint() == false) {
                            GameScreen3.shopTabMenu.highlightIndex = 0;
                        }
                    }
                }

                if ((selected = GameScreen3.buyMenu.pollInput()) == -2) {
                    // Cancel from the last widget in landscape, the extra 8192L one, leaves the
                    // shop; any other cancel returns to the tab menu.
                    if (GameScreen3.touchedWidget == GameScreen3.widgetCount - 1 && Screen.screenWidth >= Screen.screenHeight) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopTabMenu.setFocused(true);
                        GameScreen3.shopTabMenu.setSelectedIndex(0);
                        this.previousState = 31;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    } else {
                        GameScreen3.shopTabMenu.highlightIndex = -1;
                        GameScreen3.playSound(1, 2);
                        GameScreen3.shopTabMenu.setFocused(true);
                        this.previousState = 28;
                        GameScreen3.setSoftKey(1, 240);
                        animFrame = 241;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    }
                } else if (selected >= 0) {
                    // Chosen stock id: this shop's block plus the row.
                    shownItem = GameScreen3.shopStock[(this.categoryIndex << 2) + selected];

                    if (priceOf(shownItem) <= GameScreen3.party.gold) {
                        // at most 99 of one item can be carried
                        if (GameScreen3.getItemCount(shownItem) + GameScreen3.getEquippedCount(shownItem) != 99) {
                            GameScreen3.playSound(1, 1);
                            this.previousState = 32;

                            this.scrollOffset = 1;
                            // Worked limit: 95 owned, 1000 gold, price 100 give pageIndex = min(99
                            // - 95, 1000 / 100) = 4.
                            this.pageIndex =
                                    99 - (GameScreen3.getItemCount(shownItem) + GameScreen3.getEquippedCount(shownItem)) < GameScreen3.party.gold / priceOf(shownItem)
                                            ? 99 - (GameScreen3.getItemCount(shownItem) + GameScreen3.getEquippedCount(shownItem)) : GameScreen3.party.gold / priceOf(shownItem);
                        } else {
                            // Owned plus equipped already at 99: notice state 35.
                            GameScreen3.playSound(1, 3);
                            this.previousState = 35;
                        }
                    } else {
                        // Not enough gold for one: a five-frame message, then back to the buy
                        // list.
                        this.previousState = 34;
                        GameScreen3.playSound(1, 3);
                        animFrame = 243;
                        this.transitionTimer = 5;
                        this.bestIndex = 1;
                    }
                }
                break;


            // list of items to sell
            case 30:

                // Same tab handling as the buy list, with the highlight returning to the sell tab.
                if (Screen.screenWidth < Screen.screenHeight) {
                    GameScreen3.shopTabMenu.highlightIndex = GameScreen3.shopTabMenu.selectedIndex;

                    if ((selected = GameScreen3.shopTabMenu.pollInput()) >= 0) {
                        switch (selected) {
                            case 0:
                                animFrame = 242;
                                refreshSlots();
                                this.previousState = 29;
                                GameScreen3.buyMenu.setSelectedIndex(0);
                                if (!GameScreen3.buyMenu.keepAnchor) {
                                    GameScreen3.buyMenu.anchorIndex = -1;
                                }
                                break;
                            case 2:
                                GameScreen3.shopTabMenu.highlightIndex = -1;
                                GameScreen3.shopTabMenu.locked = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopTabMenu.setSelectedIndex(0);
                                this.previousState = 31;
                                break;
                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopTabMenu.highlightIndex != 1) {
                        if (selected == -1 && GameScreen3.shopTabMenu.containsPoint() == false) {
                            GameScreen3.shopTabMenu.highlightIndex = 1;
                        }
                    }
                }

                selected = GameScreen3.sellMenu.pollInput();
                if (GameScreen3.sellMenu.selectionChanged) {
                    GameScreen3.needsRedraw = true;
                }
                if (selected == -2) {
                    if (GameScreen3.touchedWidget == GameScreen3.widgetCount - 1 && Screen.screenWidth >= Screen.screenHeight) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopTabMenu.setFocused(true);
                        GameScreen3.shopTabMenu.setSelectedIndex(0);
                        this.previousState = 31;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    } else {
                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }

                        GameScreen3.playSound(1, 2);
                        GameScreen3.shopTabMenu.setFocused(true);
                        this.previousState = 28;
                        GameScreen3.setSoftKey(1, 240);
                        animFrame = 241;
                    }
                } else if (selected >= 0) {
                    // items with a sell price of 0 cannot be sold
                    if (GameScreen3.itemTable[(GameScreen3.party.items[selected][0] << 3) + 5] != 0) {
                        GameScreen3.playSound(1, 1);
                        this.scrollOffset = 1;
                        this.previousState = 33;
                        animFrame = 245;

                    } else {
                        // Unsellable: message with bestIndex 2, then back to the sell list.
                        GameScreen3.playSound(1, 3);
                        this.previousState = 34;
                        this.transitionTimer = 5;
                        this.bestIndex = 2;
                        animFrame = 246;
                    }
                }
                break;


            case 31:
                // Tells the caller to leave the shop.
                return 1;


            // choosing how many to buy
            case 32:
                if (Screen.screenWidth < Screen.screenHeight) {
                    GameScreen3.shopTabMenu.highlightIndex = GameScreen3.shopTabMenu.selectedIndex;
                    if ((selected = GameScreen3.shopTabMenu.pollInput()) >= 0) {
                        switch (selected) {
                            case 1:
                                this.animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.alignContent(true, false);
                                this.previousState = 30;
                                GameScreen3.sellMenu.setSelectedIndex(0);
                                if (!GameScreen3.sellMenu.keepAnchor) {
                                    GameScreen3.sellMenu.anchorIndex = -1;
                                }
                                break;

                            case 2:
                                GameScreen3.shopTabMenu.highlightIndex = -1;
                                GameScreen3.shopTabMenu.locked = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopTabMenu.setSelectedIndex(0);
                                this.previousState = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopTabMenu.highlightIndex != 0) {
                        if (selected == -1 && GameScreen3.shopTabMenu.containsPoint() == false) {
                            GameScreen3.shopTabMenu.highlightIndex = 0;
                        }
                    }
                }

                // Stepper widgets follow the limits: up disabled at pageIndex, down at 1.
                if (this.scrollOffset < this.pageIndex) {
                    GameScreen3.enableWidget(GameScreen3.findWidget(65600L, 65792L));
                } else {
                    GameScreen3.disableWidget(GameScreen3.findWidget(65600L, 65792L));
                }

                if (this.scrollOffset == 1) {
                    GameScreen3.disableWidget(GameScreen3.findWidget(32784L, 32772L));
                } else {
                    GameScreen3.enableWidget(GameScreen3.findWidget(32784L, 32772L));
                }

                if (Screen.keyPressed(8192L, 8192L)) {
                    if (GameScreen3.touchedWidget == GameScreen3.widgetCount - 1 && Screen.screenWidth >= Screen.screenHeight) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopTabMenu.setFocused(true);
                        GameScreen3.shopTabMenu.setSelectedIndex(0);
                        this.previousState = 31;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.previousState = 29;
                    }

                } else if (Screen.keyPressed(20512L, 20512L)) {

                    GameScreen3.playSound(1, 4);
                    // Buying adds scrollOffset items and takes priceOf * scrollOffset gold; the
                    // limit set in state 29 keeps that within the gold.
                    GameScreen3.addItem(this.shownItem, this.scrollOffset);

                    GameScreen3.party.gold -= priceOf(this.shownItem) * this.scrollOffset;
                    this.animFrame = 244;
                    this.bestIndex = 3;
                    this.transitionTimer = 5;
                    this.previousState = 34;

                } else if (Screen.isPressed(0x00020004L, 0x00020040L)) {
                    // The four steppers move by 10 and by 1 through moveCursor, limited by
                    // pageIndex.
                    this.moveCursor(10, this.pageIndex);

                } else if (Screen.isPressed(0x00040100L, 0x00040010L)) {
                    this.moveCursor(-10, this.pageIndex);

                } else if (Screen.isPressed(0x00010040L, 0x00010100L)) {
                    this.moveCursor(1, this.pageIndex);

                } else if (Screen.isPressed(0x00008010L, 0x00008004L)) {
                    this.moveCursor(-1, this.pageIndex);

                }
                break;


            // choosing how many to sell
            case 33:

                // Bag row being sold; its count, [1], is the upper limit.
                int rowIndex = GameScreen3.sellMenu.selectedIndex;

                if (Screen.screenWidth < Screen.screenHeight) {
                    GameScreen3.shopTabMenu.highlightIndex = GameScreen3.shopTabMenu.selectedIndex;

                    if ((selected = GameScreen3.shopTabMenu.pollInput()) >= 0) {
                        switch (selected) {
                            case 0:
                                animFrame = 242;
                                refreshSlots();
                                this.previousState = 29;
                                GameScreen3.buyMenu.setSelectedIndex(0);
                                if (!GameScreen3.buyMenu.keepAnchor) {
                                    GameScreen3.buyMenu.anchorIndex = -1;
                                }
                                break;

                            case 2:
                                GameScreen3.shopTabMenu.highlightIndex = -1;
                                GameScreen3.shopTabMenu.locked = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopTabMenu.setSelectedIndex(0);
                                this.previousState = 31;
                                break;

                            default:
                                break;
                        }
                    }

                    if (GameScreen3.shopTabMenu.highlightIndex != 1) {
                        if (selected == -1 && GameScreen3.shopTabMenu.containsPoint() == false) {
                            GameScreen3.shopTabMenu.highlightIndex = 1;
                        }
                    }
                }

                if (this.scrollOffset < GameScreen3.party.items[rowIndex][1]) {
                    GameScreen3.enableWidget(GameScreen3.findWidget(65600L, 65792L));
                } else {
                    GameScreen3.disableWidget(GameScreen3.findWidget(65600L, 65792L));
                }

                if (this.scrollOffset == 1) {
                    GameScreen3.disableWidget(GameScreen3.findWidget(32784L, 32772L));
                } else {
                    GameScreen3.enableWidget(GameScreen3.findWidget(32784L, 32772L));
                }

                if (Screen.keyPressed(8192L, 8192L)) {

                    if (GameScreen3.touchedWidget == GameScreen3.widgetCount - 1 && Screen.screenWidth >= Screen.screenHeight) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopTabMenu.setFocused(true);
                        GameScreen3.shopTabMenu.setSelectedIndex(0);
                        this.previousState = 31;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.previousState = 30;

                    }

                } else if (Screen.keyPressed(20512L, 20512L)) {
                    GameScreen3.playSound(1, 4);
                    // the sell price is stored unsigned
                    int incVal = this.scrollOffset * (char) GameScreen3.itemTable[(GameScreen3.party.items[rowIndex][0] << 3) + 5];

                    // Gold is capped at 99999999 after a sale.
                    GameScreen3.party.gold += incVal;
                    if (GameScreen3.party.gold > 99999999) {
                        GameScreen3.party.gold = 99999999;
                    }

                    // The sold quantity leaves the bag; state 34 with bestIndex 4 then refills the
                    // sell list.
                    GameScreen3.removeItem(GameScreen3.party.items[rowIndex][0], this.scrollOffset);
                    this.previousState = 34;
                    this.animFrame = 244;
                    this.bestIndex = 4;
                    this.transitionTimer = 5;

                } else if (Screen.isPressed(0x00020004L, 0x00020040L)) {
                    this.moveCursor(10, GameScreen3.party.items[rowIndex][1]);

                } else if (Screen.isPressed(0x00040100L, 0x00040010L)) {
                    this.moveCursor(-10, GameScreen3.party.items[rowIndex][1]);


                } else if (Screen.isPressed(0x00010040L, 0x00010100L)) {
                    this.moveCursor(1, GameScreen3.party.items[rowIndex][1]);

                } else if (Screen.isPressed(0x00008010L, 0x00008004L)) {
                    this.moveCursor(-1, GameScreen3.party.items[rowIndex][1]);

                }
                break;


            // message shown for a few frames, then back to a list
            case 34:
                // Counts down the message shown after a purchase, sale or refusal.
                this.transitionTimer--;
                if (this.transitionTimer <= 0) {
                    if (this.bestIndex == 1) {
                        this.animFrame = 247;
                        this.previousState = 29;

                    } else if (this.bestIndex == 2) {
                        this.animFrame = 247;
                        this.previousState = 30;

                    } else if (this.bestIndex == 3) {
                        this.animFrame = 242;
                        this.previousState = 29;

                    } else {
                        this.animFrame = 245;
                        this.previousState = 30;
                        GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                        GameScreen3.sellMenu.alignContent(true, false);
                    }
                }
                break;

            // the item cannot be carried any more
            case 35:
                // Same tab handling as the buy list while the limit notice shows.
                if (Screen.screenWidth < Screen.screenHeight) {
                    GameScreen3.shopTabMenu.highlightIndex = GameScreen3.shopTabMenu.selectedIndex;
                    if ((selected = GameScreen3.shopTabMenu.pollInput()) >= 0) {
                        switch (selected) {
                            case 1:

                                this.animFrame = 245;
                                GameScreen3.fillItemMenu(GameScreen3.sellMenu, true, false);
                                GameScreen3.sellMenu.alignContent(true, false);
                                this.previousState = 30;
                                break;

                            case 2:

                                GameScreen3.shopTabMenu.highlightIndex = -1;
                                GameScreen3.shopTabMenu.locked = false;
                                GameScreen3.playSound(1, 2);
                                GameScreen3.shopTabMenu.setSelectedIndex(0);
                                this.previousState = 31;
                                break;

                            default:
                                break;
                        }
                    }
                    if (GameScreen3.shopTabMenu.highlightIndex != 0) {
                        if (selected == -1 && GameScreen3.shopTabMenu.containsPoint() == false) {
                            GameScreen3.shopTabMenu.highlightIndex = 0;
                        }
                    }

                }

                if (Screen.keyPressed(8192L, 8192L)) {

                    if (GameScreen3.touchedWidget == GameScreen3.widgetCount - 1 && Screen.screenWidth >= Screen.screenHeight) {
                        GameScreen3.playSound(1, 2);

                        GameScreen3.shopTabMenu.setFocused(true);
                        GameScreen3.shopTabMenu.setSelectedIndex(0);
                        this.previousState = 31;

                        if (GameScreen3.shopTabMenu.locked) {
                            GameScreen3.shopTabMenu.locked = false;
                        }
                    } else {
                        GameScreen3.playSound(1, 2);
                        this.previousState = 29;
                        GameScreen3.needsRedraw = true;
                    }

                } else if (Screen.keyPressed(20512L, 20512L)) {
                    // Confirm also returns to the buy list.
                    GameScreen3.playSound(1, 1);

                    this.previousState = 29;
                    GameScreen3.needsRedraw = true;
                }
                break;

            default:
                break;
        }

        // Any requested state change forces a full redraw.
        if (this.currentState != this.previousState) {
            GameScreen3.needsRedraw = true;
        }

        return 0;
    }            
	
	// Header, column cells and the price, level and description of the item under the cursor.
	private void drawBuyList(Graphics g)
	{
		// Buy screen: title and gold, header sprite animFrame, list area, tabs in portrait,
		// portrait row, buy list, then counts and the description. Portrait stacks parts below the
		// tabs from 48 + 10 + b; landscape starts at 48 and keeps the right 50 pixels for buttons.
		GameScreen3.drawPanel(g, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
		GameScreen3.drawSprite(g, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, 0x3);
		GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawTextBox(g, new StringBuffer().append("").append(GameScreen3.party.gold).append(Screen.getText(253)).toString(),
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, 0x3);
		GameScreen3.drawPanel(g, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawSprite(g, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, 0x6);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48, Screen.screenWidth,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) - 66 - 38 - 24 : Screen.screenHeight - 24 - 38 - 38 - 48);
		if((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0)
			GameScreen3.shopTabMenu.paint(g);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 38);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 50,
				Screen.screenWidth < Screen.screenHeight ? 66 : 38);
		// Portraits sit 8 pixels into the columns the arrows use.
		for(int i = 0; i < partySize; i++)
			drawMemberPortrait(g, i,
					5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 8
					+ i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 28 + 8),
					(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, false, false);

		GameScreen3.buyMenu.paint(g);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24);
		int value = GameScreen3.getItemCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
		GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(276)).append(" ").append(value).toString(), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, 0x6);
		// Shops 234 and 237 show no equipped count.
		if(!(titleId == 234 | titleId == 237))
		{
			int level = GameScreen3.getEquippedCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
			GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(279)).append(" ").append(level).toString(), 0,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, 0xa);
		}
		short s = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
		GameScreen3.drawTextBox(g, Screen.getText(GameScreen3.itemTable[(s << 3) + 2]), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 50,
				Screen.screenWidth < Screen.screenHeight ? 66 : 38, 0x6);
	}
	
	// Same screen for the row under the row cursor, with a marker per column for the effect of the item.
	private void drawSellQuantity(Graphics g)
	{
		// Sell quantity screen for the row under the sell cursor: title, gold, header, portraits,
		// a 130-wide quantity panel in landscape, icon, counts, description and markers. It also
		// recomputes handTotals and endValues for ids 49 to 151.
		int row = GameScreen3.sellMenu.selectedIndex;
		GameScreen3.drawPanel(g, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
		GameScreen3.drawSprite(g, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, 0x3);
		GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawTextBox(g, new StringBuffer().append("").append(GameScreen3.party.gold).append(Screen.getText(253)).toString(),
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, 0x3);
		GameScreen3.drawPanel(g, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawSprite(g, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, 0x6);
		if((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0)
			GameScreen3.shopTabMenu.paint(g);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 52 - 38, Screen.screenWidth, 38);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 52 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 130, 24);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 100,
				Screen.screenWidth < Screen.screenHeight ? 66 : 52);
		// Column spacing here uses width - 10 - 144 in both orientations.
		for(int i = 0; i < partySize; i++)
			drawMemberPortrait(g, i, 5 + (Screen.screenWidth - 10 - 144) / 5 + 8 + i * ((Screen.screenWidth - 10 - 144) / 5 + 28 + 8),
					(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 52 - 38) + 5, false, false);

		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48, Screen.screenWidth,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) - 66 - 38 - 24 : Screen.screenHeight - 52 - 48 - 38 - 24);
		GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130,
				Screen.screenWidth < Screen.screenHeight
				? Screen.screenHeight - 66 - 38 - 24
				- (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + ((Screen.screenHeight <= 300 ? 37 : 40) >= 35 ? Screen.screenHeight <= 300 ? 37 : 40 : 35)) - 24
				: 48, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130,
				Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + ((Screen.screenHeight <= 300 ? 37 : 40) >= 35 ? Screen.screenHeight <= 300 ? 37 : 40 : 35)
				: Screen.screenHeight - 52 - 48 - 38 - 24 + 24);
		GameScreen3.cursorIcons.draw(g, 6, 5, (Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48) + 5);
		GameScreen3.drawIcon(g, GameScreen3.party.items[row], (Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48) + 5);
		int value = GameScreen3.getItemCount(GameScreen3.party.items[row][0]);
		GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(276)).append(" ").append(value).toString(), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 52 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 130, 24, 0x6);
		short s;
		// Equipped count only for ids 49 to 151.
		if((s = GameScreen3.party.items[row][0]) >= 49 && s <= 151)
		{
			int level = GameScreen3.getEquippedCount(GameScreen3.party.items[row][0]);
			GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(279)).append(" ").append(level).toString(), 0,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 52 - 38 - 24,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 130, 24, 0xa);
		}
		GameScreen3.drawTextBox(g, Screen.getText(GameScreen3.itemTable[(GameScreen3.party.items[row][0] << 3) + 2]), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 52,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 100,
				Screen.screenWidth < Screen.screenHeight ? 66 : 52, 0x6);
		if(s >= 49 && s <= 151)
		{
			handTotals = currentValues(s);
			endValues = previewValues(s);
		}
		for(int i = 0; i < partySize; i++)
		{
			if(s >= 49 && s <= 151)
			{
				if(handTotals[i] != endValues[i] || countEquipped(s, GameScreen3.party.members[i]) != 0)
					drawArrow(g, 0, handTotals[i], endValues[i], 5 + (Screen.screenWidth - 10 - 144) / 5 + i * ((Screen.screenWidth - 10 - 144) / 5 + 28 + 8),
							(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 52 - 38) + 5, true);
			} else
			if(s >= 152 && s <= 191 && (skillState(i, (short)(s - 151)) & 1) != 0)
			{
				GameScreen3.cursorIcons.draw(g, 2, 5 + (Screen.screenWidth - 10 - 144) / 5 + i * ((Screen.screenWidth - 10 - 144) / 5 + 28 + 8),
						(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 52 - 38) + 5);
			}
		}
	}
	
	// Selected slot with its icon panel and the per-column markers.
	private void drawBuyQuantity(Graphics g)
	{
		// Buy quantity screen for shownItem: title, gold, header, quantity panel with the item
		// icon, description, counts and portraits. Markers use handTotals and endValues as the buy
		// list last computed them.
		GameScreen3.drawPanel(g, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24);
		GameScreen3.drawSprite(g, titleId, 0, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : Screen.screenWidth, 24, 0x3);
		GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawTextBox(g, new StringBuffer().append("").append(GameScreen3.party.gold).append(Screen.getText(253)).toString(),
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth / 2 : 2 * Screen.screenWidth / 3, Screen.screenWidth < Screen.screenHeight ? 0 : 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - Screen.screenWidth / 2 : Screen.screenWidth - 2 * Screen.screenWidth / 3, 24, 0x3);
		GameScreen3.drawPanel(g, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24);
		GameScreen3.drawSprite(g, animFrame, 0, 24, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 2 * Screen.screenWidth / 3, 24, 0x6);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48, Screen.screenWidth,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 24 - 24 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) - 66 - 38 - 24 : Screen.screenHeight - 24 - 38 - 38 - 48);
		GameScreen3.drawPanel(g, Screen.screenWidth < Screen.screenHeight ? 0 : Screen.screenWidth - 130,
				Screen.screenWidth < Screen.screenHeight
				? Screen.screenHeight - 66 - 38 - 24
				- (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + ((Screen.screenHeight <= 300 ? 37 : 40) >= 35 ? Screen.screenHeight <= 300 ? 37 : 40 : 35)) - 24
				: 48, Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : 130,
				Screen.screenWidth < Screen.screenHeight ? 10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40) + ((Screen.screenHeight <= 300 ? 37 : 40) >= 35 ? Screen.screenHeight <= 300 ? 37 : 40 : 35)
				: Screen.screenHeight - 24 - 38 - 38 - 48);
		GameScreen3.cursorIcons.draw(g, 6, 5, (Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48) + 5);
		GameScreen3.drawItemIcon(g, shownItem, (Screen.screenWidth < Screen.screenHeight ? 48 + (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 48) + 5);
		if((Screen.screenWidth < Screen.screenHeight ? 0 : 1) == 0)
			GameScreen3.shopTabMenu.paint(g);
		short s = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 50,
				Screen.screenWidth < Screen.screenHeight ? 66 : 38);
		GameScreen3.drawTextBox(g, Screen.getText(GameScreen3.itemTable[(s << 3) + 2]), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 : Screen.screenHeight - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - ((Screen.screenHeight <= 300 ? 37 : 40) + 10) : Screen.screenWidth - 50,
				Screen.screenWidth < Screen.screenHeight ? 66 : 38, 0x6);
		int value = GameScreen3.getItemCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24);
		GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(276)).append(" ").append(value).toString(), 0,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, 0x6);
		if(!(titleId == 234 | titleId == 237))
		{
			int level = GameScreen3.getEquippedCount(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)]);
			GameScreen3.drawTextBox(g, new StringBuffer().append(Screen.getText(279)).append(" ").append(level).toString(), 0,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 - 24 : Screen.screenHeight - 38 - 38 - 24,
					Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 24, 0xa);
		}
		GameScreen3.drawPanel(g, 0, Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38,
				Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth : Screen.screenWidth - 50, 38);
		for(int i = 0; i < partySize; i++)
			drawMemberPortrait(g, i,
					5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 8
					+ i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 28 + 8),
					(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, false, false);

		short slotItem = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.buyMenu.selectedIndex)];
		for(int i = 0; i < partySize; i++)
		{
			if(slotItem >= 49 && slotItem <= 151)
			{
				if(handTotals[i] != endValues[i] || countEquipped(slotItem, GameScreen3.party.members[i]) != 0)
					drawArrow(g, 0, handTotals[i], endValues[i],
							5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5)
							+ i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 28 + 8),
							(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5, true);
			} else
			if(slotItem >= 152 && slotItem <= 191 && (skillState(i, (short)(slotItem - 151)) & 1) != 0)
			{
				GameScreen3.cursorIcons.draw(g, 2,
						5 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5)
						+ i * ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 10 - 144) / 5 : (Screen.screenWidth - 50 - 10 - 144) / 5) + 28 + 8),
						(Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight - 66 - 38 : Screen.screenHeight - 38 - 38) + 5);
			}
		}
	}
	
	/**
	 * Steps scrollOffset by direction within 1 to maxUnits. Up is allowed from 1 to maxUnits - 1,
	 * down from 2 to maxUnits; a step leaving the range lands on the nearest end. With maxUnits
	 * 25: 20 + 10 gives 25, 5 - 10 gives 1, and +1 at 25 is refused with sound 3.
	 */
	private void moveCursor(int direction, int maxUnits)
	{
		int r;
		int l;
		if(direction >= 0)
		{
			l = 1;
			r = maxUnits - 1;
		} else
		{
			l = 2;
			r = maxUnits;
		}
		if(l <= scrollOffset && scrollOffset <= r)
		{
			GameScreen3.playSound(1, 0);
			// 24 + 1 also fails the < maxUnits test, but the else branch still gives maxUnits, 25.
			if(1 <= scrollOffset + direction && scrollOffset + direction < maxUnits)
				scrollOffset += direction;
			else
				scrollOffset = 1 > scrollOffset + direction ? 1 : maxUnits;
		} else
		{
			GameScreen3.playSound(1, 3);
		}
	}
	
	/**
	 * Buy price: column 5 of the item row read unsigned and doubled; a stored 60 costs 120, and a
	 * stored -25536 reads as 40000 and costs 80000.
	 */
	private static int priceOf(short itemId)
	{
		int raw = (char)GameScreen3.itemTable[(itemId << 3) + 5];
		return raw << 1;
	}
	/**
	 * Loads the four stock ids into the buy list: icon from column 4, name text 306 + column 0,
	 * and the price followed by text 253.
	 */
	private void refreshSlots()
	{
		for(int i = 0; i < 4; i++)
		{
			short id = GameScreen3.shopStock[(categoryIndex << 2) + i];
			GameScreen3.buyMenu.iconIds[i] = GameScreen3.itemTable[(id << 3) + 4];
			GameScreen3.buyMenu.cells[i] = Screen.encodeText(Screen.getText(306 + GameScreen3.itemTable[id << 3]));
			int stat = priceOf(id);
			GameScreen3.buyMenu.secondaryTexts[i] = Screen.encodeText(new StringBuffer().append(stat).append(Screen.getText(253)).toString());
		}

		// Cells are aligned after all four are set.
		GameScreen3.buyMenu.alignContent(true, false);
	}
}
