import javax.microedition.lcdui.Graphics;

/**
 * The battle scene and its UI.
 */
public final class BattleMenu extends GameScreen3
{
    public static int state;

    public static boolean active;

    private static int phase;

    private static int frameCount;

    private static Effect iconFont;
    private static Effect cursor;
    private static Effect hpBar;
    private static Effect msgBox;

    private static short[][] ptData = new short[4][63];

    private static Effect[] ptSprites = new Effect[4];

    private static short[][] battleData = new short[8][42];

    private static short[][] spriteData = new short[4][6];

    private static int battleDataLength;

    private static int battleActionDataLength;

    private static int actionId;

    private static short[][] cmdCntData = new short[4][5];

    private static int iconFrameOffset;

    private static short[][] effectOnData = new short[2][9];
    private static short[][][] dmgPopupData = new short[2][8][4];

    private static short[] statsNumData = new short[5];

    private static short[] cursorData = new short[7];

    private static short[][][] dmgPopupTextData = new short[2][12][7];

    private static short[] skillNData = new short[6];

    private static short[][] deathActionData = new short[8][5];

    private static short[] deathFlash = new short[3];

    private static int[] skillData = new int[20];

    private static int menuMode;

    private static short[] skillInfoData;

    private static int infoFlags;

    private static int maxRows;

    private static int battleMode;

    private static int commandId;

    private static short[][] subCommandData = new short[8][2];

    private static boolean statusVisible;

    private static int moveSpeed;

    private static boolean flashPending;

    private static int countdownAnim;

    private static int countdownY;

    private static int countdownTarget;

    private static int fadeDir;

    private static int fadeMode;

    private static int dialogId;

    private static int fadeFrequency;

    private static int deathEffectId;

    private static int popupX;

    private static int startY;

    private static int fadeVal;

    private static int[] spriteSizes;

    private static short[] animationTurnData;

    private static Overlay commandScreenItem;

    private static GridMenu commandMenu;

    private static GridMenu optionMenu;

    private static GridMenu partyMenu;

    private static GridMenu enemyMenu;

    public static GridMenu battleCommand;

    private static GridMenu ptCommandInfo;

    private static GridMenu battleBack;

    private static int subCommandId;

    private static Overlay canvasPopUpMsg;

    public static boolean standbyState;

    static int stepCount;

