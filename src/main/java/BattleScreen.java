import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen3 {

    private int delayFrames     = 0;
    private static int action           = 0;
    public  static int cursorIndex      = 0;
    private static Vector entries;
    private SpriteTables menu = new SpriteTables();
    private short selectedItem;
    private short previousItem;
    private static int countFirst;
    private static int bonusGold;

    public final void init() {
        screenState = -1;
        subState = 0;
        fullRedraw = true;
        columnCount = party.memberCount;
        delayFrames = 1;
    }

    // moves the non-empty items to the front, then shell-sorts them by category
    private static void sortItems() {
        int i, j, k;
        for (i = j = 0; i < party.items.length; i++) {
            if (party.items[i][0] != 0) {
                short[] tmp = party.items[j];
                party.items[j] = party.items[i];
                party.items[i] = tmp;
                j++;
            }
        }

        for (k = j / 2; k > 0; k /= 2) {
            for (i = 0; i < k; i++) {
                int m;
                for (m = i + k; m < j; m += k) {
                    for (int n = m - k; n >= i && sortKey(party.items[n + k][0]) < sortKey(party.items[n][0]); n -= k) {
                        short[] swap = party.items[n + k];
                        party.items[n + k] = party.items[n];
                        party.items[n] = swap;
                    }
                }
            }
        }
    }

    private static int sortKey(short i) {
        byte group = 0;
        if (i >= 16 && i <= 27)            group = 0;
        else if (i >= 28 && i <= 46 || i >= 152 && i <= 191) group = 1;
        else if (i >= 58 && i <= 111)      group = 2;
        else if (i >= 49 && i <= 57 || i >= 112 && i <= 151) group = 3;
        else if (i >= 1  && i <= 14)       group = 4;
        else return 0;
        return group * 200 + i;
    }

    private int previewAttack(int i, short item, int k) {
        clearCharacter(menu);
        System.arraycopy(party.members[i].data, 0, menu.data, 0, 16);
        System.arraycopy(party.members[i].params, 0, menu.params, 0, 4);
        System.arraycopy(party.members[i].effects, 0, menu.effects, 0, party.members[i].effects.length);
        if (k >= 2) applyModifier(menu, modifierTable[itemTable[(menu.data[k + 9] << 3) + 7] * 6 + 4], false);
        menu.data[k + 9] = item;
        if (item >= 104 && item <= 111 && k <= 1) menu.data[k + 9 != 9 ? 9 : 10] = 48;
        if (k >= 2) applyModifier(menu, modifierTable[itemTable[(item << 3) + 7] * 6 + 4], true);
        if (item == 0) { if (k <= 1) menu.data[k + 9] = 48; else menu.data[k + 9] = 0; }
        int total = handState(0, menu, true) == 1 ? 0 : attackPower(menu, true);
        total += handState(0, menu, false) == 1 ? 0 : attackPower(menu, false);
        return total;
    }

    private int previewDefense(int i, short item, int slot) {
        clearCharacter(menu);
        System.arraycopy(party.members[i].data, 0, menu.data, 0, 16);
        System.arraycopy(party.members[i].params, 0, menu.params, 0, 4);
        applyModifier(menu, modifierTable[itemTable[(menu.data[slot + 9] << 3) + 7] * 6 + 4], false);
        menu.data[slot + 9] = item;
        applyModifier(menu, modifierTable[itemTable[(item << 3) + 7] * 6 + 4], true);
        return defensePower(menu);
    }

    private int[] currentValues(short i) {
        int values[] = new int[4];
        for (int j = 0; j < columnCount; j++) {
            if (itemTable[(i << 3) + 4] == 5) {
                values[j] = guardPower(party.members[j]);
            } else if (itemTable[(i << 3) + 6] == 3) {
                values[j] = defensePower(party.members[j]);
            } else if (itemTable[(i << 3) + 6] == 2) {
                countFirst = handState(0, party.members[j], true) == 1 ? 0 : attackPower(party.members[j], true);
                bonusGold = handState(0, party.members[j], false) == 1 ? 0 : attackPower(party.members[j], false);
                values[j] = countFirst + bonusGold;
            }
        }
        return values;
    }

    private int[] previewValues(short i) {
        int values[] = new int[4];
        for (int j = 0; j < columnCount; j++) {
            if (itemTable[(i << 3) + 4] == 5) {
                short item = i;
                int member = j;
                BattleScreen screen = this;
                clearCharacter(screen.menu);
                System.arraycopy(party.members[member].data, 0, screen.menu.data, 0, 16);
                System.arraycopy(party.members[member].params, 0, screen.menu.params, 0, 4);
                System.arraycopy(party.members[member].effects, 0, screen.menu.effects, 0, party.members[member].effects.length);
                // the item goes into the hand opposite the one flagged in bit 7 of data[0]
                int k = 10 - (party.members[member].data[0] >> 7);
                screen.menu.data[k] = item;
                values[j] = guardPower(screen.menu);
            } else if (itemTable[(i << 3) + 6] == 3) {
                int k = (i >= 122 && i <= 141) ? 3 : ((i >= 142 && i <= 151) ? 4 : 2);
                values[j] = previewDefense(j, i, k);
            } else if (itemTable[(i << 3) + 6] == 2) {
                values[j] = previewAttack(j, i, party.members[j].data[0] >> 7);
            }
        }

        return values;
    }

    // 1 if the skill is already known, plus 2 if the skill list is full
    private static int skillState(int i, short item) {
        int j = 0, k;
        for (k = 0; k < 16; k++) {
            if (party.members[i].skills[k] == item) { j++; break; }
        }
        for (k = 0; k < 16; k++) {
            if (party.members[i].skills[k] == 0) break;
        }
        if (k == 16) j += 2;
        return j;
    }

    private int columnCount   = 0;
    private static int cursorColumn = 0;
    private int[][] slotPositions  = new int[22][3];
    private static int flashTotal;
    private static int[] fadeFrames = new int[4];
    private static int cursorSlot   = 0;
    private static int listIndex    = 0;
    private static int nextPhase    = 0;
    private static int restoreIndex = 0;
    private static int restoreState = 0;

    public final void clearSlots() {
        for (int i = 0; i < slotPositions.length; i++)
            for (int j = 0; j < slotPositions[i].length; j++)
                slotPositions[i][j] = 0;
    }

    private int firstTarget;
    private short[] effectParams;
    private short[] colTiles;
    private Effect effect;
    private int categoryIndex;
    private int[] handTotals = new int[4];
    private int[] endValues = new int[4];

    private static boolean isOver = false;

    private int titleId;
    private int bestIndex;
    private int transitionTimer;
    private int animFrame;
    private int scrollOffset;
    private int pageIndex;
    private short shownItem;

    private static int holdCount = 0;
    private static int repeatDelay = 0;
    private static boolean dirty = false;

    // level in the high byte, experience in the low byte
    private static void addExp(short[] levels, int i) {
        levels[i] += 2;
        if ((levels[i] & 0xff) >= expTable[(levels[i] >> 8) - 1]) {
            levels[i] &= 0xff00;
            levels[i] += 256;
            if (levels[i] >> 8 > 16) levels[i] = 0x1063;
        }
    }


    private static void drawArrow(Graphics g, int i, int j, int k, int x, int y, boolean flag) {
        int offset = 0;
        if (j < k) {
            if (i == 0) {
                GameScreen3.uiSprites.drawFrame(g, i, x, y); return;
            }
            GameScreen3.uiSprites.drawFrame(g, i + 1, x, y); return;
        }

        if (j > k) {
            if (flag) offset = 20;
            if (i == 0) {
                GameScreen3.uiSprites.drawFrame(g, i + 1, x, y + offset); return;
            }
            GameScreen3.uiSprites.drawFrame(g, i, x, y + offset); return;
        }

        if (flag) offset = 220 / 20;
        GameScreen3.uiSprites.drawFrame(g, i + 2, x, y + offset); return;
    }

    private static void drawLevelBar(Graphics g, short levels[], int i, int j, int k) {
        short level = (short)(levels[i] >> 8);
        short exp = (short)(levels[i] & 0x00FF);
        GameScreen3.uiSprites.drawFrame(g, 15, j, k);
        int barLength = exp * 20 / expTable[level - 1];
        barLength += 2;
        g.setClip(j, k - 6, barLength, 12);
        GameScreen3.uiSprites.drawFrame(g, 16, j, k);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawText(g, level + "", j, k, 20 / 2);
    }

    private static int countEquipped(short item, SpriteTables character) {
        int i = 0;
        for (int j = 0; j < 5; j++)
            if (character.data[j + 9] == item) i++;

        return i;
    }

    public final void close() {
        resetState();
        fullRedraw = true;
        if (screenState == 36) loadMap(world.currentMap);
        if (screenState == 24) {
            action = 0;
            showMessage(getText(131076L, 131136L));
        }
    }
}
