public final class BattleMenu extends GameScreen3 {
  public static int state;
  public static boolean active;
  private static int pauseCounter;
  private static Animation cursorWidget;
  private static Animation dialogBox;

  // Party members: [25] and [26] hold the screen position
  private static short[][] memberStats = new short[4][63];

  // Enemies: [25] and [26] hold the screen position, [27] the kind index
  private static short[][] enemyStats = new short[8][42];
  private static short[][] enemyKinds = new short[4][6];
  private static int enemyCount;
  private static int baseX;

  private static short[][] battleEffects = new short[2][9];

  // [slot][target][active, delay, x, y]
  private static short[][][] commandRects = new short[2][8][4];

  private static short[] cursorData = new short[7];

  private static short[][] overlays = new short[8][5];

  private static short[] flashState = new short[3];

  private static int[] actionData = new int[20];

  private static short[] skillRates = new short[8];

  private static boolean dirty;

  private static boolean[][] flags = new boolean[9][5];

  private static int[] glyphWidths;

  private static byte[][] costTable;

  public static GridMenu canvas;
  public static boolean paused;
  static int counter;

  private void setupCommand(int id, int rank, int mode, int slot) {
    battleEffects[slot][0] = skillTable[id * 12 + 8];
    battleEffects[slot][1] = skillTable[id * 12 + 9];
    battleEffects[slot][2] = skillTable[id * 12 + 10];
    battleEffects[slot][3] = skillTable[id * 12 + 11];
    battleEffects[slot][6] = 0;
    battleEffects[slot][8] = (short) mode;
    if (actionParams[0] == 0x43) {
      battleEffects[slot][0] = 1;
      battleEffects[slot][1] = 0x12;
      battleEffects[slot][2] = 0;
      battleEffects[slot][3] = 2;
    }
    else if (actionParams[0] == 0x24) {
      if (pauseCounter != 0x1388) {
        battleEffects[slot][1] = 0x04;
        if (slot != 1) battleEffects[slot][2] = 3;
        else battleEffects[slot][2] = 2;
      }
      else {
        battleEffects[slot][1] = 0x06;
        if (slot != 1) battleEffects[slot][2] = 2;
        else battleEffects[slot][2] = 3;
      }
      battleEffects[slot][0] = 14;
      battleEffects[slot][3] = 1;
    }
    else if (pauseCounter == 0x1770 && actionParams[0] == 6) battleEffects[slot][2] = 1;
    else if (actionParams[0] == 0x0000000B) {
      triggerEffect(1, 9);
    }
    if (mode >= 0x1000) {
      if (battleEffects[slot][3] <= 1) battleEffects[slot][4] = 2;
      else battleEffects[slot][4] = 1;
    } else {
      battleEffects[slot][4] = 0;
    }
    if (battleEffects[slot][3] == 0 || battleEffects[slot][3] == 2) {
      if (rank >= 10) {
        battleEffects[slot][1] += 2;
      }
      else if (rank >= 4) {
        battleEffects[slot][1]++;
      }
    }
    if (battleEffects[slot][4] == 2) {
      if (battleEffects[slot][3] == 0) battleEffects[slot][1] += 3;
      if (battleEffects[slot][3] == 1) battleEffects[slot][1]++;
    }
    if (actionParams[0] == 0x43) {
      battleEffects[slot][7] = (short) 1;
    }
    else if (actionParams[0] == 0x3C && rank == 6) battleEffects[slot][7] = 0;
    else battleEffects[slot][7] = costTable[battleEffects[slot][0]][battleEffects[slot][1]];
    switch (battleEffects[slot][4]) {
      // one target
      case 0:
        battleEffects[slot][5] = 1;
        commandRects[slot][0][0] = 1;
        commandRects[slot][0][1] = 0;
        // Member
        if (mode <= 3) {
          commandRects[slot][0][2] = (short) (13 + memberStats[mode][25]);
          if (actionParams[0] == 0x43) commandRects[slot][0][3] = (short) (11 + memberStats[mode][26]);
          else commandRects[slot][0][3] = (short) (23 + memberStats[mode][26]);
          if ((battleEffects[slot][7] & 1) != 0) battleEffects[slot][6] = 1;
        }
        // Enemy
        else if (mode <= 11) {
          short sprite = enemyKinds[enemyStats[mode - 4][27]][3];
          commandRects[slot][0][2] = (short) (enemyStats[mode - 4][25] + glyphWidths[sprite] / 2);
          commandRects[slot][0][3]
              = (short) (enemyStats[mode - 4][26] + glyphWidths[sprite + 0x0006]);
        }
        break;
      // every target on one side, one after another
      case 1:
        // Member
        if (mode == 0x00001000) {
          if ((battleEffects[slot][7] & 1) != 0) battleEffects[slot][6] = 1;
          int count = 0;
          for (int row = 0; row < party.memberCount; row++) {
            if ((memberStats[row][14] & 0xc000) == 0
                || ((getRangeWeight(id) & 2) != 0)) {
              commandRects[slot][count][0] = 1;
              commandRects[slot][count][2] = (short) (13 + memberStats[row][25]);
              commandRects[slot][count][3] = (short) (23 + memberStats[row][26]);
              battleEffects[slot][5]++;
              commandRects[slot][count][1] = (short) (-(7 * battleEffects[slot][5]));
              count++;
            }
          }
        }
        // Enemy
        else if (mode == 0x00002000) {
          int count = 0;
          for (int row = 0; row < enemyCount; row++) {
            if ((enemyStats[row][14] & 0x8000) == 0) {
              commandRects[slot][count][0] = 1;
              short sprite = enemyKinds[enemyStats[row][27]][3];
              commandRects[slot][count][2] = (short) (enemyStats[row][25] + glyphWidths[sprite] / 2);
              commandRects[slot][count][3]
                  = (short) (enemyStats[row][26] + glyphWidths[sprite + 0x0006]);
              battleEffects[slot][5]++;
              commandRects[slot][count][1] = (short) (-(7 * battleEffects[slot][5]));
              count++;
            }
          }
        }
        break;
      // one effect over a whole side
      case 2:
        if (mode == 0x00001000) {
          if ((battleEffects[slot][7] & 1) != 0) battleEffects[slot][6] = 1;
        }
        battleEffects[slot][5] = 1;
        commandRects[slot][0][0] = 1;
        commandRects[slot][0][1] = 0;
        commandRects[slot][0][3] = (short) (Screen.width < Screen.height
            ? (Screen.height - 66 - 46 - 23 - 4 * (Screen.height <= 300 ? 37 : 40)) / 2 + 20
            : (Screen.height - 66 - 46 - 23 - 160) / 2 + 40);
        if (mode == 0x00002000) {
          commandRects[slot][0][2] = (short) (Screen.width < Screen.height ? 16
              : 5 + ((40 - 14 * (Screen.leftIcons + Screen.rightIcons)) / 2
              + (Screen.width > 320 ? (Screen.width - 320) / 2 : 0)));
        }
        else {
          if (battleEffects[slot][6] == 1)
            commandRects[slot][0][2] = (short) (100 + (Screen.width < Screen.height ? (Screen.width - 50)
                : (Screen.width - (50 + (40 - 14 * (Screen.leftIcons + Screen.rightIcons)) / 2
                + (Screen.width > 320 ? (Screen.width - 320) / 2 : 0))
                - 14 * (Screen.leftIcons + Screen.rightIcons))));
            else if (battleEffects[slot][0] == 0x1B && battleEffects[slot][1] == 0x05)
              commandRects[slot][0][2] = (short) (90);
            else {
            commandRects[slot][0][2] = (short) ((Screen.width - (Screen.width < Screen.height ? 50
                    : 50 + (40 - 14 * (Screen.leftIcons + Screen.rightIcons)) / 2
                    + (Screen.width > 320 ? (Screen.width - 320) / 2 : 0)
                    + 14 * (Screen.leftIcons + Screen.rightIcons)))
                    - 50);
          }
        }
        break;
    }
    flags[6][0] = true;
    flags[6][1] = true;
    flags[6][2] = true;
    flags[6][3] = true;
    flags[6][4] = true;
    Screen.loadPack("fx", Screen.dataSource);
    if (slot == 0) {
      short sprite = battleEffects[slot][0];
      dialogBox = GameScreen3.loadAnimation(69, sprite << 1, (sprite << 1) + 1);
      dialogBox.start(this);
    }
    if (cursorWidget == null) {
      cursorWidget = GameScreen3.loadAnimation(63, 2, 3);
    }
    Screen.releasePack();
  }