    public final void drawScreen(Graphics gr)
    {
        if (state == 19)
            return;
        if (state == 17)
        {
            if (phase == 0)
                return;
            canvasPopUpMsg.paint(gr);
            GameScreen3.fillPanel(gr, 0, (Screen.height - 38), Screen.width, 38);

            int textId = 306;
            if (ptCommandInfo.focused)
                textId += GameScreen3.itemTextTable[(subCommandData[ptCommandInfo.selectedIndex][0] << 3) + 1];
            else if (battleBack.focused)
                textId += GameScreen3.itemTextTable[(GameScreen3.party.items[battleBack.selectedIndex][0] << 3) + 1];

            if (textId != 306)
                GameScreen3.drawTextBlock(gr, GameScreen3.resolveText(textId), 0, (Screen.height - 38), Screen.width, 38, 3);
            if (subCommandId != -1)
            {
                GameScreen3.fillPanel(gr, 0, 0, Screen.width, Screen.width < Screen.height ? (10 + 2 * (Screen.height <= 300 ? 37 : 40)) : 90);
                GameScreen3.drawTextBlockById(gr, subCommandId, 0, 0, Screen.width, Screen.width < Screen.height ? (10 + 2 * (Screen.height <= 300 ? 37 : 40)) : 90, 17);
            }

            GameScreen3.drawSoftkeys(gr, true);
            if (fadeMode == 2)
                drawDialog(gr, dialogId);
            return;
        }

        gr.setColor(0);
        gr.fillRect(0, Screen.height - 66, Screen.width, Screen.height - (Screen.height - 66));
        GameScreen3.drawImageRegion(gr, GameScreen3.background, 0, 0, GameScreen3.background.getWidth() - Screen.width >> 1, 0, Screen.width, Screen.height - 66);
        if (flashPending)
        {
            gr.setColor(16777215);
            gr.fillRect(0, 0, Screen.width, Screen.height - 66);
            flashPending = false;
        }
        // Full-screen colour flash while an effect popup is running
        if ((effectOnData[0][7] & 14) != 0)
        {
            boolean popupShown = false;
            for (int slot = 0; slot < dmgPopupData.length; slot++)
            {
                if (dmgPopupData[0][slot][0] == 1)
                {
                    popupShown = true;
                    break;
                }
            }
            if (popupShown && fadeDir == 3)
            {
                if ((effectOnData[0][7] & 2) != 0)
                    gr.setColor(0);
                else if ((effectOnData[0][7] & 4) != 0)
                    gr.setColor(16777215);
                else
                    gr.setColor(16711935);
                gr.fillRect(0, 0, Screen.width, Screen.height - 66);
            }
        }
        if ((effectOnData[0][7] & 64) != 0)
            drawPopups(gr);
        if (effectOnData[0][0] == 3 && (effectOnData[0][1] == 2 || effectOnData[0][1] == 5))
        {
            gr.setClip(0, 0, Screen.width, (Screen.height - 66));
            if (dmgPopupData[0][0][0] != 0 && dmgPopupData[0][0][1] >= 0)
            {
                msgBox.setPalette(0);
                if (effectOnData[0][1] == 2)
                {
                    int targetX;
                    int targetY;
                    if (ptData[actionId][24] <= 3)
                    {
                        targetX = ptData[ptData[actionId][24]][25] + 13;
                        targetY = ptData[ptData[actionId][24]][26] + 23;
                    }
                    else
                    {
                        short size = spriteData[battleData[ptData[actionId][24] - 4][27]][3];
                        targetX = battleData[ptData[actionId][24] - 4][25] + spriteSizes[size] / 2;
                        targetY = battleData[ptData[actionId][24] - 4][26] + spriteSizes[size + 6];
                    }
                    msgBox.drawFrame(gr, 16, dmgPopupData[0][0][1], targetX, targetY);
                }
                else if (ptData[actionId][24] == 8192)
                {
                    msgBox.drawFrame(gr, 17, dmgPopupData[0][0][1], 0, 0);
                }
                else
                {
                    msgBox.mirrorMode = 1;
                    msgBox.drawFrame(gr, 17, dmgPopupData[0][0][1],
                            Screen.width + (Screen.width < Screen.height ? 50
                            : 50 + ((40 - 14 * (Screen.rightIconCount + Screen.leftIconCount)) / 2 + (Screen.width > 320 ? (Screen.width - 320) / 2 : 0)) + 14 * (Screen.rightIconCount + Screen.leftIconCount)),
                            0);
                    msgBox.mirrorMode = 0;
                }
            }
            gr.setClip(0, 0, Screen.width, Screen.height);
        }
        for (int unit = 0; unit < battleDataLength; unit++)
            drawUnit(gr, unit, false);
        if (state == 18)
            if (phase == 0)
            {
                ptSprites[battleData[0][27]].setPalette(GameScreen3.enemyTable[spriteData[battleData[0][27]][0] * 25 + 22]);
                ptSprites[battleData[0][27]].drawAnimation(gr, 0, battleData[0][25], battleData[0][26]);
            }
            else if (phase == 1)
            {
                gr.setClip(battleData[0][25], battleData[0][26], 136, 80);
                ptSprites[battleData[0][27]].setPalette(GameScreen3.enemyTable[spriteData[battleData[0][27]][0] * 25 + 22]);
                ptSprites[battleData[0][27]].drawAnimation(gr, 0, popupX + (frameCount % 2 == 0 ? -2 : 2), startY);
                GameScreen3.restoreClip(gr);
            }
        for (int i = 0; i < GameScreen3.party.count; i++)
        {
            GameScreen3.sprites[GameScreen3.party.members[i].data[0] & 15].tick = 0;
            int drawX = ptData[i][25];
            // Shake horizontally while a shaking effect is active
            if ((effectOnData[0][7] & 0x20) != 0 && dmgPopupData[0][0][2] != 0 && (fadeDir == 3 || fadeDir == 0))
            {
                if (effectOnData[0][0] == 25 && effectOnData[0][1] == 5)
                {
                    if (dmgPopupData[0][0][1] >= 15)
                    {
                        if (frameCount % 2 == 0)
                            drawX += 2;
                        else
                            drawX -= 2;
                    }
                }
                else if (frameCount % 2 == 0)
                    drawX += 2;
                else
                    drawX -= 2;
            }
            if ((ptData[i][14] & 0x2000) != 0)
            {
                if (cmdCntData[i][0] >= 7 && cmdCntData[i][0] <= 12 && cmdCntData[i][2] < 5)
                    iconFont.drawFrame(gr, 31, cmdCntData[i][2], ptData[i][25], ptData[i][26]);
                GameScreen3.sprites[9].setPalette(GameScreen3.party.members[i].data[0] & 15);
                if ((ptData[i][14] & 0x4000) == 0)
                    if ((ptData[i][39] & 0x100) == 256)
                        if (frameCount % 4 < 2)
                            GameScreen3.sprites[9].drawFrame(gr, cmdCntData[i][1], cmdCntData[i][2], drawX + 8, ptData[i][26]);
                GameScreen3.sprites[9].drawFrame(gr, cmdCntData[i][1], cmdCntData[i][2], drawX, ptData[i][26]);
            }
            else
            {
                if (cmdCntData[i][0] >= 7 && cmdCntData[i][0] <= 9 && (ptData[i][14] & 32) == 0)
                {
                    int weapon = GameScreen3.party.members[i].data[9] - '0';
                    iconFont.setPalette(GameScreen3.equipTable[(weapon * 13 + 10)]);
                    if (GameScreen3.equipTable[(weapon * 13)] == 7)
                        iconFont.drawFrame(gr, GameScreen3.equipTable[(weapon * 13 + 9)], cmdCntData[i][2], ptData[i][25], ptData[i][26]);
                    else
                        iconFont.drawFrame(gr, GameScreen3.equipTable[(weapon * 13 + 9)] + iconFrameOffset, cmdCntData[i][2], ptData[i][25], ptData[i][26]);
                }
                else if (cmdCntData[i][0] == 7)
                    iconFont.drawFrame(gr, 28, cmdCntData[i][2], ptData[i][25] + 4, ptData[i][26] + 4);
                if ((ptData[i][14] & 32) == 0)
                {
                    if (cmdCntData[i][4] == 0)
                    {
                        if ((ptData[i][14] & 0x4000) == 0)
                            if ((ptData[i][39] & 0x100) == 256)
                                if (frameCount % 4 < 2)
                                    GameScreen3.sprites[GameScreen3.party.members[i].data[0] & 15].drawFrame(gr, 13 + cmdCntData[i][1], cmdCntData[i][2], drawX + 8, ptData[i][26]);
                        GameScreen3.sprites[GameScreen3.party.members[i].data[0] & 15].drawFrame(gr, 13 + cmdCntData[i][1], cmdCntData[i][2], drawX, ptData[i][26]);
                    }
                    else
                    {
                        if ((ptData[i][14] & 0x4000) == 0)
                            if ((ptData[i][39] & 0x100) == 256)
                                if (frameCount % 4 < 2)
                                    GameScreen3.sprites[GameScreen3.party.members[i].data[0] & 15].drawAnimation(gr, cmdCntData[i][3], ptData[i][25] + 8, ptData[i][26]);
                        GameScreen3.sprites[GameScreen3.party.members[i].data[0] & 15].drawAnimation(gr, cmdCntData[i][3], ptData[i][25], ptData[i][26]);
                    }
                }
                else
                {
                    GameScreen3.sprites[50].setPalette(GameScreen3.party.members[i].data[0] & 15);
                    if (cmdCntData[i][4] == 0)
                    {
                        if ((ptData[i][14] & 0x4000) == 0)
                            if ((ptData[i][39] & 0x100) == 256)
                                if (frameCount % 4 < 2)
                                    GameScreen3.sprites[50].drawFrame(gr, cmdCntData[i][1], cmdCntData[i][2], drawX + 4, ptData[i][26]);
                        GameScreen3.sprites[50].drawFrame(gr, cmdCntData[i][1], cmdCntData[i][2], drawX, ptData[i][26]);
                    }
                    else
                    {
                        if ((ptData[i][14] & 0x4000) == 0)
                            if ((ptData[i][39] & 0x100) == 256)
                                if (frameCount % 4 < 2)
                                    GameScreen3.sprites[50].drawAnimation(gr, cmdCntData[i][3], ptData[i][25] + 4, ptData[i][26]);
                        GameScreen3.sprites[50].drawAnimation(gr, cmdCntData[i][3], ptData[i][25], ptData[i][26]);
                    }
                }
                if (cmdCntData[i][0] >= 10 && cmdCntData[i][0] <= 12 && (ptData[i][14] & 32) == 0)
                {
                    int weapon = GameScreen3.party.members[i].data[10] - '0';
                    iconFont.setPalette(GameScreen3.equipTable[(weapon * 13 + 10)]);
                    if (GameScreen3.equipTable[(weapon * 13)] == 7)
                        iconFont.drawFrame(gr, GameScreen3.equipTable[(weapon * 13 + 9)], cmdCntData[i][2], ptData[i][25], ptData[i][26]);
                    else
                        iconFont.drawFrame(gr, GameScreen3.equipTable[(weapon * 13 + 9)] + iconFrameOffset, cmdCntData[i][2], ptData[i][25], ptData[i][26]);
                }
                else if (cmdCntData[i][0] == 10)
                    iconFont.drawFrame(gr, 28, cmdCntData[i][2], ptData[i][25] + 4, ptData[i][26] + 4);
            }
        }
        if (state == 5)
            if (phase >= 100 && phase <= 102)
                try
                {
                    cursor.setPalette(GameScreen3.memberPalette(12, GameScreen3.party.members[actionId], false));
                    cursor.drawFrame(gr, 24, 0, ptData[actionId][25] + 13, ptData[actionId][26] + 11);
                }
                catch (Exception ignored)
                {
                }
        if (statsNumData[1] != 0)
            hpBar.drawFrame(gr, statsNumData[0], statsNumData[2], statsNumData[3], statsNumData[4]);
        if ((effectOnData[0][7] & 64) == 0)
            drawPopups(gr);
        if (cursorData[2] != 0)
        {
            cursor.setPalette(cursorData[1]);
            if (skillData[1] <= 3 && cursorData[0] != 24)
                cursor.drawFrameFlipped(gr, cursorData[0], cursorData[3], cursorData[4], cursorData[5], true);
            else
                cursor.drawFrame(gr, cursorData[0], cursorData[3], cursorData[4], cursorData[5]);
        }
        if (deathFlash[1] != 0)
        {
            short sprite = battleData[deathFlash[0]][27];
            if (deathFlash[2] % 2 == 0)
                ptSprites[sprite].setPalette(0);
            else
                ptSprites[sprite].setPalette(1);
            if (battleData[deathFlash[0]][40] != 0)
            {
                ptSprites[battleData[deathFlash[0]][27]].mirrorMode = 1;
                ptSprites[battleData[deathFlash[0]][27]].mirrorAxis = battleData[deathFlash[0]][40];
            }
            else
                ptSprites[battleData[deathFlash[0]][27]].mirrorMode = 0;
            ptSprites[sprite].drawAnimation(gr, 0, battleData[deathFlash[0]][25], battleData[deathFlash[0]][26]);
        }
        // Status icons: slots 0-3 are party members, 4-11 are enemies
        if (statusVisible)
            for (int i = 0; i < 12; i++)
            {
                if (i <= 3)
                {
                    if (ptData[i][17] != -1)
                    {
                        if (i < GameScreen3.party.count)
                        {
                            int iconY;
                            if (cmdCntData[i][1] == 11)
                                iconY = ptData[i][26];
                            else
                                iconY = ptData[i][26] - 4;
                            GameScreen3.statusSprite.drawFrame(gr, 9 + ptData[i][17], moveSpeed % 8, ptData[i][25], iconY);
                        }
                    }
                }
                else if (battleData[i - 4][17] != -1)
                    GameScreen3.statusSprite.drawFrame(gr, battleData[i - 4][17], moveSpeed % 8, battleData[i - 4][25], battleData[i - 4][26]);
            }

        for (int i = 1; i >= 0; i--)
            for (int popup = 0; popup < dmgPopupTextData[i].length; popup++)
                if (dmgPopupTextData[i][popup][1] != 0 && dmgPopupTextData[i][popup][2] >= 0)
                {
                    short[] text;
                    if (dmgPopupTextData[i][popup][0] != 3)
                        text = Screen.toGlyphs("" + dmgPopupTextData[i][popup][3]);
                    else
                        text = Screen.getText(282);
                    short textX = dmgPopupTextData[i][popup][4];
                    if (dmgPopupTextData[i][popup][0] == 1)
                        Screen.setFontColor(2);
                    else if (dmgPopupTextData[i][popup][0] == 2)
                        Screen.setFontColor(4);
                    else if (dmgPopupTextData[i][popup][0] > 2)
                        Screen.setFontColor(5);
                    else
                        Screen.setFontColor(0);
                    Screen.drawGlyphs(gr, text, textX, dmgPopupTextData[i][popup][5], 33);
                }

        if (skillNData[0] != 0)
        {
            Screen.setFontColor(5);
            short textX = skillNData[3];
            if (skillNData[2] == 1)
                Screen.drawText(gr, 283, textX, skillNData[4], 33);
            else
            {
                Screen.setArgument(23, "" + skillNData[2]);
                Screen.drawText(gr, 284, textX, skillNData[4], 33);
            }
        }
        if ((infoFlags & 3) != 0 && (state != 3 || Screen.width <= Screen.height))
        {
            GameScreen3.fillPanel(gr, 0, 0, Screen.width, (10 + maxRows * 14));
            Screen.drawTextBox(gr, skillInfoData, 5, 0, (Screen.width - 10), (10 + maxRows * 14), 0, 3);
        }
        drawOverlays(gr);
        if (state == 18)
            if (phase == 1)
                if (deathEffectId < animationTurnData.length)
                    if (animationTurnData[deathEffectId] == fadeFrequency)
                    {
                        gr.setColor(16777215);
                        gr.fillRect(0, 0, Screen.width, Screen.height);
                        deathEffectId++;
                    }
        if (battleCommand.visible)
        {
            GameScreen3.fillPanel(gr, 0, (Screen.width < Screen.height ? (Screen.height - (10 + 4 * (Screen.height <= 300 ? 37 : 40)) - 24) : (Screen.height - 130 - 24)), (Screen.width / 3), 24);
            GameScreen3.drawTextBlockById(gr, 151, 0, (Screen.width < Screen.height ? (Screen.height - (10 + 4 * (Screen.height <= 300 ? 37 : 40)) - 24) : (Screen.height - 130 - 24)), (Screen.width / 3), 24, 3);
        }
        if (optionMenu.visible)
        {
            GameScreen3.fillPanel(gr, 0, (Screen.width < Screen.height ? (Screen.height - (10 + 4 * (Screen.height <= 300 ? 37 : 40)) - 24) : (Screen.height - 130 - 24)), (Screen.width / 3), 24);
            GameScreen3.drawTextBlockById(gr, 152, 0, (Screen.width < Screen.height ? (Screen.height - (10 + 4 * (Screen.height <= 300 ? 37 : 40)) - 24) : (Screen.height - 130 - 24)), (Screen.width / 3), 24, 3);
        }
        if (Screen.width > Screen.height)
            if (GameScreen3.hintMode == 0 || state == 16)
                GameScreen3.fillPanel(gr, (Screen.width < Screen.height ? 0 + (Screen.width - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.width - 160 - 50 + 160), (Screen.width < Screen.height ? (Screen.height - 66 - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.height - 66), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 50), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 66));
        if (Screen.width > Screen.height)
            GameScreen3.fillPanel(gr, (Screen.width < Screen.height ? 0 + (Screen.width - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.width - 160 - 50 + 160), (Screen.width < Screen.height ? (Screen.height - 66 - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.height - 66), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 50), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 66));
        if (state == 2)
            if (phase >= 2)
                if (commandMenu.visible)
                    if (GameScreen3.flags[GameScreen3.flagIndex(8192L, 8192L)] != 1)
                        GameScreen3.fillPanel(gr, (Screen.width < Screen.height ? 0 + (Screen.width - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.width - 160 - 50 + 160), (Screen.width < Screen.height ? (Screen.height - 66 - (10 + 1 * (Screen.height <= 300 ? 37 : 40))) : Screen.height - 66), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 50), (Screen.width < Screen.height ? (10 + 1 * (Screen.height <= 300 ? 37 : 40)) : 66));
        GameScreen3.drawSoftkeys(gr, true);
        // Target selection cursors
        if (menuMode == 2)
        {
            if (battleMode == 1)
            {
                if (frameCount % 2 == 0)
                {
                    for (int member = 0; member < GameScreen3.party.count; member++)
                        GameScreen3.cursorSprite.drawAnimation(gr, 6, ptData[member][25] - 12, ptData[member][26] + 3);
                }
                refreshStatsText();
                for (int member = 0; member < GameScreen3.party.count; member++)
                    partyMenu.cellColors[member * 3] = 2;
            }
            else if (battleMode == 2)
            {
                computeScale();
                if (frameCount % 2 == 0)
                {
                    for (int unit = 0; unit < battleDataLength; unit++)
                    {
                        short size = spriteData[battleData[unit][27]][3];
                        if ((battleData[unit][14] & 0x8000) == 0)
                        {
                            GameScreen3.cursorSprite.drawAnimation(gr, 7, battleData[unit][25] + spriteSizes[size] - 5, battleData[unit][26] + (spriteSizes[size + 6] - 16 >> 1));
                        }
                    }
                }
                for (int group = 0; group < battleActionDataLength; group++)
                    if (spriteData[group][1] > 0)
                        markSlot(group, 2);
            }
            else if (commandId <= 3)
            {
                GameScreen3.cursorSprite.drawAnimation(gr, 6, ptData[commandId][25] - 12, ptData[commandId][26] + 3);
                computeOffsets();
                partyMenu.cellColors[3 * commandId] = 2;
            }
            else
            {
                computeScale();
                short size = spriteData[battleData[commandId - 4][27]][3];
                GameScreen3.cursorSprite.drawAnimation(gr, 7, battleData[commandId - 4][25] + spriteSizes[size] - 5, battleData[commandId - 4][26] + (spriteSizes[size + 6] - 16 >> 1));
                markSlot(battleData[commandId - 4][27], 2);
            }
        }
        commandScreenItem.paint(gr);
        if ((fadeMode == 2) || (state == 18 && phase == 1 && fadeVal <= 0))
            drawDialog(gr, dialogId);
    }

