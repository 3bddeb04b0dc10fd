public final class BattleMenu extends GameScreen3 {
    public static int mode;
    public static boolean busy;
    private static short[][] battlers = new short[8][42];
    private static short[][] enemySlots = new short[4][6];
    private static int absorbedTotal;
    private static int drainedTotal;
    private static boolean swapDone;
    private static boolean cureFailed;
    public static GridMenu menu;
    public static boolean finished;
    static int counter;

    // Applies the current skill effect (type in skillParams[1]) from the caster to the target.
    private void applyEffect(short[] caster, short[] target) {
        if (GameScreen3.skillParams[0] <= 20 && (target[39] & 2) == 2) {
            if (target[23] > GameScreen3.skillParams[2]) {
                pushResult(target, 0, 3, 0, 0);
                return;
            }

            target[23] = 0;
            if (target[1] == 0) {
                target[39] &= -3;
                if (target[38] == 2) {
                    target[40] = 1;
                }
            }
        }

        if (target[1] == 1 && (target[30] & GameScreen3.skillParams[5]) != 0) {
            int heal = rollHeal();
            target[2] += heal;
            clampHp(target);
            pushResult(target, 0, 1, heal, 0);
        } else {
            switch (GameScreen3.skillParams[1]) {
                case 1:
                    dealDamage(target);
                    break;
                case 2: {
                    if (target[1] == 1 && (enemySlots[target[27]][2] & 128) != 0) {
                        int damage = rollDamage();
                        target[2] -= damage;
                        clampHp(target);
                        pushResult(target, 0, 0, damage, 0);
                        return;
                    }

                    int heal = rollHeal();
                    target[2] += heal;
                    clampHp(target);
                    pushResult(target, 0, 1, heal, 0);
                    break;
                }
                case 3:
                    applyDeathStatus(target);
                    break;
                case 4:
                    if (GameScreen3.attackLevel() - GameScreen3.defenseLevel() > 0) {
                        target[15] |= GameScreen3.skillParams[6];
                        if (target[1] == 1 && (target[15] & 32) != 0) {
                            target[2] = 0;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                case 5: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin > 0) {
                        int speed = 20 - margin;
                        if (speed < 1) {
                            speed = 1;
                        }

                        if (speed >= target[20]) {
                            pushResult(target, 0, 3, 0, 0);
                            return;
                        }

                        target[20] = (short) speed;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 16;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 6: {
                    int power = GameScreen3.attackLevel();
                    if (power > 0) {
                        int speed = power + 20;
                        if (speed <= target[20]) {
                            pushResult(target, 0, 3, 0, 0);
                            return;
                        }

                        target[20] = (short) speed;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 64;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 7: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin > 0) {
                        target[22] += margin * GameScreen3.skillParams[4];
                        if (target[22] > 255) {
                            target[22] = 255;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 8: {
                    int count = GameScreen3.skillLevel() + 1;
                    if (count > 8) {
                        count = 8;
                    }

                    int bits = target[14] >> 8 & 255;
                    int bit = 1;

                    for (int index = 0; index < count; ++index) {
                        if ((bits & bit) != 0) {
                            bits &= 255 - bit;
                        }

                        bit <<= 1;
                    }

                    int remaining = bits << 8;
                    if ((target[14] & 0x4000) != 0) {
                        if ((remaining & 0x4000) == 0) {
                            target[21] = 255;
                        } else {
                            pushResult(target, 0, 3, 0, 0);
                        }
                    } else if ((target[14] & '\u8000') != 0) {
                        if ((remaining & '\u8000') == 0) {
                            target[2] = 1;
                            pushResult(target, 0, 1, 1, 0);
                            target[21] = 255;
                        } else {
                            pushResult(target, 0, 3, 0, 0);
                        }
                    }

                    int updated = remaining + (target[14] & 255);
                    if (target[14] == updated) {
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    target[15] = (short) updated;
                    break;
                }
                case 9: {
                    int level = GameScreen3.skillLevel();
                    if ((target[14] & '\uc000') == 0) {
                        int count = level + 2;
                        if (count > 8) {
                            count = 8;
                        }

                        int bits = target[14] & 255;
                        int bit = 1;
                        int cured = 0;

                        for (int index = 0; index < count; ++index) {
                            if ((bits & bit) != 0) {
                                bits &= 255 - bit;
                                cured |= bit;
                            }

                            bit <<= 1;
                        }

                        if ((cured & 200) != 0) {
                            target[21] = 255;
                        }

                        if (cured == 0) {
                            pushResult(target, 0, 3, 0, 0);
                            return;
                        }

                        target[15] = (short) ((target[14] & '\uff00') + (bits & 255));
                    }
                    break;
                }
                case 10: {
                    int level = GameScreen3.skillLevel();
                    if (level == 0) {
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    int amount = level * GameScreen3.skillParams[4];
                    target[13] += amount;
                    if (target[13] > 255) {
                        target[13] = 255;
                    }

                    if (target[1] == 0) {
                        target[40] = 0;
                        target[37] = 4;
                    }
                    break;
                }
                case 11: {
                    int level = GameScreen3.skillLevel();
                    if (level < 0) {
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    int count = level + 1;
                    if (count > 8) {
                        count = 8;
                    }

                    int bit = 1;

                    for (int index = 0; index < count; ++index) {
                        target[18] |= bit;
                        bit <<= 1;
                    }

                    if (target[1] == 0) {
                        target[40] = 0;
                        target[37] = 1;
                    }
                    break;
                }
                case 12: {
                    int count = GameScreen3.skillLevel() + 1;
                    if (count > 8) {
                        count = 8;
                    }

                    int flags = target[1] == 1 ? 1 : typeFlags(GameScreen3.party.members[target[0]]);
                    if ((flags & 1) != 0) {
                        int value = target[7];
                        int bit = 1;

                        for (int index = 0; index < count; ++index) {
                            if ((value & 255 & (bit & 255)) == 0) {
                                value = value & '\uff00' | (value & 255 | bit & 255);
                            }

                            bit <<= 1;
                        }

                        target[7] = (short) value;
                    }

                    if ((flags & 16) != 0) {
                        int value = target[32];
                        int bit = 1;

                        for (int index = 0; index < count; ++index) {
                            if ((value & 255 & (bit & 255)) == 0) {
                                value = value & '\uff00' | (value & 255 | bit & 255);
                            }

                            bit <<= 1;
                        }

                        target[32] = (short) value;
                    }

                    if (target[1] == 0) {
                        target[40] = 0;
                        target[37] = 128;
                    }
                    break;
                }
                case 13: {
                    int attack = GameScreen3.attackLevel();
                    int count = attack - GameScreen3.defenseLevel();
                    int bit = 1;
                    if (count < 0) {
                        cureFailed = true;
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    count = count + 1;
                    if (count > 8) {
                        count = 8;
                    }

                    int value = target[18];

                    for (int index = 0; index < count; ++index) {
                        if ((value & 255 & (bit & 255)) != 0) {
                            value = value & '\uff00' | value & 255 & 255 - (bit & 255) & 255;
                        }

                        bit <<= 1;
                    }

                    if (value == 0 && target[1] == 0) {
                        target[39] &= 254;
                        target[40] = 1;
                    }

                    target[18] = (short) value;
                    break;
                }
                case 14: {
                    int level = GameScreen3.skillLevel();
                    if (level > 0) {
                        if (target[1] == 0 && typeFlags(GameScreen3.party.members[target[0]]) == 17) {
                            level <<= 1;
                        }

                        int value = target[9] + level;
                        if (value > 255) {
                            pushResult(target, 0, 3, 0, 0);
                        }

                        target[9] = (short) value;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 256;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 15: {
                    int value = target[11] + GameScreen3.skillLevel();
                    if (value > 255) {
                        value = 255;
                        pushResult(target, 0, 3, 0, 0);
                    } else if (target[1] == 0) {
                        target[40] = 0;
                        target[37] = 8;
                    }

                    target[11] = (short) value;
                    break;
                }
                case 16: {
                    if (target[1] == 1 && (enemySlots[target[27]][2] & 128) != 0) {
                        applyDeathStatus(target);
                        return;
                    }

                    if ((target[14] & '\u8000') == 0) {
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    target[15] &= 32767;
                    target[21] = 255;
                    int shift = caster[24] >= 4096 ? 1 : 0;
                    short maxHp;
                    if (target[1] == 1) {
                        maxHp = GameScreen3.enemyStatTable[enemySlots[target[0] - 4][0] * 25 + 2];
                    } else {
                        maxHp = GameScreen3.party.members[target[0]].baseStats[1];
                    }

                    int base = maxHp / (17 - GameScreen3.skillParams[2]) >> shift;
                    int random = GameScreen3.randomInt(0, '\uffff');
                    int spread = (maxHp / 16 >> shift) + 1;
                    int revived = base + random % spread;
                    if (revived > maxHp) {
                        revived = maxHp;
                    } else if (revived == 0) {
                        revived = 1;
                    }

                    target[2] = (short) revived;
                    pushResult(target, 0, 1, revived, 0);
                    break;
                }
                case 17: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin < 0) {
                        margin = 0;
                    }

                    short previous = target[3];
                    target[3] = (short) (target[3] / (margin + 1));
                    pushResult(target, 0, 4, previous - target[3], 0);
                    break;
                }
                case 18:
                    if (caster[0] != target[0]) {
                        if (GameScreen3.attackLevel() - GameScreen3.defenseLevel() > 0) {
                            short casterMaxHp = caster[1] == 1 ? GameScreen3.enemyStatTable[enemySlots[battlers[caster[0] - 4][27]][0] * 25 + 2] : GameScreen3.party.members[caster[0]].baseStats[1];
                            short casterMaxMp = caster[1] == 1 ? GameScreen3.enemyStatTable[enemySlots[battlers[caster[0] - 4][27]][0] * 25 + 3] : GameScreen3.party.members[caster[0]].baseStats[3];
                            short targetMaxHp = target[1] == 1 ? GameScreen3.enemyStatTable[enemySlots[battlers[target[0] - 4][27]][0] * 25 + 2] : GameScreen3.party.members[target[0]].baseStats[1];
                            short targetMaxMp = target[1] == 1 ? GameScreen3.enemyStatTable[enemySlots[battlers[target[0] - 4][27]][0] * 25 + 3] : GameScreen3.party.members[target[0]].baseStats[3];
                            short saved = target[2];
                            target[2] = caster[2];
                            if (target[2] > targetMaxHp) {
                                target[2] = targetMaxHp;
                            }

                            caster[2] = saved;
                            if (caster[2] > casterMaxHp) {
                                caster[2] = casterMaxHp;
                            }

                            saved = target[3];
                            target[3] = caster[3];
                            if (target[3] > targetMaxMp) {
                                target[3] = targetMaxMp;
                            }

                            caster[3] = saved;
                            if (caster[3] > casterMaxMp) {
                                caster[3] = casterMaxMp;
                            }

                            swapDone = true;
                            pushResult(caster, 0, 5, 0, 0);
                            return;
                        }

                        if (!swapDone) {
                            pushResult(caster, 0, 3, 0, 0);
                        }

                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                case 19: {
                    int amount = rollDamage();
                    int reversed = 0;
                    if (target[1] == 1 && (enemySlots[target[27]][2] & 128) != 0) {
                        reversed = 1;
                    }

                    if (reversed != 0) {
                        int gained = amount << 1;
                        if (caster[2] < gained) {
                            gained = caster[2];
                        }

                        absorbedTotal += gained;
                        target[2] += gained;
                        clampHp(target);
                        pushResult(target, 0, 1, gained, 0);
                        return;
                    }

                    if (target[2] < amount) {
                        amount = target[2];
                    }

                    drainedTotal += amount;
                    target[2] -= amount;
                    clampHp(target);
                    pushResult(target, 0, 0, amount, 0);
                    break;
                }
                case 20: {
                    int amount = rollDamage();
                    int reversed = 0;
                    if (target[1] == 1 && (enemySlots[target[27]][2] & 128) != 0) {
                        reversed = 1;
                    }

                    if (reversed != 0) {
                        int gained = amount << 1;
                        if (caster[3] < gained) {
                            gained = caster[3];
                        }

                        absorbedTotal += gained;
                        target[3] += gained;
                        clampMp(target);
                        pushResult(target, 0, 2, gained, 0);
                        return;
                    }

                    if (target[3] < amount) {
                        amount = target[3];
                    }

                    drainedTotal += amount;
                    target[3] -= amount;
                    clampHp(target);
                    pushResult(target, 0, 4, amount, 0);
                    break;
                }
                case 21:
                    raiseGuard(target);
                    break;
                case 22: {
                    int level = GameScreen3.skillLevel();
                    if (level > target[23]) {
                        target[23] = (short) level;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 2;
                        }
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 23:
                    if (GameScreen3.skillLevel() > 0) {
                        target[15] &= (GameScreen3.skillParams[6] << 8) + 255;
                    } else {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                case 24: {
                    int level = GameScreen3.skillLevel();
                    int power = GameScreen3.skillParams[2] + level;
                    if (target[1] == 1 && (GameScreen3.skillParams[5] & enemySlots[target[27]][2]) != 0) {
                        power = 0;
                    }

                    int damage = GameScreen3.calcDamage(power, GameScreen3.skillParams[4], 0);
                    if (target[1] == 1 && (GameScreen3.skillParams[6] & enemySlots[target[27]][2]) != 0) {
                        damage <<= 1;
                    }

                    target[2] -= damage;
                    clampHp(target);
                    pushResult(target, 0, 0, damage, 0);
                    break;
                }
                case 25: {
                    int hit = 0;
                    if (target[1] == 1 && (enemySlots[target[27]][2] & 128) != 0) {
                        int damage = rollDamage();
                        target[2] -= damage;
                        clampHp(target);
                        hit = 1;
                        pushResult(target, 0, 0, damage, 0);
                    }

                    if (hit == 0) {
                        pushResult(target, 0, 3, 0, 0);
                    }
                    break;
                }
                default:
                    break;
                case 27:
                    if ((target[14] & '\uc000') == 0) {
                        short maxHp;
                        short maxMp;
                        if (target[1] == 1) {
                            maxHp = GameScreen3.enemyStatTable[enemySlots[target[0] - 4][0] * 25 + 2];
                            maxMp = GameScreen3.enemyStatTable[enemySlots[target[0] - 4][0] * 25 + 3];
                        } else {
                            maxHp = GameScreen3.party.members[target[0]].baseStats[1];
                            maxMp = GameScreen3.party.members[target[0]].baseStats[3];
                        }

                        int hpGain = maxHp - target[2];
                        int mpGain = maxMp - target[3];
                        target[2] = maxHp;
                        target[3] = maxMp;
                        pushResult(target, 0, 1, hpGain, 0);
                        pushResult(target, 1, 2, mpGain, 10);
                    }
                    break;
                case 28: {
                    int total = 0;
                    boolean weakened = false;
                    int memberIndex = caster[0];
                    if (caster[24] >= 4096) {
                        if (caster[24] == 4096) {
                            weakened = countWithFlags(49152) >= 2;
                        } else if (caster[24] == 8192) {
                            weakened = countAllies() >= 2;
                        }

                        if (caster[21] == 41) {
                            weakened = true;
                        }
                    }

                    int index;
                    for (index = 0; index < GameScreen3.party.members[memberIndex].skillLevels.length; ++index) {
                        total += GameScreen3.party.members[memberIndex].skillLevels[index] >> 8;
                    }

                    for (index = 0; index < GameScreen3.party.members[memberIndex].equipLevels.length; ++index) {
                        if (GameScreen3.party.members[memberIndex].equipFlags[index] != 0) {
                            total += GameScreen3.party.members[memberIndex].equipLevels[index] >> 8;
                        }
                    }

                    int power = total / (GameScreen3.party.members[memberIndex].skillLevels.length + GameScreen3.party.members[memberIndex].equipLevels.length);
                    power = power * 15 / 10;
                    power *= power;
                    if (power == 0) {
                        power = 1;
                    }

                    power *= GameScreen3.skillParams[2];
                    int range = power + 100;
                    if (weakened) {
                        range /= 4;
                    }

                    int damage = GameScreen3.calcDamage(1, range, 0);
                    target[2] -= damage;
                    clampHp(target);
                    pushResult(target, 0, 0, damage, 0);
                    break;
                }
                case 29: {
                    int damage = GameScreen3.calcDamage(GameScreen3.skillParams[2], GameScreen3.skillParams[4], target[13]);
                    target[2] -= damage;
                    clampHp(target);
                    pushResult(target, 0, 0, damage, 0);
                    caster[2] = 0;
                    break;
                }
                case 30: {
                    int heal = rollHeal();
                    target[3] += heal;
                    clampMp(target);
                    pushResult(target, 0, 2, heal, 0);
                    break;
                }
                case 31:
                    if (target[1] == 1) {
                        pushResult(target, 0, 3, 0, 0);
                        return;
                    }

                    if (GameScreen3.skillParams[6] == 0) {
                        target[34] = GameScreen3.skillParams[5];
                        if (target[1] == 0) {
                            target[37] = 512;
                        }
                    } else {
                        target[35] = GameScreen3.skillParams[5];
                        if (target[1] == 0) {
                            target[37] = 1024;
                        }
                    }
                    break;
                case 32:
                    if (target[10] > 0) {
                        target[10] = (short) (target[10] - 1);
                    }

                    raiseGuard(target);
                    break;
                case 33:
                    dealDamage(target);
            }
        }

    }

    private static void dealDamage(short[] battler) {
        int damage = rollDamage();
        battler[2] -= damage;
        clampHp(battler);
        pushResult(battler, 0, 0, damage, 0);
    }

    private static void applyDeathStatus(short[] battler) {
        int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
        int mask;
        if (margin > 0) {
            battler[15] |= GameScreen3.skillParams[6] << 8;
            if (battler[1] == 0) {
                mask = 32768;
            } else {
                mask = 57344;
            }

            if ((battler[15] & mask) != 0) {
                battler[2] = 0;
            }
        } else {
            pushResult(battler, 0, 3, 0, 0);
        }

    }

    private static void raiseGuard(short[] battler) {
        int level = GameScreen3.skillLevel();
        int amount;
        if ((amount = level * GameScreen3.skillParams[4]) == 0) {
            pushResult(battler, 0, 3, 0, 0);
        } else {
            int flags = battler[1] == 1 ? 1 : typeFlags(GameScreen3.party.members[battler[0]]);
            if ((flags & 1) != 0) {
                battler[6] += amount;
                if (battler[6] > 255) {
                    battler[6] = 255;
                }

                if (battler[1] == 0) {
                    battler[40] = 0;
                    battler[37] = 32;
                }
            }

            if ((flags & 16) != 0) {
                battler[30] += amount;
                if (battler[30] > 255) {
                    battler[30] = 255;
                }

                if (battler[1] == 0) {
                    battler[40] = 0;
                    battler[37] = 32;
                }
            }

        }
    }

    // Low byte counts up towards the threshold; on reaching it the high byte (level) rises, capped at maxLevel.
    private static boolean advanceCounter(short[] values, int slot, int amount, int threshold, int maxLevel) {
        boolean levelledUp = false;
        int low;
        if ((low = amount + (values[slot] & 0xff)) >= threshold) {
            int level;
            if ((level = (values[slot] >> 8) + 1) > maxLevel) {
                values[slot] = (short) (maxLevel << 8 | 0x63);
            } else {
                values[slot] = 0;
                values[slot] = (short) (level << 8);
                levelledUp = true;
            }
        } else {
            values[slot] &= 0xff00;
            values[slot] |= low;
        }
        return levelledUp;
    }

    private static void applyDrainResult(short[] battler) {
        if (GameScreen3.skillParams[1] == 19 || GameScreen3.skillParams[1] == 20) {
            boolean highlighted = false;
            if (battler[1] == 0 && battler[24] == 4096 || battler[0] == battler[24]) {
                highlighted = true;
            }

            int net = drainedTotal - absorbedTotal;
            int kind;
            if (GameScreen3.skillParams[1] == 19) {
                kind = net >= 0 ? 1 : 0;
                battler[2] += net;
                clampHp(battler);
                if (highlighted) {
                    pushResult(battler, 1, kind, Math.abs(net), 10);
                } else {
                    pushResult(battler, 0, kind, Math.abs(net), 0);
                }
            } else if (GameScreen3.skillParams[1] == 20) {
                kind = net >= 0 ? 2 : 0;
                battler[3] += net;
                clampMp(battler);
                if (highlighted) {
                    pushResult(battler, 1, kind, Math.abs(net), 10);
                } else {
                    pushResult(battler, 0, kind, Math.abs(net), 0);
                }
            }

        }
    }

}