  private void updateCursor(boolean front, boolean force) {
    if (!force && ((front && actionData[2] == 0) || (!front && actionData[11] == 0))) {
      return;
    }
    // Position of the acting unit
    if (actionData[0] <= 3) {
      cursorData[0] = (short) (GameScreen3.memberAttribute(11, GameScreen3.party.members[actionData[0]], front)
          + baseX);
      cursorData[1] = (short) memberAttribute(12, GameScreen3.party.members[actionData[0]], front);
    }
    else {
      short sprite = enemyKinds[enemyStats[actionData[0] - 4][27]][0];
      cursorData[0] = enemyTable[sprite * 25 + 23];
      cursorData[1] = enemyTable[sprite * 25 + 24];
    }
    // Position of the target
    if (actionData[1] <= 3) {
      if (actionData[0] <= 3) {
        if (memberAttribute(0, GameScreen3.party.members[actionData[0]], front) == 7) cursorData[4]
            = (short) (10 + memberStats[actionData[1]][25]);
        else cursorData[4] = (short) (13 + memberStats[actionData[1]][25]);
      }
      else {
        cursorData[4] = (short) (13 + memberStats[actionData[1]][25]);
      }
      cursorData[5] = (short) (11 + memberStats[actionData[1]][26]);
    }
    else {
      short sprite = enemyKinds[enemyStats[actionData[1] - 4][27]][3];
      if (actionData[0] <= 3) {
        if (memberAttribute(0, GameScreen3.party.members[actionData[0]], front) == 7) cursorData[4]
            = (short) (enemyStats[actionData[1] - 4][25] + glyphWidths[sprite] - 5);
        else cursorData[4]
            = (short) (enemyStats[actionData[1] - 4][25] + glyphWidths[sprite] / 2);
      }
      else {
        cursorData[4] = (short) (enemyStats[actionData[1] - 4][25]
            + glyphWidths[sprite] / 2);
      }
      cursorData[5] = (short) (enemyStats[actionData[1] - 4][26]
          + glyphWidths[sprite + 6] / 2);
    }
    cursorData[2] = 1;
    cursorData[3] = 0;
    cursorData[6] = (short) actionData[1];
    if ((front && actionData[10] == 1) || (!front && actionData[19] == 1)) {
      dirty = true;
    }
    cursorWidget.start(this);
  }