    // Highlights the enemy menu row of the given sprite group; rows count only groups still alive
    private static void markSlot(int targ, int mark)
    {
        if (enemyMenu == null)
            return;
        int idx = 0;
        for (int i = 0; i < battleActionDataLength; i++)
            if (i == targ)
                break;
            else if (spriteData[i][1] > 0)
                idx++;
        enemyMenu.cellColors[idx] = 2;
    }

    private static void drawPopups(Graphics gr)
    {
        gr.setClip(0, 0, Screen.width, (Screen.height - 66));
        if (GameScreen3.sceneFlags[0] == 16 && countdownAnim != -1 && (phase != 7000 || phase == 7000 && frameCount % 2 == 0))
        {
            if (countdownTarget <= 3 || countdownTarget == 4096)
            {
                msgBox.mirrorMode = 1;
                msgBox.mirrorAxis = Screen.width / 2 + 32 + 19;
            }
            try
            {
                msgBox.setPalette(1);
                msgBox.drawAnimation(gr, 17, Screen.width / 2 + 32, countdownY);
                msgBox.mirrorMode = 0;
            }
            catch (Exception ignored)
            {
            }
        }
        if (effectOnData[0][5] != 0 || effectOnData[1][5] != 0)
        {
            for (int side = 0; side < dmgPopupData.length; side++)
            {
                for (int slot = 0; slot < dmgPopupData[side].length; slot++)
                {
                    if (dmgPopupData[side][slot][0] != 0 && dmgPopupData[side][slot][1] >= 0)
                    {
                        msgBox.setPalette(effectOnData[side][2]);
                        msgBox.mirrorMode = effectOnData[side][6];
                        msgBox.drawFrame(gr, effectOnData[side][1], dmgPopupData[side][slot][1], dmgPopupData[side][slot][2], dmgPopupData[side][slot][3]);
                        msgBox.mirrorMode = 0;
                    }
                }

            }
            gr.setClip(0, 0, Screen.width, Screen.height);
        }
        else
        {
            gr.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    // Redraws dying enemies and wipes them line by line with the background
    private static void drawOverlays(Graphics gr)
    {
        for (int row = 0; row < deathActionData.length; row++)
        {
            if (deathActionData[row][1] != 0)
            {
                drawUnit(gr, deathActionData[row][0], true);
                short unitX = battleData[deathActionData[row][0]][25];
                short unitY = battleData[deathActionData[row][0]][26];
                int unitWidth = spriteSizes[spriteData[battleData[deathActionData[row][0]][27]][3]];
                if (deathActionData[row][1] == 1)
                {
                    for (int line = 0; line < deathActionData[row][3] / 2; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.background, unitX, unitY + (line << 1), unitX + (GameScreen3.background.getWidth() - Screen.width >> 1), unitY + (line << 1), unitWidth, 1);
                    }
                }
                else if (deathActionData[row][1] == 2)
                {
                    int line;
                    for (line = 0; line < deathActionData[row][3] / 2; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.background, unitX, unitY + (line << 1), unitX + (GameScreen3.background.getWidth() - Screen.width >> 1), unitY + (line << 1), unitWidth, 1);
                    }

                    for (line = 0; line < deathActionData[row][2]; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.background, unitX, unitY + line * deathActionData[row][4], unitX + (GameScreen3.background.getWidth() - Screen.width >> 1), unitY + line * deathActionData[row][4], unitWidth, deathActionData[row][4]);
                    }
                }
            }
        }
    }

    private static void drawUnit(Graphics gr, int unit, boolean includeHidden)
    {
        if (!includeHidden)
            if ((battleData[unit][14] & 0x8000) != 0)
                return;
        if ((battleData[unit][14] & 0x80) != 0)
        {
            ptSprites[battleData[unit][27]].mirrorMode = 1;
            ptSprites[battleData[unit][27]].mirrorAxis = battleData[unit][40];
        }
        else
        {
            ptSprites[battleData[unit][27]].mirrorMode = 0;
        }
        int drawX = battleData[unit][25];
        if ((effectOnData[0][7] & 0x20) != 0 && dmgPopupData[0][0][2] != 0 && (fadeDir == 3 || fadeDir == 0))
            if (effectOnData[0][0] == 25 && effectOnData[0][1] == 5)
            {
                if (dmgPopupData[0][0][1] >= 15)
                    if (frameCount % 2 == 0)
                        drawX += 2;
                    else
                        drawX -= 2;
            }
            else if (frameCount % 2 == 0)
                drawX += 2;
            else
                drawX -= 2;
        ptSprites[battleData[unit][27]].setPalette(GameScreen3.enemyTable[spriteData[battleData[unit][27]][0] * 25 + 22]);
        ptSprites[battleData[unit][27]].drawAnimation(gr, 0, drawX, battleData[unit][26]);
    }

}
