public final class BattleMenu extends GameScreen3 {
    public static int state;
    private static int returnState;
    public static boolean active;
    private static int phase;
    private static Sprite fxSprite;
    private static short[][] memberStats = new short[4][63];
    private static short[][] enemyStats = new short[8][42];
    private static int enemyCount;
    private static boolean autoTarget;
    private static int actionIndex;
    private static int currentActor;
    private static short[][] battleEffects = new short[2][9];
    private static short[][][] animFrames = new short[2][12][7];
    private static short[] flashState = new short[3];
    private static int[] actionData = new int[20];
    private static int inputLock;
    private static short[] skillRates = new short[8];
    private static int pendingAction = -1;
    private static int selectedIndex2;
    private static boolean autoAdvance;
    private static int attackPowerA;
    private static int attackPowerB;
    private static boolean critical;
    private static int dialogTimer;
    private static int dialogY;
    private static int dialogType;
    private static int fadeDir;
    private static int fadeMode;
    private static int dialogId;
    public static GridMenu canvas;
    public static boolean paused;
    static int counter;

    // Picks or re-picks the target stored in stats[24] for the unit about to act.
    private void updateTarget(short[] stats) {
        if (stats[21] != 255) {
            if ((stats[14] & 0x80) != 0) {
                if (stats[1] == 0) {
                    int target;
                    if ((target = pickMemberTarget(false)) == -1) {
                        stats[21] = 255;
                    } else {
                        stats[24] = (short) target;
                        stats[21] = 0;
                    }
                } else {
                    int enemy;
                    if ((enemy = pickEnemyTarget(false)) == -1) {
                        stats[21] = 255;
                    } else {
                        stats[24] = (short) (enemy + 4);
                        stats[21] = 0;
                    }
                }
            } else if (stats[1] != 0 && stats[21] == 1 && stats[3] < enemyStats[currentActor - 4][33]) {
                if (!canEnemyAct(stats[0] - 4)) {
                    stats[21] = 255;
                } else {
                    int target;
                    if ((target = pickMemberTarget(true)) == -1) {
                        stats[21] = 255;
                    } else {
                        stats[24] = (short) target;
                        stats[21] = 0;
                    }
                    if (target != -1 && memberStats[target][45] < 100) {
                        memberStats[target][45]++;
                    }
                }
            }
        }
        if ((stats[14] & 0xc048) != 0) {
            stats[21] = 255;
            return;
        }
        if (stats[21] >= 254) {
            return;
        }
        if (stats[1] == 0) {
            short[] unit = stats;
            if (stats[24] != 4096 && unit[24] != 8192) {
                if (unit[24] < 4) {
                    if ((memberStats[unit[24]][14] & 0xc000) == 0) {
                        return;
                    }
                } else if ((enemyStats[unit[24] - 4][14] & 0xc000) == 0) {
                    return;
                }
                if (unit[21] == 0) {
                    unit[24] = (short) (pickEnemyTarget(true) + 4);
                    return;
                }
                if (unit[21] <= 40) {
                    int flags;
                    if (((flags = targetFlags(unit[21])) & 2) == 0) {
                        if ((flags & 1) != 0) {
                            unit[24] = unit[0];
                            return;
                        }
                        unit[24] = (short) (pickEnemyTarget(false) + 4);
                        return;
                    }
                    if (unit[24] >= 4) {
                        unit[24] = unit[0];
                    }
                    return;
                }
                if (unit[21] == 41) {
                    int sprite = resolveSprite((int) unit[42]);
                    if (skillRates[6] == 2) {
                        unit[24] = (short) (pickEnemyTarget(false) + 4);
                        return;
                    }
                    if (skillRates[6] == 7 && sprite != 48 && sprite != 76) {
                        unit[24] = (short) pickMemberTarget(false);
                    }
                }
                return;
            }
            return;
        }
        short[] unit = stats;
        if (stats[24] != 4096 && unit[24] != 8192) {
            if (unit[24] < 4) {
                if ((memberStats[unit[24]][14] & 0xc000) == 0) {
                    return;
                }
            } else if ((enemyStats[unit[24] - 4][14] & 0x8000) == 0) {
                return;
            }
            unit[24] = (short) pickMemberTarget(unit[21] == 0);
            if (unit[24] == -1) {
                unit[21] = 255;
            }
            return;
        }
    }