  private static void initQueueEntry(int index) {
    overlays[index][0] = (short) index;
    overlays[index][1] = (short) 1;
    overlays[index][2] = (short) 0;
    overlays[index][3] = (short) glyphWidths[enemyKinds[enemyStats[index][27]][3] + 6];
    overlays[index][4] = (short) (overlays[index][3] / 2 / 3);
  }

  private static boolean isQueueEmpty() {
    for (int i = 0; i < overlays.length; i++) {
      if (overlays[i][1] != 0) return false;
    }
    return true;
  }

  private static void initPending(int value) {
    flashState[0] = (short) value;
    flashState[1] = (short) 1;
    flashState[2] = (short) 0;
  }

  private static int getRangeWeight(int id) {
    int weight = 0;
    if (id >= 18 && id <= 29) {
      weight = 1;
      if (id == 22 || id == 24) weight = 3;
    }
    else {
      weight = 4;
    }
    return weight;
  }

  private static void loadStats(int id) {
    skillRates[0] = skillTable[id * 12 + 4];
    skillRates[1] = skillTable[id * 12 + 5];
    skillRates[2] = skillTable[id * 12 + 6];
    skillRates[3] = skillTable[id * 12 + 7];
  }

  public static final int resolveSprite(int id) {
    short sprite;
    if (id == 0 || itemTable[(id << 3) + 6] == 0 || itemTable[(id << 3) + 6] == 3) return -1;
    else if (itemTable[(id << 3) + 6] == 1) {
      sprite = effectTable[itemTable[(id << 3) + 7] * 5];

      if (sprite == 255) return -1;

      skillRates[1] = skillTable[sprite * 12 + 5];
      skillRates[2] = skillTable[sprite * 12 + 6];
      skillRates[3] = skillTable[sprite * 12 + 7];

      skillRates[4] = effectTable[itemTable[(id << 3) + 7] * 5 + 1];
      skillRates[5] = effectTable[itemTable[(id << 3) + 7] * 5 + 2];
      skillRates[6] = effectTable[itemTable[(id << 3) + 7] * 5 + 3];
      skillRates[7] = effectTable[itemTable[(id << 3) + 7] * 5 + 4];
    }
    // Ids from 48 on are looked up in a second table
    else {
      int entryIndex = id - 48;
      short effectIndex = extraTable[entryIndex * 13 + 8];

      if (effectIndex == 255) return -1;

      sprite = effectTable[effectIndex * 5];

      skillRates[1] = skillTable[sprite * 12 + 5];
      skillRates[2] = skillTable[sprite * 12 + 6];
      skillRates[3] = skillTable[sprite * 12 + 7];
      skillRates[4] = effectTable[effectIndex * 5 + 1];
      skillRates[5] = effectTable[effectIndex * 5 + 2];
      skillRates[6] = effectTable[effectIndex * 5 + 3];
      skillRates[7] = effectTable[effectIndex * 5 + 4];
    }
    return sprite;
  }

  // Returns the high byte of the value stored for the key
  private static int lookupValue(SpriteTables table, int key) {
    int index = 0;
    while (index < table.skillIds.length) {
      if (key == table.skillIds[index]) break;
      index++;
    }
    return table.skillData[index] >> 8;
  }

