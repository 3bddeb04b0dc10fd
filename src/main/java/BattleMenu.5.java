public final class BattleMenu extends GameScreen3 {
    public static int pendingState;
    public static boolean resultsActive;
    private static int prevPhase;
    private static int phase;
    private static int phaseCounter;
    private static short[][] memberBattleData = new short[4][63];
    private static short[][] enemyState = new short[8][42];
    private static short[][] enemyGroups = new short[4][6];
    private static int enemyCount;
    private static short[][] animState = new short[4][5];
    private static int attackKind;
    private static int textTimer;
    private static int textState;
    private static int exitFlag = -1;
    private static int goldEarned;
    private static short[][] droppedItems = new short[8][2];
    private static int dropFlags;
    private static int lastMember;
    private static boolean busy;
    private static int waitTicks;
    private static int averageEnemyLevel;
    private static int[] gainFlags = new int[4];
    private static int reportMember;
    private static int reportBit;
    private static short[] goldValues;
    private static byte[] dropChances;
    public static GridMenu menuWidget;
    private static GridMenu mainFrame;
    private static GridMenu cursorSlotA;
    private static GridMenu backItem;
    private static GridMenu frameBorder;
    private static GridMenu spareWidget;
    private static int hintTextId;
    private static WidgetList itemList;
    public static boolean menuActive;
    static int subState;

    private void updateBattle() {
        if (!isQueueEmpty()) {
            return;
        }
        advance: {
            if (phase != 0) {
                if (phase != 1 || !animTimeReached(lastMember, 24)) {
                    break advance;
                }
                for (int i1 = 0; i1 < GameScreen3.party.memberCount; i1++) {
                    if ((memberBattleData[i1][14] & 0xc000) == 0) {
                        setAnimState(i1, 17);
                    }
                }
                phaseCounter = 0;
                waitTicks = GameCanvas.frameRate / 8;
                int i1 = 0;
                while (true) {
                    if (i1 >= GameScreen3.party.memberCount) {
                        break;
                    }
                    if ((memberBattleData[i1][14] & 0x2020) != 0 && (memberBattleData[i1][14] & 0x8000) == 0) {
                        waitTicks = GameCanvas.frameRate / 4;
                        break;
                    }
                    i1++;
                }
            } else {
                int flags = 0;
                int dropSlot = 0;
                int itemCount = 0;
                goldEarned = 0;
                for (int i4 = 0; i4 < droppedItems.length; i4++) {
                    droppedItems[i4][0] = 0;
                    droppedItems[i4][1] = 0;
                }
                // roll a drop for every defeated enemy: items are collected, values of 240 and up are gold
                for (int i4 = 0; i4 < enemyCount; i4++) {
                    if (enemyState[i4][41] != 0) {
                        int roll = GameScreen3.random(0, 100);
                        for (int i5 = 0; i5 < dropChances.length; i5++) {
                            if (roll <= dropChances[i5]) {
                                dropSlot = 7 - i5;
                                break;
                            }
                        }
                        short drop;
                        if ((drop = GameScreen3.dropTable[(GameScreen3.enemyData[enemyGroups[enemyState[i4][27]][0] * 25 + 20] << 3) + dropSlot]) != 0) {
                            if (drop < 240) {
                                flags |= 2;
                                boolean found = false;
                                for (int i6 = 0; i6 < droppedItems.length; i6++) {
                                    if (droppedItems[i6][0] == drop) {
                                        droppedItems[i6][1]++;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    droppedItems[itemCount][0] = drop;
                                    droppedItems[itemCount][1] = 1;
                                    itemCount++;
                                }
                                continue;
                            }
                            flags |= 1;
                            goldEarned += goldValues[drop - 240];
                        }
                    }
                }
                dropFlags = flags;
                int defeated = 0;
                int levelSum = 0;
                for (int i6 = 0; i6 < enemyCount; i6++) {
                    if (enemyState[i6][41] == 1) {
                        levelSum += GameScreen3.enemyData[enemyGroups[enemyState[i6][27]][0] * 25 + 19];
                        defeated++;
                    }
                }
                averageEnemyLevel = 0;
                if (defeated > 0) {
                    averageEnemyLevel = levelSum / defeated;
                }
                for (int i6 = 0; i6 < GameScreen3.party.memberCount; i6++) {
                    gainFlags[i6] = 0;
                }
                // work out the growth of every member still standing; each bit of gainFlags marks one gain
                for (int i6 = 0; i6 < GameScreen3.party.memberCount; i6++) {
                    if ((memberBattleData[i6][14] & 0xc000) == 0) {
                        if (GameScreen3.party.members[i6].stats[8] < 10) {
                            GameScreen3.party.members[i6].stats[8]++;
                        }
                        for (int i7 = 0; i7 < 2; i7++) {
                            if (memberBattleData[i6][44] > 0) {
                                int i8 = averageEnemyLevel + memberBattleData[i6][44] + 10;
                                if (i7 == 0) {
                                    if (GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], true) + GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], false) == 0) {
                                        int i9;
                                        if ((i9 = i8 - (GameScreen3.party.members[i6].weaponExp[0] >> 8)) > 10
                                                && gainExp(GameScreen3.party.members[i6].weaponExp, 0, i9, GameScreen3.expTable[(GameScreen3.party.members[i6].weaponExp[0] >> 8) - 1], 16)) {
                                            gainFlags[i6] |= 1;
                                        }
                                        break;
                                    }
                                    if (GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], true) > 0) {
                                        int slot = GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], true);
                                        int i9;
                                        if ((i9 = i8 - (GameScreen3.party.members[i6].weaponExp[slot] >> 8)) > 10
                                                && gainExp(GameScreen3.party.members[i6].weaponExp, slot, i9, GameScreen3.expTable[(GameScreen3.party.members[i6].weaponExp[slot] >> 8) - 1], 16)) {
                                            gainFlags[i6] |= 1;
                                        }
                                    }
                                } else if (GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], false) > 0) {
                                    int slot = GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], false);
                                    int i9;
                                    if ((i9 = i8 - (GameScreen3.party.members[i6].weaponExp[slot] >> 8)) > 10
                                            && gainExp(GameScreen3.party.members[i6].weaponExp, slot, i9, GameScreen3.expTable[(GameScreen3.party.members[i6].weaponExp[slot] >> 8) - 1], 16) && (GameScreen3.equippedSlot(0,
                                            GameScreen3.party.members[i6], true) != GameScreen3.equippedSlot(0, GameScreen3.party.members[i6], false) || (gainFlags[i6] & 1) == 0)) {
                                        gainFlags[i6] |= 2;
                                    }
                                }
                            }
                        }
                        for (int i7 = 0; i7 < 16; i7++) {
                            int i8;
                            if (memberBattleData[i6][i7 + 47] > 0
                                    && (i8 = memberBattleData[i6][i7 + 47] + averageEnemyLevel + 12 - ((GameScreen3.party.members[i6].skillExp[i7] >> 8) + 10)) > 0
                                    && gainExp(GameScreen3.party.members[i6].skillExp, i7, i8, GameScreen3.expTable[(GameScreen3.party.members[i6].skillExp[i7] >> 8) - 1], 16)) {
                                gainFlags[i6] |= 4 << i7;
                            }
                        }
                        int i7;
                        if (memberBattleData[i6][45] > 0 && (i7 = memberBattleData[i6][45] + averageEnemyLevel + 7 - (GameScreen3.party.members[i6].spellExp[0] >> 8) - 10) >= 0
                                && gainExp(GameScreen3.party.members[i6].spellExp, 0, i7, 100, 15)) {
                            gainFlags[i6] |= 0x40000;
                        }
                        int i8;
                        if (memberBattleData[i6][46] > 0 && (i8 = memberBattleData[i6][46] + averageEnemyLevel + 14 - (GameScreen3.party.members[i6].spellExp[1] >> 8) - 10) >= 0
                                && gainExp(GameScreen3.party.members[i6].spellExp, 1, i8, 100, 15)) {
                            gainFlags[i6] |= 0x80000;
                        }
                        if (memberBattleData[i6][2] < GameScreen3.party.members[i6].points[0] && GameScreen3.party.members[i6].points[1] < 9999
                                && GameScreen3.random(0, 9) >= GameScreen3.party.members[i6].points[1] / (GameScreen3.party.members[i6].points[0] - memberBattleData[i6][2])) {
                            GameScreen3.party.members[i6].points[1] += GameScreen3.party.members[i6].stats[4];
                            if (GameScreen3.party.members[i6].points[1] > 9999) {
                                GameScreen3.party.members[i6].points[1] = 9999;
                            }
                            gainFlags[i6] |= 0x100000;
                        }
                        if ((gainFlags[i6] & 0x100000) == 0 && GameScreen3.party.members[i6].stats[8] >= 10 && GameScreen3.party.members[i6].points[1] < 9999) {
                            GameScreen3.party.members[i6].stats[8] = 0;
                            GameScreen3.party.members[i6].points[1] += GameScreen3.party.members[i6].stats[4];
                            if (GameScreen3.party.members[i6].points[1] > 9999) {
                                GameScreen3.party.members[i6].points[1] = 9999;
                            }
                            gainFlags[i6] |= 0x100000;
                        }
                        if (memberBattleData[i6][3] < GameScreen3.party.members[i6].points[2] && GameScreen3.party.members[i6].points[3] < 999
                                && GameScreen3.random(0, 9) >= GameScreen3.party.members[i6].points[3] / (GameScreen3.party.members[i6].points[2] - memberBattleData[i6][3])) {
                            GameScreen3.party.members[i6].points[3] += GameScreen3.party.members[i6].stats[7];
                            if (GameScreen3.party.members[i6].points[3] > 999) {
                                GameScreen3.party.members[i6].points[3] = 999;
                            }
                            gainFlags[i6] |= 0x200000;
                        }
                        if (memberBattleData[i6][44] > 0 && GameScreen3.party.members[i6].stats[2] < 99 && memberBattleData[i6][44] > GameScreen3.random(0, 45)) {
                            GameScreen3.party.members[i6].stats[2]++;
                            gainFlags[i6] |= 0x400000;
                        }
                        int lowSkillUse = 0;
                        for (int i10 = 0; i10 < 16; i10++) {
                            if (memberBattleData[i6][i10 + 47] > 0 && GameScreen3.party.members[i6].skills[i10] <= 20) {
                                lowSkillUse += memberBattleData[i6][i10 + 47];
                            }
                        }
                        if (lowSkillUse > 0 && GameScreen3.party.members[i6].stats[5] < 99 && lowSkillUse > GameScreen3.random(0, 25)) {
                            GameScreen3.party.members[i6].stats[5]++;
                            gainFlags[i6] |= 0x800000;
                        }
                        int highSkillUse = 0;
                        for (int i11 = 0; i11 < 16; i11++) {
                            if (memberBattleData[i6][i11 + 47] > 0 && GameScreen3.party.members[i6].skills[i11] >= 21 && GameScreen3.party.members[i6].skills[i11] <= 40) {
                                highSkillUse += memberBattleData[i6][i11 + 47];
                            }
                        }
                        if (highSkillUse > 0 && GameScreen3.party.members[i6].stats[6] < 99 && highSkillUse > GameScreen3.random(0, 15)) {
                            GameScreen3.party.members[i6].stats[6]++;
                            gainFlags[i6] |= 0x1000000;
                        }
                        if (memberBattleData[i6][10] / 4 != 0 && GameScreen3.party.members[i6].stats[3] < 99 && memberBattleData[i6][10] / 4 > GameScreen3.random(0, 255)) {
                            GameScreen3.party.members[i6].stats[3]++;
                            gainFlags[i6] |= 0x2000000;
                        }
                        if (GameScreen3.party.members[i6].points[0] - memberBattleData[i6][2] > 0 && GameScreen3.party.members[i6].points[1] / (GameScreen3.party.members[i6].points[0] - memberBattleData[i6][2]) != 0
                                && GameScreen3.party.members[i6].stats[4] < 99 && GameScreen3.party.members[i6].points[1] / (GameScreen3.party.members[i6].points[0] - memberBattleData[i6][2]) < GameScreen3.random(0, 9)) {
                            GameScreen3.party.members[i6].stats[4]++;
                            gainFlags[i6] |= 0x4000000;
                        }
                        if (GameScreen3.party.members[i6].points[2] - memberBattleData[i6][3] > 0 && GameScreen3.party.members[i6].points[3] / (GameScreen3.party.members[i6].points[2] - memberBattleData[i6][3]) != 0
                                && GameScreen3.party.members[i6].stats[7] < 99 && GameScreen3.party.members[i6].points[3] / (GameScreen3.party.members[i6].points[2] - memberBattleData[i6][3]) < GameScreen3.random(0, 9)) {
                            GameScreen3.party.members[i6].stats[7]++;
                            gainFlags[i6] |= 0x8000000;
                        }
                    }
                }
                for (int i6 = 0; i6 < GameScreen3.party.memberCount; i6++) {
                    if ((memberBattleData[i6][14] & 0xc000) == 0) {
                        setAnimState(i6, 16);
                        lastMember = i6;
                    }
                }
                busy = false;
            }
            phase++;
        }
        if (phase >= 2 && animState[lastMember][0] == 17 && animTimeReached(lastMember, waitTicks)) {
            for (int i1 = 0; i1 < GameScreen3.party.memberCount; i1++) {
                setAnimState(i1, 1);
            }
        }
        if (phase == 2 && phaseCounter >= 12) {
            phase++;
        }
        if (phase == 3) {
            if ((dropFlags & 1) != 0) {
                GameCanvas.setTextArg(12, "" + goldEarned);
                showNotice(1145, 18, 1);
                GameScreen3.party.gold += goldEarned;
                if (GameScreen3.party.gold > 99999999) {
                    GameScreen3.party.gold = 99999999;
                }
            }
            phase++;
            reportMember = 0;
            reportBit = 0;
        }
        // report the gains one notice at a time, member by member
        if (phase == 4) {
            if (textState == 0 || textState == 1 && textTimer <= 2) {
                for (int bit = reportBit; bit < 28; bit++) {
                    if ((gainFlags[reportMember] & 1 << reportBit) != 0) {
                        if (1 << reportBit == 1) {
                            GameCanvas.setTextArg(14, GameScreen3.party.members[reportMember].name);
                            GameCanvas.setTextArg(13, 1126 + GameScreen3.equippedSlot(0, GameScreen3.party.members[reportMember], true));
                            showNotice(268, 18, 1);
                        } else if (1 << reportBit == 2) {
                            GameCanvas.setTextArg(14, GameScreen3.party.members[reportMember].name);
                            GameCanvas.setTextArg(13, 1126 + GameScreen3.equippedSlot(0, GameScreen3.party.members[reportMember], false));
                            showNotice(268, 18, 1);
                        } else if (1 << reportBit >= 262144 && 1 << reportBit <= 134217728) {
                            GameCanvas.setTextArg(14, GameScreen3.party.members[reportMember].name);
                            GameCanvas.setTextArg(13, 1134 + reportBit - 18);
                            showNotice(267, 18, 1);
                        } else {
                            GameCanvas.setTextArg(14, GameScreen3.party.members[reportMember].name);
                            GameCanvas.setTextArg(13, GameScreen3.skillTextId(GameScreen3.party.members[reportMember].skills[reportBit - 2]));
                            showNotice(268, 18, 1);
                        }
                        reportBit++;
                        phase++;
                        return;
                    }
                    reportBit++;
                }
                reportMember++;
                reportBit = 0;
                if (reportMember >= GameScreen3.party.memberCount) {
                    phase++;
                    return;
                }
            }
        } else if (phase == 5) {
            if (GameCanvas.isKeyPressed(20512L, 20512L)) {
                textState = 0;
            }
            if (textState == 0 || textState == 1 && textTimer <= 2) {
                if (reportMember >= GameScreen3.party.memberCount) {
                    if (animState[lastMember][0] == 1) {
                        if ((dropFlags & 2) != 0) {
                            openItemScreen();
                            pendingState = 17;
                            phase = 0;
                            return;
                        }
                        exitFlag = 0;
                        changeScreen(GameScreen3.screenIndex(0, 0, 0));
                        phase = -1;
                        return;
                    }
                } else {
                    phase = 4;
                }
            }
        }
    }

    private void runMenu() {
        prevPhase = phase;
        switch (phase) {
            case 0:
                hintTextId = 274;
                GameScreen3.setWindowLayout(0, 76);
                GameScreen3.setWindowLayout(1, -1);
                phase++;
            case 1:
                if (!GameCanvas.isKeyPressed(20512L, 20512L)) {
                    return;
                }
                hintTextId = -1;
                GameScreen3.setMenuState(1, 1);
                phase++;
                GameScreen3.setSoftKeys(80, 293);
                break;
            case 2:
                {
                    int mainChoice = mainFrame.pollInput();
                    int slotChoice = cursorSlotA.pollInput();
                    if (cursorSlotA.focused && mainFrame.atBottom) {
                        mainFrame.atBottom = false;
                    }
                    if (cursorSlotA.atTop || mainChoice != -1) {
                        if (cursorSlotA.atTop) {
                            mainFrame.selectedIndex = 0;
                        }
                        mainFrame.touchMode = false;
                        cursorSlotA.touchMode = true;
                        mainFrame.focused = true;
                        cursorSlotA.focused = false;
                    }
                    if (mainFrame.focused && mainChoice >= 0) {
                        if (mainChoice == 0) {
                            boolean allFit = true;
                            for (int i4 = 0; i4 < droppedItems.length; i4++) {
                                if (droppedItems[i4][0] != 0 && !updateUnit(GameScreen3.party.inventory, droppedItems[i4])) {
                                    allFit = false;
                                }
                            }
                            if (allFit) {
                                GameScreen3.setMenuState(1, 1);
                                phase = 4;
                            } else {
                                GameScreen3.setMenuState(1, 3);
                                phase = 3;
                                hintTextId = 273;
                                GameScreen3.setWindowLayout(0, 76);
                                GameScreen3.setWindowLayout(1, -1);
                                cursorSlotA.touchMode = false;
                                cursorSlotA.focused = false;
                            }
                            GameScreen3.resetWidget(backItem);
                            refreshQueueList();
                            return;
                        }
                        GameScreen3.setMenuState(1, 2);
                        phase = 4;
                        return;
                    }
                    if (cursorSlotA.focused && slotChoice >= 0) {
                        if (droppedItems[slotChoice][0] != 0) {
                            if (!updateUnit(GameScreen3.party.inventory, droppedItems[slotChoice])) {
                                GameScreen3.setMenuState(1, 3);
                                phase = 3;
                                hintTextId = 273;
                                GameScreen3.setWindowLayout(0, 76);
                                GameScreen3.setWindowLayout(1, -1);
                                cursorSlotA.touchMode = false;
                                cursorSlotA.focused = false;
                            }
                            refreshQueueList();
                            GameScreen3.resetWidget(backItem);
                        }
                        return;
                    }
                    if (!mainFrame.atBottom && slotChoice == -1) {
                        return;
                    }
                    mainFrame.focused = false;
                    cursorSlotA.focused = true;
                    mainFrame.touchMode = true;
                    cursorSlotA.touchMode = false;
                    if (mainFrame.atBottom) {
                        mainFrame.atBottom = false;
                        cursorSlotA.selectedIndex = cursorSlotA.scrollOffset;
                        return;
                    }
                    return;
                }
            case 3:
                if (GameCanvas.isKeyPressed(8192L, 8192L)) {
                    GameScreen3.setMenuState(1, 1);
                    phase--;
                    hintTextId = -1;
                    GameScreen3.setSoftKeys(80, 293);
                    if (!mainFrame.touchMode) {
                        cursorSlotA.touchMode = true;
                        cursorSlotA.focused = false;
                        return;
                    }
                    cursorSlotA.touchMode = false;
                    cursorSlotA.focused = true;
                    mainFrame.focused = false;
                    return;
                }
                return;
            case 4:
                exitFlag = 0;
                for (int i1 = 0; i1 < droppedItems.length; i1++) {
                    if (droppedItems[i1][0] != 0) {
                        GameScreen3.setSoftKeys(80, 81);
                        // remember the focused visible widget so it can get the focus back
                        WidgetList list;
                        int index = (list = itemList).capacity - 1;
                        GridMenu focusedItem;
                        while (true) {
                            if (index < 0) {
                                focusedItem = null;
                                break;
                            }
                            if (list.items[index] != null && list.items[index].visible && list.items[index].focused) {
                                focusedItem = list.items[index];
                                break;
                            }
                            index--;
                        }
                        spareWidget = focusedItem;
                        frameBorder.setSelectedIndex(1);
                        itemList.moveToEnd(frameBorder);
                        phase = 5;
                        mainFrame.touchMode = false;
                        mainFrame.focused = false;
                        exitFlag = -1;
                        break;
                    }
                }
                if (exitFlag == 0) {
                    GameScreen3.setSoftKeys(-1, -1);
                    changeScreen(GameScreen3.screenIndex(0, 0, 0));
                    phase = -1;
                    return;
                }
                return;
            case 5:
                {
                    int result;
                    if ((result = itemList.getFirstId()) == 0) {
                        GameScreen3.setSoftKeys(-1, -1);
                        exitFlag = 0;
                        changeScreen(GameScreen3.screenIndex(0, 0, 0));
                        phase = -1;
                        return;
                    }
                    if (result != 1 && result != -2) {
                        return;
                    }
                    phase = 2;
                    frameBorder.visible = false;
                    itemList.moveToEnd(spareWidget);
                    if (spareWidget == backItem) {
                        GameScreen3.setSoftKeys(-1, 293);
                    } else {
                        GameScreen3.setSoftKeys(80, 293);
                    }
                    spareWidget.focused = true;
                    if (mainFrame != spareWidget) {
                        mainFrame.touchMode = true;
                        return;
                    }
                    break;
                }
            default:
                return;
        }
        cursorSlotA.touchMode = true;
    }

    private static void setAnimState(int member, int state) {
        animState[member][0] = (short) state;
        animState[member][2] = 0;
        switch (animState[member][0]) {
            case 1:
                if ((memberBattleData[member][14] & 0x8000) != 0) {
                    animState[member][1] = 12;
                } else if ((memberBattleData[member][14] & 0x4000) != 0) {
                    animState[member][1] = 23;
                } else if ((memberBattleData[member][14] & 0x40) != 0) {
                    animState[member][1] = 11;
                } else if ((memberBattleData[member][14] & 8) != 0) {
                    animState[member][1] = 11;
                } else if ((memberBattleData[member][14] & 0x80) != 0) {
                    animState[member][1] = 14;
                } else if (memberBattleData[member][21] == 254) {
                    animState[member][1] = 15;
                } else if ((memberBattleData[member][14] & 0xdfdf) == 0 && memberBattleData[member][41] != 1) {
                    if (memberBattleData[member][21] != 0 && memberBattleData[member][21] != 41) {
                        if (memberBattleData[member][21] <= 40) {
                            animState[member][1] = 20;
                        } else {
                            animState[member][1] = 10;
                        }
                    } else {
                        animState[member][1] = 13;
                    }
                } else {
                    animState[member][1] = 11;
                }
                animState[member][4] = 0;
                return;
            case 2:
            case 3:
            case 5:
            case 17:
                animState[member][1] = 14;
                animState[member][4] = 0;
                return;
            case 4:
            case 6:
                animState[member][1] = 15;
                animState[member][4] = 0;
                return;
            case 7:
            case 8:
            case 9:
                switch (attackKind) {
                    case 0:
                        animState[member][1] = 38;
                        animState[member][1] += animState[member][0] - 7;
                        break;
                    case 1:
                        animState[member][1] = 44;
                        animState[member][1] += animState[member][0] - 7;
                        break;
                    case 2:
                        animState[member][1] = 50;
                        break;
                    case 3:
                    case 5:
                        animState[member][1] = 52;
                        break;
                    case 4:
                        animState[member][1] = 18;
                        break;
                    default:
                        break;
                }
                animState[member][4] = 0;
                return;
            case 10:
            case 11:
            case 12:
                switch (attackKind) {
                    case 0:
                        animState[member][1] = 41;
                        animState[member][1] += animState[member][0] - 10;
                        break;
                    case 1:
                        animState[member][1] = 47;
                        animState[member][1] += animState[member][0] - 10;
                        break;
                    case 2:
                        animState[member][1] = 51;
                        break;
                    case 3:
                    case 5:
                        animState[member][1] = 53;
                        break;
                    case 4:
                        animState[member][1] = 19;
                        break;
                    default:
                        break;
                }
                animState[member][4] = 0;
                return;
            case 13:
                if ((memberBattleData[member][14] & 0x2000) != 0) {
                    animState[member][1] = 10;
                    animState[member][4] = 0;
                    return;
                }
                animState[member][3] = 19;
                animState[member][4] = 1;
                return;
            case 14:
                if ((memberBattleData[member][14] & 0x2000) != 0) {
                    animState[member][1] = 10;
                    animState[member][4] = 0;
                    return;
                }
                animState[member][3] = 21;
                animState[member][4] = 1;
                return;
            case 15:
                animState[member][1] = 17;
                animState[member][4] = 0;
                return;
            case 16:
                animState[member][1] = 22;
                animState[member][4] = 0;
                return;
            case 19:
                animState[member][1] = 21;
                animState[member][4] = 0;
                break;
            default:
                break;
        }
    }

    private static boolean animTimeReached(int member, int ticks) {
        if (animState[member][2] >= ticks) {
            return true;
        }
        return false;
    }
}
