import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen3 {
    private static Vector entries;
    private short[] effectParams;
    private Effect effect;
    private int titleId;
    private int animFrame;
    private int barWidth;
    private short iconId;
    private short cursorCol;
    private short cursorRow;
    private int categoryIndex;
    private short[] colTiles;
    private int columnCount;
    private int delayFrames;
    private int transitionTimer;
    private int[] endValues = new int[4];
    private int[] handTotals = new int[4];
    public static int cursorIndex;
    private SpriteTables menu = new SpriteTables();
    private static int pageIndex;
    private static int[] fadeFrames          			= new int[4];
    private static int cursorColumn                     = 0;
	private static int flashTotal                       = 0;
	private static int action;
	private static int cursorSlot                       = 0;
	private static int listIndex                        = 0;
	private static int nextPhase                        = 0;
	private static boolean isOver                       = false;
	private static int holdCount                        = 0;
	private static int countFirst;
	private static int bonusGold;

    public final void render(Graphics g) {
        if (state != targetState) {
            return;
        }
        if (GameScreen3.needsRedraw) {
            GameScreen3.bufferGraphics.setClip(0, 0, Screen.width, Screen.height);
            GameScreen3.bufferGraphics.setColor(0x000000);
            GameScreen3.bufferGraphics.fillRect(0, 0, Screen.width, Screen.height);
        }
        
        switch (state) {
            default:
                break;
            case 0:
                if (GameScreen3.needsRedraw) {
                    GameScreen3.bufferGraphics.setColor(0x000000);
                    GameScreen3.bufferGraphics.fillRect(0, 0, Screen.width, Screen.height);
                    drawBaseScreen(GameScreen3.bufferGraphics);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.mainMenu.draw(g);
                break;
            case 1:
                {
                    short war_tile = GameScreen3.party.items[GameScreen3.itemMenu.selected][0];
                    if ((GameScreen3.itemMenu.changed || GameScreen3.needsRedraw) && war_tile >= 49 && war_tile <= 151) {
                        handTotals = countsForTile(war_tile);
                        endValues  = evaluateTileAll(war_tile);
                    }
                    if (GameScreen3.needsRedraw) {
                        drawBaseScreen(GameScreen3.bufferGraphics);
                        GameScreen3.itemCategoryMenu.draw(GameScreen3.bufferGraphics);
                        GameScreen3.itemMenu.draw(GameScreen3.bufferGraphics);
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? 10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66) : 50 + (Screen.height - 50 - 52), Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                        if (GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.itemMenu.selected][0] << 3) + 2] != 0) {
                            GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.itemMenu.selected][0] << 3) + 2]), 0, Screen.width < Screen.height ? 10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66) : 50 + (Screen.height - 50 - 52), Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52, Graphics.HCENTER|Graphics.VCENTER);
                        }
                        GameScreen3.needsRedraw = false;
                    }
                    if (GameScreen3.itemMenu.changed) {
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? 10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66) : 50 + (Screen.height - 50 - 52), Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                        if (GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.itemMenu.selected][0] << 3) + 2] != 0) {
                            GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.itemMenu.selected][0] << 3) + 2]), 0, Screen.width < Screen.height ? 10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66) : 50 + (Screen.height - 50 - 52), Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52, Graphics.HCENTER|Graphics.VCENTER);
                        }
                    }
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.itemCategoryMenu.draw(g);
                    GameScreen3.itemMenu.draw(g);
                    break;
                }
            case 2:
                {
                    if (GameScreen3.needsRedraw) {
                        Graphics g2 = GameScreen3.bufferGraphics;
                        int card = cursorIndex;
                        GameScreen3.drawPanel(g2, 0, 0, Screen.width, Screen.height);
                    GameScreen3.drawPanel(g2, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24);
                        GameScreen3.drawTextIdBox(g2, 152, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24, 3);
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                        drawMemberPortrait(g2, card, Screen.width < Screen.height ? 5 + (Screen.height > 300 ? 40 : 37) : 45, 24, true, true);
                        GameScreen3.drawMemberStatus(g2, card, Screen.width < Screen.height ? (Screen.height > 300 ? 40 : 37) + 5 + 28 + Screen.width / 36 + 5 + 16 : 73 + Screen.width / 24 + 5, 24);
                        GameScreen3.skillGrid.draw(g2);
                        GameScreen3.needsRedraw = false;
                    }
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.skillGrid.draw(g);
                    GameScreen3.skillGridCursor.draw(g);
                    int curAtt = 0;
                    int y = GameScreen3.skillGrid.top + GameScreen3.skillGrid.paddingTop + (GameScreen3.skillGrid.rowHeight / 2);
                    int offset = GameScreen3.skillGrid.firstRow * GameScreen3.skillGrid.columns;
                    for (int i = offset; i < offset + GameScreen3.skillGrid.visibleRows * GameScreen3.skillGrid.columns; ++i)
                    {
                        int x;
                        if (i%GameScreen3.skillGrid.columns == 0) {
                            x = GameScreen3.skillGrid.left + GameScreen3.skillGrid.paddingLeft + GameScreen3.skillGrid.columnWidth - 24 - 3;
                            if (i > offset) {
                                y += GameScreen3.skillGrid.rowHeight;
                            }
                        } else {
                            x = GameScreen3.skillGrid.left + GameScreen3.skillGrid.width - GameScreen3.skillGrid.paddingRight - 24 - 3;
                        }
                        if (GameScreen3.party.members[cursorIndex].skills[i] != 0) {
                            drawMeter(g, GameScreen3.party.members[cursorIndex].skillLevels, i, x, y);
                        }
                    }
                    GameScreen3.drawPanel(g, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                    if (GameScreen3.skillGrid.focused) {
                        if (GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selected] != 0) {
                            GameScreen3.drawTextBox(g, GameScreen3.getDescription(GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selected]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52, Graphics.LEFT|Graphics.TOP);
                        }
                        if (GameScreen3.party.members[cursorIndex].skills[GameScreen3.skillGrid.selected] != 0) {
                            GameScreen3.drawString(g, GameScreen3.getShortText(165) + "..." + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.selected]>>8), 5, (Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52) - 5 - 14);
                        }
                    }
                    break;
                }
            case 3:
                if (GameScreen3.needsRedraw) {
                    drawSummary(GameScreen3.bufferGraphics, cursorIndex);
                    GameScreen3.targetMenu.draw(GameScreen3.bufferGraphics);
                    GameScreen3.needsRedraw = false;
                }
                GameScreen3.statusTicker.draw(GameScreen3.bufferGraphics);
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 4:
                if (GameScreen3.needsRedraw) {
                    drawMemberPage(GameScreen3.bufferGraphics, cursorIndex);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 6:
                if (GameScreen3.needsRedraw) {
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? 0 : Screen.width / 2, 0, Screen.width < Screen.height ? Screen.width : Screen.width - Screen.width / 2, 24);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? 0 : Screen.width / 2, Screen.width < Screen.height ? 24 + (Screen.height - 24 - 80) : 24, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - Screen.width / 2, Screen.width < Screen.height ? 80 : Screen.height - 24);
                    GameScreen3.helpMenu.draw(GameScreen3.bufferGraphics);
                    GameScreen3.drawTextId(GameScreen3.bufferGraphics, 156, (Screen.width < Screen.height ? 0 : Screen.width / 2) + (Screen.width < Screen.height ? Screen.width : Screen.width - Screen.width / 2) / 2, 12, Graphics.HCENTER|Graphics.VCENTER);
                    if (GameScreen3.party.helpIds[GameScreen3.helpMenu.selected] != 0) {
                        Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(GameScreen3.party.helpIds[GameScreen3.helpMenu.selected] + 705)), (Screen.width < Screen.height ? 0 : Screen.width / 2) + 5, (Screen.width < Screen.height ? 24 + (Screen.height - 24 - 80) : 24) + 5, (Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - Screen.width / 2) - 10, (Screen.width < Screen.height ? 80 : Screen.height - 24) - 10, 0, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.helpMenu.draw(g);
                if (GameScreen3.helpMenu.changed) {
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? 0 : Screen.width / 2, Screen.width < Screen.height ? 24 + (Screen.height - 24 - 80) : 24, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - Screen.width / 2, Screen.width < Screen.height ? 80 : Screen.height - 24);
                    Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(GameScreen3.party.helpIds[GameScreen3.helpMenu.selected] + 705)), (Screen.width < Screen.height ? 0 : Screen.width / 2) + 5, (Screen.width < Screen.height ? 24 + (Screen.height - 24 - 80) : 24) + 5, (Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - Screen.width / 2) - 10, (Screen.width < Screen.height ? 80 : Screen.height - 24) - 10, 0, Graphics.HCENTER|Graphics.VCENTER);
                }
                break;
            case 7:
                GameScreen3.paintMapView(g);
                break;
            case 8:
                GameScreen3.paintMessageView(g);
                break;
            case 9:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.bufferGraphics);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, Screen.width < Screen.height ? 28 + (10 + 2 * (Screen.height > 300 ? 40 : 37)) : 78, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? Screen.height - 52 - (28 + (10 + 2 * (Screen.height > 300 ? 40 : 37))) : Screen.height - 52 - 78);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 1038, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, Screen.width < Screen.height ? 28 + (10 + 2 * (Screen.height > 300 ? 40 : 37)) : 78, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? Screen.height - 52 - (28 + (10 + 2 * (Screen.height > 300 ? 40 : 37))) : Screen.height - 52 - 78, Graphics.HCENTER|Graphics.VCENTER);
                    Screen.setScrollLine(0);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.optionMenu.draw(g);
                break;
            case 10:
                if (GameScreen3.needsRedraw) {
                    if (GameScreen3.saves[listIndex].members[0].name.equals("")) {
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, 0, Screen.width, Screen.height);
                        GameScreen3.drawTextId(GameScreen3.bufferGraphics, 1299, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) / 2, (Screen.height - 52 + 24) / 2 - 14, Graphics.TOP|Graphics.HCENTER);
                    } else {
                        drawRecord(GameScreen3.bufferGraphics, GameScreen3.saves[listIndex]);
                    }
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? 38 : 24);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, Screen.width < Screen.height ? 37 : 23, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 72, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? 38 : 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.loadMenu.draw(g);
                break;
            case 12:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.bufferGraphics);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if (GameScreen3.selectedMember >= 0) {
                    GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                    if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                        drawMemberDetail(g, GameScreen3.selectedMember);
                    }
                }
                GameScreen3.mainMenu.draw(g);
                g.setColor(0xFFFFFF);
                GameScreen3.cursorSprite.drawFrame(g, 6, 5, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + cursorColumn * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                break;
            case 13:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.bufferGraphics);
                    GameScreen3.itemCategoryMenu.draw(GameScreen3.bufferGraphics);
                    GameScreen3.itemMenu.draw(GameScreen3.bufferGraphics);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? 10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66) : 50 + (Screen.height - 50 - 52), Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.itemCategoryMenu.draw(g);
                break;
            case 15:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    int card = cursorIndex;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.width, Screen.height);
                    drawMemberPortrait(g2, card, 21, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7, true, true);
                    GameScreen3.drawMemberStatus(g2, card, Screen.width < Screen.height ? 49 + Screen.width / 36 + 16 : 49 + Screen.width / 24 + 16, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7);
                    GameScreen3.drawPanel(g2, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24);
                    GameScreen3.drawTextIdBox(g2, 152, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24, 3);
                    int curAtt = GameScreen3.skillGrid.chosen;
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52);
                    GameScreen3.drawTextBox(g2, GameScreen3.getDescription(GameScreen3.party.members[card].skills[curAtt]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 52, Graphics.LEFT|Graphics.TOP);
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 42 + (Screen.height - 66 - (5 + (Screen.height - 52 - 5 - 168) / 5 + 7) - 42 - 94) : 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 42, Screen.width < Screen.height ? Screen.width : Screen.width - 150, Screen.width < Screen.height ? 94 : (Screen.height - 52) - (5 + (Screen.height - 52 - 5 - 168) / 5 + 7) - 42);
                    int labelY = (Screen.width < Screen.height ? 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 42 + (Screen.height - 66 - (5 + (Screen.height - 52 - 5 - 168) / 5 + 7) - 42 - 94) : 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 42) + 5;
                    int textX = 5 + ((Screen.width < Screen.height ? Screen.width : Screen.width - 150) - 5 - 5) / 4;
                    int labelMin = Screen.textWidth(GameScreen3.getName(GameScreen3.party.members[card].skills[curAtt])) / 2 + 5;
                    if (labelMin > textX) textX = labelMin;
                    GameScreen3.drawStringAnchored(g2, GameScreen3.getName(GameScreen3.party.members[card].skills[curAtt]), textX, labelY, Graphics.HCENTER);
                    drawMeter(g2, GameScreen3.party.members[card].skillLevels, curAtt, 5 + 3 * ((Screen.width < Screen.height ? Screen.width : Screen.width - 150) - 5 - 5) / 4, labelY + 7);
                    labelY += 14;
                    GameScreen3.drawStringAnchored(g2, GameScreen3.getShortText(165) + "...", 5 + ((Screen.width < Screen.height ? Screen.width : Screen.width - 150) - 5 - 5) / 4, labelY, Graphics.HCENTER);
                    GameScreen3.drawStringAnchored(g2, "" + (short) (GameScreen3.party.members[card].skillLevels[curAtt]>>8), 5 + 3 * ((Screen.width < Screen.height ? Screen.width : Screen.width - 150) - 5 - 5) / 4, labelY, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.skillActionMenu.draw(g);
                break;
            }
            case 16:
                if (transitionTimer > 1) {
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    transitionTimer--;
                } else if (transitionTimer > 0) {
                    int i;
                    transitionTimer--;
                    for (i = 0; i < columnCount; ++i) {
                        GameScreen3.drawMemberStatus(GameScreen3.bufferGraphics, i, Screen.width < Screen.height ? 49 + Screen.width / 36 + 16 : 49 + Screen.width / 24 + 16, 5 + (Screen.height - 52 - 5 - 168) / 5 + i * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                    }
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 24, Screen.width < Screen.height ? 80 : 150, 52);
                    i = 0;
                    GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.party.members[cursorIndex].name, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 29);
                    GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.getName(cursorRow), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 43);
                    drawMeter(GameScreen3.bufferGraphics, GameScreen3.party.members[cursorIndex].skillLevels, GameScreen3.skillGrid.chosen, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) - 5 - 24, 50);
                    GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.getShortText(165) + "...", (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 57);
                    GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, "" + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.chosen]>>8), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) - 5 - 24, 57, Graphics.RIGHT|Graphics.TOP);
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                } else {
                    int i;
                    if (GameScreen3.needsRedraw) {
                        drawBaseScreen(GameScreen3.bufferGraphics);
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24);
                        GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 152, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24, 3);
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 24, Screen.width < Screen.height ? 80 : 150, 52);
                        i = 0;
                        GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.party.members[cursorIndex].name, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 29);
                        GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.getName(cursorRow), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 43);
                        drawMeter(GameScreen3.bufferGraphics, GameScreen3.party.members[cursorIndex].skillLevels, GameScreen3.skillGrid.chosen, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) - 5 - 24, 50);
                        GameScreen3.drawString(GameScreen3.bufferGraphics, GameScreen3.getShortText(165) + "...", (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 57);
                        GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, "" + (short) (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.chosen]>>8), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) - 5 - 24, 57, Graphics.RIGHT|Graphics.TOP);
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 76, Screen.width < Screen.height ? 80 : 150, (Screen.height - 52) - 76);
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getDescription(cursorRow), Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 76, Screen.width < Screen.height ? 80 : 150, (Screen.height - 52) - 76, Graphics.TOP|Graphics.HCENTER);
                        GameScreen3.needsRedraw = false;
                    }
                    if (!isOver) {
                        g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    }
                    if (GameScreen3.selectedMember >= 0) {
                        GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                        if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                            drawMemberDetail(g, GameScreen3.selectedMember);
                        }
                    }
                    // -1 or the party size marks every member; those cursors blink on even frames
                    if (flashTotal == -1 || flashTotal == columnCount)
                    {
                        if (Screen.frameCount % 2 == 0) {
                            for (i = 0; i < columnCount; ++i)
                            {
                                GameScreen3.cursorSprite.drawFrame(g, 6, 5, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + i * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                            }
                        }
                    }
                    else
                    {
                        GameScreen3.cursorSprite.drawFrame(g, 6, 5, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + flashTotal * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                    }
                }
                break;
            case 17:
                if (GameScreen3.needsRedraw) {
                    // paint the state 16 view into the buffer as the backdrop of the effect
                    targetState = 16;
                    state = 16;
                    isOver = true;
                    GameScreen3.selectedMember = -1;
                    render(GameScreen3.bufferGraphics);
                    isOver = false;
                    targetState = 17;
                    state = 17;
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if (effect != null) {
                    if (cursorRow == 21) {
                        if (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.chosen]>>8 >= 10) {
                            effectParams[9] = 2;
                        } else if (GameScreen3.party.members[cursorIndex].skillLevels[GameScreen3.skillGrid.chosen]>>8 >= 4) {
                            effectParams[9] = 1;
                        }
                    }
                    effect.setVariant(effectParams[10]);
                    if (flashTotal == -1 || flashTotal == columnCount) {
                        for (int i = 0; i < columnCount; ++i) {
                            int effY = (GameScreen3.party.members[i].flags[0] & 0x40) == 0 ? 37 : 37 + (Screen.width < Screen.height ? Screen.width / 36 : Screen.width / 24);
                            if (fadeFrames[i] >= 0 && fadeFrames[i] < 255) {
                                effect.drawFrame(g, effectParams[9], fadeFrames[i], effY, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 28 + i * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                            }
                            ++fadeFrames[i];
                        }
                    } else {
                        int effY = (GameScreen3.party.members[flashTotal].flags[0] & 0x40) == 0 ? 37 : 37 + (Screen.width < Screen.height ? Screen.width / 36 : Screen.width / 24);
                        effect.drawFrame(g, effectParams[9], fadeFrames[flashTotal]++, effY, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 28 + flashTotal * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                    }
                }
                break;
            case 18:
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 19:
                if (GameScreen3.needsRedraw) {
                    drawSummary(GameScreen3.bufferGraphics, cursorIndex);
                    GameScreen3.needsRedraw = false;
                }
                GameScreen3.statusTicker.draw(GameScreen3.bufferGraphics);
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.targetMenu.draw(g);
                break;
            case 20:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    GameScreen3.drawPanel(g2, 0, Screen.height - 52 + 1, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, 52);
                    GameScreen3.drawPanel(g2, 0, Screen.height - 52 + 1 - 24 + 1, Screen.width, 24);
                    GameScreen3.drawTextId(g2, 225, 5, Screen.height - 52 + 1 - 24 + 1 + 5, 0);
                    GameScreen3.drawTextId(g2, 226, Screen.width / 2, Screen.height - 52 + 1 - 24 + 1 + 5, 0);
                    GameScreen3.drawStringAnchored(g2, "" + (countFirst + bonusGold), 5 + Screen.labelWidth(225) + GameScreen3.stringWidth(" 999"), Screen.height - 52 + 1 - 24 + 1 + 5, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.drawStringAnchored(g2, "" + pageIndex, Screen.width / 2 + Screen.labelWidth(226) + GameScreen3.stringWidth(" 999"), Screen.height - 52 + 1 - 24 + 1 + 5, Graphics.RIGHT|Graphics.TOP);
                    GameScreen3.battleItemMenu.draw(g2);
                    GameScreen3.needsRedraw = false;
                    if (GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.battleItemMenu.selected))[0] << 3) + 2] != 0) {
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.battleItemMenu.selected))[0] << 3) + 2]), 0, Screen.height - 52 + 1, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, 52, Graphics.VCENTER);
                    }
                }
                GameScreen3.statusTicker.draw(GameScreen3.bufferGraphics);
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.battleItemMenu.draw(g);
                short war_tile     = ((short[])entries.elementAt(GameScreen3.battleItemMenu.selected))[0];
                int ourScore       = pageIndex;
                int enemyScore     = scoreWithTile(cursorIndex, war_tile, GameScreen3.targetMenu.selected);
                if (GameScreen3.targetMenu.selected >= 2) {
                    ourScore = evaluateTile(cursorIndex, war_tile, GameScreen3.targetMenu.selected);
                }
                int ourScore_orig  = countFirst + bonusGold;
                int enemyScore_add = pageIndex;
                int line           = 0;
                int RX             = 5 + Screen.labelWidth(225) + GameScreen3.stringWidth(" 999");
                int XU             = Screen.width / 2 + Screen.labelWidth(226) + GameScreen3.stringWidth(" 999");
                drawIndicator(g, 3, ourScore_orig, enemyScore, RX, Screen.height - 52 + 1 - 24 + 1 + 5 + Screen.fontHeight - 8, false);
                drawIndicator(g, 3, enemyScore_add, ourScore, XU, Screen.height - 52 + 1 - 24 + 1 + 5 + Screen.fontHeight - 8, false);
                g.setColor(0xFFFFFF);
                GameScreen3.drawStringAnchored(g, "" + enemyScore, RX + 8, Screen.height - 52 + 1 - 24 + 1 + 5, Graphics.LEFT|Graphics.TOP);
                GameScreen3.drawStringAnchored(g, "" + ourScore, XU + 8, Screen.height - 52 + 1 - 24 + 1 + 5, Graphics.LEFT|Graphics.TOP);
                if (GameScreen3.battleItemMenu.changed) {
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.height - 52 + 1, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, 52);
                    if (GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.battleItemMenu.selected))[0] << 3) + 2] != 0) {
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(((short[])entries.elementAt(GameScreen3.battleItemMenu.selected))[0] << 3) + 2]), 0, Screen.height - 52 + 1, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, 52, Graphics.VCENTER);
                    }
                }
                break;
            }
            case 21:
                if (GameScreen3.needsRedraw) {
                    drawBaseScreen(GameScreen3.bufferGraphics);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 66);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 66, Screen.width < Screen.height ? 80 : 150, (Screen.height - 52) - 66);
                    switch (cursorCol) {
                        default:
                        Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(GameScreen3.itemTable[cursorCol << 3])), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 0, (Screen.width < Screen.height ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 20:
                        Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(147)), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 0, (Screen.width < Screen.height ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 23:
                        Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(150)), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 0, (Screen.width < Screen.height ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                        case 26:
                        Screen.drawWrapped(GameScreen3.bufferGraphics, Screen.wrapText(GameScreen3.getText(153)), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + 5, 0, (Screen.width < Screen.height ? 80 : 150) - 10, 38, 0, Graphics.HCENTER|Graphics.VCENTER);
                        break;
                    }
                    GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, GameScreen3.getText(937), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) / 2, 33, Graphics.HCENTER);
                    GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, "" + GameScreen3.getItemPower(cursorCol), (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) / 2, 47, Graphics.HCENTER);
                    GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(cursorCol << 3) + 3]), Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 66, Screen.width - 5 - (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150), (Screen.height - 52) - 66, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                if (!isOver) {
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                }
                if (GameScreen3.selectedMember >= 0) {
                    GameScreen3.drawMemberFrame(g, GameScreen3.selectedMember, false);
                    if (GameScreen3.selectedMember >= 0 && GameScreen3.selectedMember < GameScreen3.party.memberCount) {
                        drawMemberDetail(g, GameScreen3.selectedMember);
                    }
                }
                GameScreen3.cursorSprite.drawFrame(g, 6, 5, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + cursorSlot * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                break;
            case 22:
                if (GameScreen3.needsRedraw) {
                    // paint the state 21 view into the buffer as the backdrop of the effect
                    targetState = 21;
                    state = 21;
                    isOver = true;
                    GameScreen3.selectedMember = -1;
                    render(GameScreen3.bufferGraphics);
                    isOver = false;
                    targetState = 22;
                    state = 22;
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if (effect != null) {
                    effect.setVariant(colTiles[10]);
                    if (cursorCol == 26) {
                        colTiles[9] = 1;
                    }
                    int effY = (GameScreen3.party.members[cursorSlot].flags[0] & 0x40) == 0 ? 21 : 21 + (Screen.width < Screen.height ? Screen.width / 36 : Screen.width / 24);
                    effect.drawFrame(g, colTiles[9], fadeFrames[cursorSlot], 14 + effY, 5 + (Screen.height - 52 - 5 - 168) / 5 + 7 + 28 + cursorSlot * ((Screen.height - 52 - 5 - 168) / 5 + 42));
                    ++fadeFrames[cursorSlot];
                }
                break;
            case 23:
                if ((cursorCol < 16 || cursorCol > 27) && cursorCol >= 152 && cursorCol <= 191 && GameScreen3.needsRedraw) {
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, 0, Screen.width, Screen.height);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 152, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? 80 : 150, 24, 3);
                    drawMemberPortrait(GameScreen3.bufferGraphics, cursorSlot, Screen.width < Screen.height ? 5 + (Screen.height > 300 ? 40 : 37) : 45, 24, true, true);
                    GameScreen3.drawMemberStatus(GameScreen3.bufferGraphics, cursorSlot, Screen.width < Screen.height ? (Screen.height > 300 ? 40 : 37) + 5 + 28 + Screen.width / 36 + 5 + 16 : 73 + Screen.width / 24 + 5, 24);
                    if (Screen.width > Screen.height) {
                        int shift = 10 + (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50);
                        drawAbilityList(GameScreen3.bufferGraphics, cursorSlot, shift, 24 + 42, Screen.width - 20 - 2 * (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50), Screen.height - 5 - 24 - 42, holdCount);
                    } else {
                        int offset = 24 + 42;
                        drawAbilityList(GameScreen3.bufferGraphics, cursorSlot, 10, offset, Screen.width - 20, Screen.height - (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50) - 24 - 42, holdCount);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 24:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    int card = cursorIndex;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.width, Screen.height);
                    drawMemberPortrait(g2, card, Screen.width < Screen.height ? 5 + (Screen.height > 300 ? 40 : 37) : 45, 10, true, true);
                    GameScreen3.drawMemberStatus(g2, card, Screen.width < Screen.height ? (Screen.height > 300 ? 40 : 37) + 5 + 28 + Screen.width / 36 + 5 + 16 : 73 + Screen.width / 24 + 5, 5);
                    GameScreen3.abilityMenu.draw(g2);
                    int shift;
                    int offset;
                    if (Screen.width > Screen.height) {
                        shift = 10 + (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50);
                        offset = Screen.width < Screen.height ? 5 + (((Screen.height > 300 ? 40 : 37) >= 35 ? (Screen.height > 300 ? 40 : 37) : 35) >= 42 ? (Screen.height > 300 ? 40 : 37) : 42) : 83;
                        drawAbilityList(g2, card, shift, offset, Screen.width - 20 - 2 * (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50), Screen.height - 5 - offset, holdCount);
                    } else {
                        shift = Screen.width < Screen.height ? 47 : 83;
                        drawAbilityList(g2, card, 10, shift, Screen.width - 20, Screen.height - (Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50) - (Screen.width < Screen.height ? 5 + (((Screen.height > 300 ? 40 : 37) >= 35 ? (Screen.height > 300 ? 40 : 37) : 35) >= 42 ? (Screen.height > 300 ? 40 : 37) : 42) : 83), holdCount);
                    }
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 26:
                if (GameScreen3.needsRedraw) {
                    if (GameScreen3.saves[listIndex].members[0].name.equals("")) {
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, 0, Screen.width, Screen.height);
                        GameScreen3.drawTextId(GameScreen3.bufferGraphics, 1299, (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) / 2, (Screen.height - 52 + 24) / 2 - 14, Graphics.TOP|Graphics.HCENTER);
                    } else {
                        drawRecord(GameScreen3.bufferGraphics, GameScreen3.saves[listIndex]);
                    }
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, GameScreen3.recordView.bottom, Screen.width < Screen.height ? 80 : 150, (Screen.width < Screen.height ? 37 : 23) + (Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24) - GameScreen3.recordView.bottom);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 1040, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, GameScreen3.recordView.bottom, Screen.width < Screen.height ? 80 : 150, (Screen.width < Screen.height ? 37 : 23) + (Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24) - GameScreen3.recordView.bottom, Graphics.HCENTER|Graphics.VCENTER);
                    Screen.setScrollLine(0);
                    GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, "" + String.valueOf((char) (49 + listIndex)) + "/3", (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? 80 : 150) - 5, (Screen.width < Screen.height ? 37 : 23) + (Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24) - 5, Graphics.BOTTOM|Graphics.RIGHT);
                    GameScreen3.needsRedraw = false;
                }
                GameScreen3.recordView.draw(GameScreen3.bufferGraphics);
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 27:
                if (GameScreen3.needsRedraw) {
                    drawRecord(GameScreen3.bufferGraphics, GameScreen3.party);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? 38 : 24);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, Screen.width < Screen.height ? 37 : 23, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 72, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, 0, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? 38 : 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, 1041, Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150, Screen.width < Screen.height ? 37 : 23, Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150), Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24, 3);
                    Screen.setScrollLine(0);
                    GameScreen3.drawStringAnchored(GameScreen3.bufferGraphics, "" + String.valueOf((char) (49 + listIndex)) + "/3", (Screen.width < Screen.height ? Screen.width - 80 : Screen.width - 150) + (Screen.width < Screen.height ? Screen.width - (Screen.width - 80) : Screen.width - (Screen.width - 150)) - 5, (Screen.width < Screen.height ? 37 : 23) + (Screen.width < Screen.height ? Screen.height - 52 - 38 : Screen.height - 52 - 24) - 14 - 5, Graphics.TOP|Graphics.RIGHT);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            case 28:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24);
                    GameScreen3.drawPanel(g2, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24);
                    GameScreen3.drawPanel(g2, Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24);
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48, Screen.width, Screen.height - (Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48));
                    GameScreen3.shopTabMenu.draw(g2);
                    GameScreen3.drawTextIdBox(g2, titleId, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawTextIdBox(g2, animFrame, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawTextBox(g2, "" + GameScreen3.party.gold + GameScreen3.getShortText(253), Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                GameScreen3.shopTabMenu.draw(g);
                break;
            case 29:
                {
                    short war_tile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)];
                    if (GameScreen3.shopItemMenu.changed || GameScreen3.needsRedraw) {
                        drawShopItemScreen(GameScreen3.bufferGraphics);
                        if (war_tile >= 49 && war_tile <= 151) {
                            handTotals = countsForTile(war_tile);
                            endValues  = evaluateTileAll(war_tile);
                        }
                        GameScreen3.needsRedraw = false;
                    }
                    if (GameScreen3.shopItemMenu.changed) {
                        short shownTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)];
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 38, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 38);
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(shownTile << 3) + 2]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 38, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                        GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24);
                        int rank = GameScreen3.getItemPower(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)]);
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getShortText(276) + " " + rank, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24, Graphics.LEFT|Graphics.VCENTER);
                        if (titleId != 234 && titleId != 237) {
                            int rankAtt = GameScreen3.getItemBonus(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)]);
                            GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getShortText(279) + " " + rankAtt, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24, Graphics.RIGHT|Graphics.VCENTER);
                        }
                    }
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.draw(g);
                    }
                    GameScreen3.shopItemMenu.draw(g);
                    for (int i = 0; i < columnCount; ++i) {
                        if (war_tile >= 49 && war_tile <= 151) {
                            if (handTotals[i] == endValues[i] && countMatching(war_tile, GameScreen3.party.members[i]) == 0) {
                                continue;
                            }
                            drawIndicator(g, 0, handTotals[i], endValues[i], 5 + (Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + i * ((Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38) + 5, true);
                            continue;
                        }
                        if (war_tile < 152 || war_tile > 191 || (countSlot(i, (short) (war_tile - 151)) & 1) == 0) {
                            continue;
                        }
                        GameScreen3.cursorSprite.drawFrame(g, 2, 5 + (Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + i * ((Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38) + 5);
                    }
                    break;
                }
            case 30:
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24);
                    GameScreen3.drawTextIdBox(g2, titleId, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawPanel(g2, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24);
                    GameScreen3.drawTextIdBox(g2, animFrame, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawPanel(g2, Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24);
                    GameScreen3.drawTextBox(g2, "" + GameScreen3.party.gold + GameScreen3.getShortText(253), Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24, Graphics.HCENTER|Graphics.VCENTER);
                    if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.draw(g2);
                    }
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48, Screen.width, Screen.width < Screen.height ? Screen.height - 66 - (48 + (10 + 1 * (Screen.height > 300 ? 40 : 37))) : Screen.height - 52 - 48);
                    GameScreen3.sellMenu.draw(g2);
                    GameScreen3.drawPanel(g2, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 100, Screen.width < Screen.height ? 66 : 52);
                    if (GameScreen3.party.items[GameScreen3.sellMenu.selected][0] > 0) {
                        GameScreen3.drawTextBox(g2, GameScreen3.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selected][0] << 3) + 2]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 100, Screen.width < Screen.height ? 66 : 52, Graphics.LEFT|Graphics.VCENTER);
                    }
                    GameScreen3.needsRedraw = false;
                }
                if (GameScreen3.sellMenu.changed) {
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 100, Screen.width < Screen.height ? 66 : 52);
                    if (GameScreen3.party.items[GameScreen3.sellMenu.selected][0] > 0) {
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selected][0] << 3) + 2]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 52, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 100, Screen.width < Screen.height ? 66 : 52, Graphics.LEFT|Graphics.VCENTER);
                    }
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.draw(g);
                }
                GameScreen3.sellMenu.draw(g);
                break;
            case 32:
                {
                    if (GameScreen3.needsRedraw) {
                        drawBuyQuantityScreen(GameScreen3.bufferGraphics);
                        GameScreen3.needsRedraw = false;
                    }
                    g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.draw(g);
                    }
                    int valueAtt = getStatValue(iconId);
                    GameScreen3.drawStringAnchored(g, "" + barWidth, (Screen.width < Screen.height ? 0 : Screen.width - 130) + (Screen.width < Screen.height ? Screen.width : 130) / 2, (Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height > 300 ? 40 : 37)) - 24 : 48) + 5, Graphics.HCENTER);
                    GameScreen3.drawStringAnchored(g, "" + barWidth * valueAtt + GameScreen3.getShortText(253), (Screen.width < Screen.height ? 0 : Screen.width - 130) + (Screen.width < Screen.height ? Screen.width : 130) / 2, (Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height > 300 ? 40 : 37)) - 24 : 48) + 5 + 14, Graphics.HCENTER);
                    break;
                }
            case 33:
                if (GameScreen3.needsRedraw) {
                    drawSellQuantityScreen(GameScreen3.bufferGraphics);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.draw(g);
                }
                GameScreen3.drawStringAnchored(g, "" + barWidth, (Screen.width < Screen.height ? 0 : Screen.width - 130) + (Screen.width < Screen.height ? Screen.width : 130) / 2, (Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height > 300 ? 40 : 37)) - 24 : 48) + 5, Graphics.HCENTER);
                GameScreen3.drawStringAnchored(g, "" + barWidth * (char) GameScreen3.itemTable[(GameScreen3.party.items[GameScreen3.sellMenu.selected][0] << 3) + 5] + GameScreen3.getShortText(253), (Screen.width < Screen.height ? 0 : Screen.width - 130) + (Screen.width < Screen.height ? Screen.width : 130) / 2, (Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37) + (Screen.height > 300 ? 40 : 37)) - 24 : 48) + 5 + 14, Graphics.HCENTER);
                break;
            case 34:
                if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.draw(g);
                }
                GameScreen3.drawPanel(g, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24);
                GameScreen3.drawTextIdBox(g, animFrame, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                break;
            case 35:
                if (GameScreen3.needsRedraw) {
                    if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                        GameScreen3.shopTabMenu.draw(GameScreen3.bufferGraphics);
                    }
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, titleId, 0, 0, Screen.width < Screen.height ? Screen.width / 2 : Screen.width, 24, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24);
                    GameScreen3.drawTextBox(GameScreen3.bufferGraphics, "" + GameScreen3.party.gold + GameScreen3.getShortText(253), Screen.width < Screen.height ? Screen.width / 2 : 2 * Screen.width / 3, Screen.width < Screen.height ? 0 : 24, Screen.width < Screen.height ? Screen.width - Screen.width / 2 : Screen.width - 2 * Screen.width / 3, 24, Graphics.HCENTER|Graphics.VCENTER); 
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24);
                    GameScreen3.drawTextIdBox(GameScreen3.bufferGraphics, animFrame, 0, 24, Screen.width < Screen.height ? Screen.width : 2 * Screen.width / 3, 24, Graphics.LEFT|Graphics.VCENTER);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48, Screen.width, Screen.width < Screen.height ? Screen.height - 24 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.height - 24 - 38 - 38 - 48);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 38);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24);
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 38, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 38);
                    for (int i = 0; i < columnCount; ++i) {
                        drawMemberPortrait(GameScreen3.bufferGraphics, i, 5 + (Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 8 + i * ((Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38) + 5, false, false);
                    }
                    short stockTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)];
                    GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(stockTile << 3) + 2]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 38, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                    short war_tile;
                    if ((war_tile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)]) >= 49 && war_tile <= 151) {
                        handTotals = countsForTile(war_tile);
                        endValues  = evaluateTileAll(war_tile);
                    }
                    stockTile = GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)];
                    GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(GameScreen3.itemTable[(stockTile << 3) + 2]), 0, Screen.width < Screen.height ? Screen.height - 66 : Screen.height - 38, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.width < Screen.height ? 66 : 38, Graphics.LEFT|Graphics.VCENTER);
                    int rank = GameScreen3.getItemPower(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)]);
                    GameScreen3.drawTextBox(g, GameScreen3.getShortText(276) + " " + rank, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24, Graphics.LEFT|Graphics.VCENTER);
                    if (titleId != 234 && titleId != 237) {
                        int rankAtt = GameScreen3.getItemBonus(GameScreen3.shopStock[(categoryIndex << 2) + (0 + GameScreen3.shopItemMenu.selected)]);
                        GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getShortText(279) + " " + rankAtt, 0, Screen.width < Screen.height ? Screen.height - 66 - 38 - 24 : Screen.height - 38 - 38 - 24, Screen.width < Screen.height ? Screen.width : Screen.width - 50, 24, Graphics.RIGHT|Graphics.VCENTER);
                    }
                    for (int i = 0; i < columnCount; ++i) {
                        if (war_tile >= 49 && war_tile <= 151) {
                            if (handTotals[i] == endValues[i] && countMatching(war_tile, GameScreen3.party.members[i]) == 0) {
                                continue;
                            }
                            drawIndicator(GameScreen3.bufferGraphics, 0, handTotals[i], endValues[i], 5 + (Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + i * ((Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38) + 5, true);
                            continue;
                        }
                        if (war_tile < 152 || war_tile > 191 || (countSlot(i, (short) (war_tile - 151)) & 1) == 0) {
                            continue;
                        }
                        GameScreen3.cursorSprite.drawFrame(GameScreen3.bufferGraphics, 2, 5 + (Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + i * ((Screen.width < Screen.height ? (Screen.width - 10 - 24 * 6) / 5 : (Screen.width - 50 - 10 - 24 * 6) / 5) + 28 + 8), (Screen.width < Screen.height ? Screen.height - 66 - 38 : Screen.height - 38 - 38) + 5);
                    }
                    GameScreen3.drawPanel(GameScreen3.bufferGraphics, 0, Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48, Screen.width, Screen.width < Screen.height ? Screen.height - 24 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.height - 24 - 38 - 38 - 48);
                    GameScreen3.drawTextBox(GameScreen3.bufferGraphics, GameScreen3.getText(739), 0, Screen.width < Screen.height ? 48 + (10 + 1 * (Screen.height > 300 ? 40 : 37)) : 48, Screen.width, Screen.width < Screen.height ? Screen.height - 24 - 24 - (10 + 1 * (Screen.height > 300 ? 40 : 37)) - 66 - 38 - 24 : Screen.height - 24 - 38 - 38 - 48, Graphics.HCENTER|Graphics.VCENTER);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                if ((Screen.width < Screen.height ? 0 : 1) == 0) {
                    GameScreen3.shopTabMenu.draw(g);
                }
                break;
            case 36:
                GameScreen3.paintConfigView(g);
                break;
            case 37:
            {
                if (GameScreen3.needsRedraw) {
                    Graphics g2 = GameScreen3.bufferGraphics;
                    int card = cursorIndex;
                    GameScreen3.drawPanel(g2, 0, 0, Screen.width, Screen.height);
                    drawMemberPortrait(g2, card, Screen.width < Screen.height ? 5 + (Screen.height > 300 ? 40 : 37) : 45, 10, true, true);
                    GameScreen3.drawMemberStatus(g2, card, Screen.width < Screen.height ? (Screen.height > 300 ? 40 : 37) + 5 + 28 + Screen.width / 36 + 5 + 16 : 73 + Screen.width / 24 + 5, 5);
                    GameScreen3.equipMenu.draw(g2);
                    GameScreen3.needsRedraw = false;
                }
                g.drawImage(GameScreen3.bufferImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                break;
            }
            case 38:
                if (GameScreen3.needsRedraw) {
                    // paint the underlying state first, then cover its soft-key corner
                    state = targetState = nextPhase;
                    render(g);
                    targetState = 38;
                    state = 38;
                    GameScreen3.drawPanel(g, Screen.width < Screen.height ? Screen.width - ((Screen.height > 300 ? 40 : 37) + 10) : Screen.width - 50, Screen.height - 52, Screen.width < Screen.height ? 10 + (Screen.height > 300 ? 40 : 37) : 50, 52);
                }
                break;
        }
        if (state != 7 && state != 12 && state != 21 && state != 16) {
            GameScreen3.drawSoftKeys(g, true);
        }
    }

}