  private static int computeDamage() {
    int base = attackPower() - defensePower();
    if (base < 0) base = 0;
    int damage = computeValue(base + actionParams[2], actionParams[4], 0);
    if ((actionParams[5] & actionParams[11]) != 0) damage <<= 1;
    if ((actionParams[5] & actionParams[10]) != 0) damage /= 2;
    return damage;
  }

  private static int computeRoll() {
    int roll = attackPower();
    return computeValue(roll + actionParams[2], actionParams[4], 0);
  }

  private static void clampWidthTo(short[] stats) {
    if (stats[2] < 0) {
      stats[2] = 0;
      return;
    }
    if (stats[1] == 0) {
      if (stats[2] > party.members[stats[0]].stats[1]) stats[2] = party.members[stats[0]].stats[1];
    } else {
      if (stats[2] > enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 2]) stats[2]
          = enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 2];
    }
  }

  private static void clampHeightTo(short[] stats) {
    if (stats[3] < 0) {
      stats[3] = 0;
      return;
    }
    if (stats[1] == 0) {
      if (stats[3] > party.members[stats[0]].stats[3]) stats[3] = party.members[stats[0]].stats[3];
    } else {
      if (stats[3] > enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 3]) stats[3] = enemyTable[
          enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 3];
    }
  }

  private static int getMoveCost(SpriteTables table) {
    int hitA = memberAttribute(0, table, true);
    int hitB = memberAttribute(0, table, false);
    if (hitA == 7) return 1;
    if (hitB == 7) return 16;
    if (hitA + hitB == 0) return 1;
    if (hitA == 0) return 16;
    if (hitB == 0) return 1;
    return 17;
  }

  private static void loadUnitInfo(short[] stats) {
    int flag = 0;
    actionParams[7] = stats[14];
    if (stats[1] == 0) {
      short sprite;
      if ((sprite = stats[21]) <= 40) {
        loadStats(sprite);
        actionParams[0] = (short) sprite;
        actionParams[1] = skillTable[actionParams[0] * 12 + 3];
        actionParams[2] = (short) lookupValue(party.members[stats[0]], sprite);
      }
      else {
        int resolved = resolveSprite(stats[42]);
        actionParams[1] = skillTable[resolved * 12 + 3];
        actionParams[0] = (short) (resolved);
        flag = 1;
        actionParams[2] = skillRates[4];
        actionParams[3] = skillRates[5];
        actionParams[4] = skillRates[1];
        actionParams[5] = skillRates[2];
        actionParams[6] = skillRates[3];
        if (actionParams[0] <= 40) {
          loadStats(actionParams[0]);
        }
      }
      if (actionParams[0] <= 20) {
        int amount;
        if ((amount = (stats[34] - stats[36])) < 0) {
          amount = 0;
        }
        actionParams[3] = (short) (skillRates[0] + amount);
        actionParams[4] = (short) (skillRates[1] + stats[34] / 2);
        if (actionParams[4] > 255) actionParams[4] = 255;
        actionParams[5] = skillRates[2];
        actionParams[6] = skillRates[3];
      } else if (actionParams[0] <= 40) {
        int amount;
        if ((amount = (stats[35] - stats[36])) < 0) {
          amount = 0;
        }
        actionParams[3] = (short) (skillRates[0] + amount);
        actionParams[4] = (short) (skillRates[1] + stats[35] / 2);
        if (actionParams[4] > 255) actionParams[4] = 255;
        actionParams[5] = skillRates[2];
        actionParams[6] = skillRates[3];
      }
    }
    else {
      actionParams[0] = effectTable[stats[32] * 5];
      actionParams[1] = skillTable[actionParams[0] * 12 + 3];

      actionParams[2] = stats[33];
      actionParams[3] = stats[34];
      actionParams[4] = stats[36];
      actionParams[5] = stats[37];
      actionParams[6] = stats[38];
      if (stats[32] <= 72) {
        flag = 1;
      }
    }
    // Effects on a whole side are weakened when they hit two or more targets
    if (stats[24] >= 0x00001000) {
      int amount;
      if (stats[24] == 0x00001000) {
        amount = 0;
        for (int k = 0; k < party.memberCount; k++) {
          if ((memberStats[k][14] & 0xc000) == 0) amount++;
        }
      } else {
        amount = 0;
        for (int k = 0; k < enemyCount; k++) {
          if ((enemyStats[k][14] & 0x8000) == 0) amount++;
        }
      }
      if (flag != 0) amount = 2;
      if (amount >= 2) {
        actionParams[3] /= 2;
        actionParams[4] /= 4;
      }
    }
  }

  private static void loadUnitFlags(short[] stats) {
    actionParams[8] = stats[11];
    actionParams[9] = stats[12];
    actionParams[10] = stats[18];
    actionParams[11] = stats[19];
    actionParams[12] = stats[14];
  }
}