    // Escape attempt: on success the whole party leaves, otherwise the turn is lost.
    private static void runEscape() {
        switch (phase) {
            case 0:
                setPose(currentActor, 4);
                phase++;
                return;
            case 1:
                if (isPoseDone(currentActor, 2)) {
                    setPose(currentActor, 1);
                    phase++;
                    return;
                }
                break;
            case 2:
                if (memberStats[currentActor][10] > GameScreen3.randomRange(0, 100) && !autoTarget) {
                    for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                        if ((memberStats[i][14] & 0xc000) == 0) {
                            setPose(i, 4);
                        }
                    }
                    phase = 100;
                    return;
                }
                setPose(currentActor, 3);
                phase = 200;
                return;
            case 100:
                if (isPoseDone(currentActor, 10)) {
                    pendingAction = 0;
                    setDialogId(GameScreen3.nextDialogId(0, 0, 0));
                    phase = -1;
                    return;
                }
                break;
            case 200:
                if (isPoseDone(currentActor, 2)) {
                    memberStats[currentActor][21] = 255;
                    setPose(currentActor, 1);
                    actionIndex++;
                    state = 12;
                }
                break;
            default:
                break;
        }
    }

    private static void runPartyRetreat() {
        switch (phase) {
            case 0:
                for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                    if ((memberStats[i][14] & 0xc000) == 0) {
                        setPose(i, 3);
                        selectedIndex2 = i;
                        GameScreen3.party.members[i].flags[0] &= 0xbf;
                    }
                }
                phase++;
                return;
            case 1:
                if (isPoseDone(selectedIndex2, 2)) {
                    for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                        setPose(i, 1);
                    }
                    state = 1;
                }
                break;
            default:
                break;
        }
    }

    private void runEnemyAction() {
        switch (phase) {
            case 0:
                dialogId = GameScreen3.nextDialogId(0, 0, 0);
                fadeMode = 0;
                phase++;
                return;
            case 1:
                phase++;
                return;
            case 2:
                actionData[0] = currentActor;
                actionData[1] = enemyStats[currentActor - 4][24];
                actionData[2] = 0;
                actionData[11] = 0;
                loadActionParams(enemyStats[currentActor - 4]);
                selectEnemy(currentActor - 4);
                if (GameScreen3.actionParams[0] != 58 && GameScreen3.actionParams[0] != 69) {
                    setTextBuffer(new StringBuffer().append(GameScreen3.getText(GameScreen3.actionParams[0])).append(GameScreen3.actionParams[2]).toString());
                } else {
                    setTextBuffer(new StringBuffer().append(GameScreen3.getText(GameScreen3.actionParams[0])).append("1").toString());
                }
                dialogTimer = -1;
                dialogType = enemyStats[currentActor - 4][24];
                if (enemyStats[currentActor - 4][3] >= 0 && (enemyStats[currentActor - 4][14] & 0x1010) == 0) {
                    attackPowerB = 0;
                    attackPowerA = 0;
                    critical = false;
                    enemyStats[currentActor - 4][3] -= GameScreen3.actionParams[2];
                    if (enemyStats[currentActor - 4][3] < 0) {
                        enemyStats[currentActor - 4][3] = 0;
                    }
                    if (enemyStats[currentActor - 4][24] <= 3) {
                        prepareTarget(memberStats[enemyStats[currentActor - 4][24]]);
                        updateUnit(enemyStats[currentActor - 4], memberStats[enemyStats[currentActor - 4][24]]);
                    } else if (enemyStats[currentActor - 4][24] <= 11) {
                        prepareTarget(enemyStats[enemyStats[currentActor - 4][24] - 4]);
                        updateUnit(enemyStats[currentActor - 4], enemyStats[enemyStats[currentActor - 4][24] - 4]);
                    } else if (enemyStats[currentActor - 4][24] == 4096) {
                        for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                            if ((memberStats[i][14] & 0xc000) == 0 || (targetFlags(GameScreen3.actionParams[0]) & 2) != 0) {
                                prepareTarget(memberStats[i]);
                                updateUnit(enemyStats[currentActor - 4], memberStats[i]);
                            }
                        }
                    } else {
                        for (int i = 0; i < enemyCount; i++) {
                            if ((enemyStats[i][14] & 0x8000) == 0) {
                                prepareTarget(enemyStats[i]);
                                updateUnit(enemyStats[currentActor - 4], enemyStats[i]);
                            }
                        }
                    }
                    finishAction(enemyStats[currentActor - 4]);
                    autoAdvance = false;
                    if (GameScreen3.actionParams[0] != 67) {
                        fadeDir = 1;
                    }
                    phase++;
                    return;
                }
                phase = 1000;
                return;
            case 3:
                if (flashState[1] == 0) {
                    inputLock = 0;
                    if (GameScreen3.actionParams[0] == 16) {
                        Screen.openArchive("fx", Screen.basePath);
                        fxSprite = GameScreen3.loadSprite(69, 50, 51);
                        Screen.closeArchive();
                        battleEffects[0][7] = 1;
                        startEffects();
                        dialogTimer = 0;
                        dialogY = Screen.height - 66 - 40;
                        phase = 7000;
                        return;
                    }
                    setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][24], 0);
                    startEffects();
                    if (GameScreen3.actionParams[0] == 36) {
                        setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][0], 1);
                        phase = 5000;
                        return;
                    }
                    if (GameScreen3.actionParams[0] != 5 && GameScreen3.actionParams[0] != 6) {
                        phase = 100;
                        return;
                    }
                    phase = 6000;
                    return;
                }
                break;
            case 100:
                if (battleEffects[0][5] == 0) {
                    if (battleEffects[0][0] == 24) {
                        GameScreen3.playSound(1, 27);
                    }
                    if (GameScreen3.actionParams[0] != 67) {
                        int i = 0;
                        fadeDir = 2;
                    }
                    battleEffects[0][7] = 0;
                    phase = 300;
                    return;
                }
                break;
            case 300:
                if (fadeDir == 0) {
                    for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                        if (memberStats[i][37] != 0) {
                            applyStatusChange(i, memberStats[i][37], memberStats[i][14]);
                            memberStats[i][38] = memberStats[i][37];
                            memberStats[i][39] |= memberStats[i][37];
                            memberStats[i][37] = 0;
                        }
                    }
                    dialogTimer = -1;
                    autoAdvance = true;
                    phase = 500;
                    return;
                }
                break;
            case 500:
                if (enemyStats[currentActor - 4][24] == 8192) {
                    for (int i = 0; i < animFrames.length; i++) {
                        for (int k = 0; k < enemyCount; k++) {
                            animFrames[i][enemyStats[k][0]][2] -= enemyStats[k][29];
                        }
                    }
                }
                resetEffectFlags();
                phase = 800;
                return;
            case 800:
                if (allEffectsDone()) {
                    actionIndex++;
                    state = 12;
                    return;
                }
                break;
            case 1000:
                if (flashState[1] == 0) {
                    inputLock = 0;
                    actionIndex++;
                    if (GameScreen3.actionParams[0] != 67) {
                        fadeDir = 2;
                    }
                    state = 12;
                    return;
                }
                break;
            case 5000:
                if (battleEffects[0][5] == 0) {
                    setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][24], 0);
                    setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][0], 1);
                    battleEffects[0][7] = 0;
                    phase = 100;
                    return;
                }
                break;
            case 6000:
                if (battleEffects[0][5] == 0) {
                    setupCommand(21, 4, enemyStats[currentActor - 4][0], 0);
                    phase = 100;
                    return;
                }
                break;
            case 7000:
                if (dialogTimer == 0) {
                    GameScreen3.playSound(1, 37);
                }
                dialogY -= 5;
                if (++dialogTimer >= 13) {
                    setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][24], 0);
                    phase = 100;
                }
                break;
            default:
                break;
        }
    }

    // End-of-round status handling: timed statuses may wear off, damaging ones hurt.
    private static void runStatusTick() {
        switch (phase) {
            case 0:
                for (int i = 0; i < animFrames.length; i++) {
                    for (int k = 0; k < animFrames[i].length; k++) {
                        animFrames[i][k][0] = 5;
                    }
                }
                for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                    if ((memberStats[i][15] & 0xc000) == 0) {
                        short before = memberStats[i][15];
                        int bit = 4;
                        int chance = 70;
                        for (int n = 0; n < 6; n++) {
                            if ((memberStats[i][15] & bit) != 0 && chance > GameScreen3.randomRange(1, 100)) {
                                memberStats[i][15] &= 65535 - bit;
                            }
                            bit <<= 1;
                            chance -= 10;
                        }
                        if (memberStats[i][15] != before) {
                            setPose(i, 1);
                        }
                    }
                }
                for (int i = 0; i < enemyCount; i++) {
                    if ((enemyStats[i][15] & 0x8000) == 0) {
                        int bit = 4;
                        int chance = 70;
                        for (int n = 0; n < 6; n++) {
                            if ((enemyStats[i][15] & bit) != 0 && chance > GameScreen3.randomRange(1, 100)) {
                                enemyStats[i][15] &= 65535 - bit;
                            }
                            bit <<= 1;
                            chance -= 10;
                        }
                    }
                }
                for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                    if ((memberStats[i][15] & 0xc000) == 0) {
                        int damage = -1;
                        if ((memberStats[i][15] & 4) != 0) {
                            damage = GameScreen3.randomRange(0, 2);
                        }
                        if ((memberStats[i][15] & 0x400) != 0) {
                            damage = GameScreen3.randomRange(2, 4);
                        }
                        if (damage != -1) {
                            memberStats[i][2] -= (short) damage;
                            if (memberStats[i][2] < 0) {
                                memberStats[i][2] = 0;
                            }
                            setEffectSlot(memberStats[i], 0, 4, (short) damage, 0);
                        }
                    }
                }
                for (int i = 0; i < enemyCount; i++) {
                    if ((enemyStats[i][15] & 0x8000) == 0) {
                        int damage = 0;
                        if ((enemyStats[i][15] & 4) != 0) {
                            damage = 0 + GameScreen3.randomRange(0, 2);
                        }
                        if ((enemyStats[i][15] & 0x400) != 0) {
                            damage += GameScreen3.randomRange(2, 4);
                        }
                        if (damage != 0) {
                            enemyStats[i][2] -= (short) damage;
                            if (enemyStats[i][2] < 0) {
                                enemyStats[i][2] = 0;
                            }
                            setEffectSlot(enemyStats[i], 0, 0, (short) damage, enemyStats[i][29]);
                        }
                    }
                }
                resetEffectFlags();
                phase++;
            case 1:
                if (allEffectsDone()) {
                    returnState = state;
                    state = 13;
                    finishTurn();
                }
                break;
            default:
                break;
        }
    }
}
