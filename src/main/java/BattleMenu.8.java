import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameScreen3
{
	  public static int state;
	  public static boolean active;
	  private static int prevState, prevPhase;
	  private static int phase;
	  private static Effect iconFont;
	  private static Effect cursorWidget;
	  private static Effect hpBar;
	  private static Effect dialogBox;
	  private static short[][] memberStats = new short[4][63];
	  private static Effect[] partySprites = new Effect[4];
	  private static short[][] enemyStats = new short[8][42];
	  private static short[][] enemyKinds = new short[4][6];
	  private static int enemyCount;
	  private static int itemCount;
	  private static short[][] battleEffects = new short[2][9];
	  private static int actionFlags2;
	  private static int battleMode;
	  private static int currentCommand;
	  private static int alpha = 255;
	  private static int fadeDir;
	  private static int fadeMode;
	  private static int dialogId;
	  private static int[] glyphWidths;
	  private static ComponentList commandMenu;
	  private static GridMenu cursorA;
	  private static GridMenu cursorB;
	  public static GridMenu canvas;
	  private static int maxSlotValue;
	  public static boolean paused;
	  
	  private static boolean addToInventory(final short[][] table, final short[] stack) {
          for (int index = 0; index < table.length; ++index) {
              if (table[index][0] == stack[0]) {
                  table[index][1] += stack[1];
                  final short limit = (short)(99 - GameScreen3.stackLimitOffset(stack[0]));
                  if (table[index][1] > limit) {
                      stack[1] = (short)(table[index][1] - limit);
                      table[index][1] = limit;
                      return false;
                  }
                  stack[0] = 0;
                  stack[1] = 0;
                  return true;
              }
          }
          for (int index = 0; index < table.length; ++index) {
              if (table[index][0] == 0) {
                  table[index][0] = stack[0];
                  table[index][1] = stack[1];
                  stack[0] = 0;
                  stack[1] = 0;
                  return true;
              }
          }
          return false;
      }
      
      private static void drawStatusTint(final int index, final int flag, final int status) {
          int color = 0;
          switch (flag) {
              case 1: {
                  color = 65280;
                  break;
              }
              case 2: {
                  color = 16776960;
                  break;
              }
              case 4: {
                  color = 16744448;
                  break;
              }
              case 8: {
                  color = 33023;
                  break;
              }
              case 16: {
                  color = 8421504;
                  break;
              }
              case 32: {
                  color = 16711680;
                  break;
              }
              case 64: {
                  color = 16744703;
                  break;
              }
              case 128: {
                  color = 8388736;
                  break;
              }
              case 256: {
                  return;
              }
          }
          if ((status & 0x2000) != 0x0) {
              GameScreen3.tintImage(9, GameScreen3.party.members[index].attributes[0] & 0xF, color);
              return;
          }
          if ((status & 0x20) != 0x0) {
              GameScreen3.tintImage(50, GameScreen3.party.members[index].attributes[0] & 0xF, color);
              return;
          }
          GameScreen3.tintImage(GameScreen3.party.members[index].attributes[0] & 0xF, 0, color);
      }
      
      private static void startFadeFromFlags() {
          fadeDir = 0;
          if (GameScreen3.sceneFlags[0] == 67) {
              return;
          }
          if ((BattleMenu.battleEffects[0][7] & 0x2) != 0x0) {
              BattleMenu.dialogId = 0;
              BattleMenu.fadeMode = 1;
          }
          else if ((BattleMenu.battleEffects[0][7] & 0x4) != 0x0) {
              BattleMenu.dialogId = 16777215;
              BattleMenu.fadeMode = 1;
          }
          else {
              if ((BattleMenu.battleEffects[0][7] & 0x8) == 0x0) {
                  return;
              }
              BattleMenu.dialogId = 16711935;
              BattleMenu.fadeMode = 1;
          }
          BattleMenu.alpha = 255;
          BattleMenu.fadeDir = 1;
      }
      
      private static String removeFormatCodes(final String text) {
          final int indexOf;
          if ((indexOf = text.indexOf(37)) == -1) {
              return text;
          }
          return new StringBuffer().append(text.substring(0, indexOf)).append(text.substring(indexOf + 2, text.length())).toString();
      }
      
      private static void showDialog(final int dialogId) {
          BattleMenu.fadeMode = 2;
          BattleMenu.alpha = 255;
          BattleMenu.dialogId = dialogId;
      }
      
      private static void resetCursorB() {
          if (BattleMenu.cursorB == null) {
              return;
          }
          for (int index = 0; index < BattleMenu.itemCount; ++index) {
              BattleMenu.cursorB.cellColors[index] = 0;
          }
      }
      
      private static void updateCursorA() {
          if (BattleMenu.cursorA == null) {
              return;
          }
          for (int index = 0; index < GameScreen3.party.count; ++index) {
              int tint = 0;
              if ((BattleMenu.memberStats[index][14] & 0xC000) != 0x0) {
                  tint = 1;
              }
              else if (BattleMenu.memberStats[index][41] == 1) {
                  tint = 3;
              }
              else if (BattleMenu.memberStats[index][14] != 0) {
                  tint = 5;
              }
              BattleMenu.cursorA.cellColors[index * 3] = tint;
              BattleMenu.cursorA.cellColors[index * 3 + 1] = tint;
              BattleMenu.cursorA.cellColors[index * 3 + 2] = tint;
          }
      }
      
      private static void refreshCommandMenu() {
          if (BattleMenu.commandMenu == null) {
              return;
          }
          if (BattleMenu.currentCommand <= 3) {
              resetCursorB();
              BattleMenu.commandMenu.moveToEnd(BattleMenu.cursorA);
          }
          else {
              updateCursorA();
              BattleMenu.commandMenu.moveToEnd(BattleMenu.cursorB);
          }
      }
      
      public final void syncIndex() {
          if (prevState != state || ((state == 2 || state == 17) && prevPhase != phase)) {
              layoutForState(state);
          }
          super.syncIndex();
      }
      
      static void layoutForState(final int screen) {
          GameScreen3.touchState = 0;
          GameScreen3.touchTicks = 0;
          GameScreen3.clearSelectionFlags();
          switch (screen) {
              case 2: {
                  switch (phase) {
                      case 500: {
                          GameScreen3.setTouchAreaCount(1);
                          GameScreen3.setTouchArea(0, (Screen.width < Screen.height) ? (Screen.width - ((Screen.height > 300) ? 40 : 37) - 10) : (Screen.width - 40 - 10), (Screen.width < Screen.height) ? (Screen.height - (10 + ((Screen.height > 300) ? 40 : 37) * 4) - (10 + ((Screen.height > 300) ? 40 : 37))) : (Screen.height - 130 - 50), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37)) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37)) : 50, 8192L, 8192L, 0);
                          return;
                      }
                      case 600: {
                          GameScreen3.setTouchAreaCount(1);
                          GameScreen3.setTouchArea(0, (Screen.width < Screen.height) ? (Screen.width - ((Screen.height > 300) ? 40 : 37) - 10) : (Screen.width - 40 - 10), (Screen.width < Screen.height) ? (Screen.height - (10 + ((Screen.height > 300) ? 40 : 37) * 4) - (10 + ((Screen.height > 300) ? 40 : 37))) : (Screen.height - 130 - 50), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37)) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37)) : 50, 8192L, 8192L, 0);
                          return;
                      }
                      default: {
                          if (BattleMenu.phase >= 2) {
                              GameScreen3.setTouchAreaCount(1);
                              GameScreen3.setTouchArea(0, (Screen.width < Screen.height) ? (0 + (Screen.width - (10 + ((Screen.height > 300) ? 40 : 37) * 1))) : (Screen.width - 160 - 50 + 160), (Screen.width < Screen.height) ? (Screen.height - 66 - (10 + ((Screen.height > 300) ? 40 : 37) * 1)) : (Screen.height - 66), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                              GameScreen3.selectTouchArea(GameScreen3.findTouchArea(8192L, 8192L));
                          }
                      }
                  }
                  break;
              }
              case 16: {
                  GameScreen3.setTouchAreaCount(1);
                  GameScreen3.setTouchArea(0, 0, Screen.height - 66 - ((Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 50), Screen.width, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37)) : 50, 20512L, 20512L, 83);
                  break;
              }
              case 3: {
                  switch (actionFlags2) {
                      default: {
                          int index = 0;
                          BattleMenu.maxSlotValue = 0;
                          BattleMenu.battleMode = 0;
                          if ((BattleMenu.actionFlags2 & 0x10) != 0x0) {
                              GameScreen3.setTouchAreaCount(5);
                          }
                          else {
                              GameScreen3.setTouchAreaCount(BattleMenu.enemyCount + 4 + 1);
                          }
                          // party member areas
                          while (index < 4) {
                              if ((BattleMenu.actionFlags2 & 0x1) != 0x0 || (BattleMenu.memberStats[index][14] & 0x8000) == 0x0) {
                                  if (index <= GameScreen3.party.count - 1) {
                                      final int x = BattleMenu.memberStats[index][25] - (((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) - 17 >> 1);
                                      final int y = BattleMenu.memberStats[index][26] - (((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) - 23 >> 1);
                                      int extra = 0;
                                      GameScreen3.setTouchArea(index, x, y - ((Screen.width < Screen.height) ? 0 : 5), (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, 20512L, 20512L, 0);
                                  }
                              }
                              ++index;
                          }
                          if ((BattleMenu.actionFlags2 & 0x10) != 0x0) {
                              GameScreen3.setTouchArea(index, (Screen.width < Screen.height) ? (0 + (Screen.width - (10 + ((Screen.height > 300) ? 40 : 37) * 1))) : (Screen.width - 160 - 50 + 160), (Screen.width < Screen.height) ? (Screen.height - 66 - (10 + ((Screen.height > 300) ? 40 : 37) * 1)) : (Screen.height - 66), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                              break;
                          }
                          for (int enemyIndex = 0; enemyIndex < BattleMenu.enemyCount; ++enemyIndex) {
                              if ((BattleMenu.enemyStats[enemyIndex][14] & 0x8000) == 0x0 && BattleMenu.maxSlotValue <= BattleMenu.enemyStats[enemyIndex][29]) {
                                  BattleMenu.maxSlotValue = BattleMenu.enemyStats[enemyIndex][29];
                              }
                          }
                          // enemy areas, only the front rows unless all are targetable
                          for (int enemyIndex = 4; enemyIndex < 4 + BattleMenu.enemyCount; ++enemyIndex) {
                              final int slot = enemyIndex - 4;
                              if ((BattleMenu.enemyStats[slot][14] & 0x8000) == 0x0 && ((BattleMenu.actionFlags2 & 0x2) != 0x0 || BattleMenu.enemyStats[slot][29] >= BattleMenu.maxSlotValue - 1)) {
                                  final short kind = BattleMenu.enemyKinds[BattleMenu.enemyStats[slot][27]][3];
                                  final int width = BattleMenu.glyphWidths[kind];
                                  final int height = BattleMenu.glyphWidths[kind + 6];
                                  GameScreen3.setTouchArea(enemyIndex, BattleMenu.enemyStats[slot][25], BattleMenu.enemyStats[slot][26], width, height, 20512L, 20512L, 0);
                              }
                          }
                          GameScreen3.setTouchArea(index + BattleMenu.enemyCount, (Screen.width < Screen.height) ? (0 + (Screen.width - (10 + ((Screen.height > 300) ? 40 : 37) * 1))) : (Screen.width - 160 - 50 + 160), (Screen.width < Screen.height) ? (Screen.height - 66 - (10 + ((Screen.height > 300) ? 40 : 37) * 1)) : (Screen.height - 66), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                          break;
                      }
                      case 8: {
                          int n = 0;
                          if (BattleMenu.battleMode == 2) {
                              GameScreen3.setTouchAreaCount(4 + BattleMenu.enemyCount + 1 + 4);
                              for (n = 4; n < 4 + BattleMenu.enemyCount; ++n) {
                                  final int slot = n - 4;
                                  if ((BattleMenu.enemyStats[slot][14] & 0x8000) == 0x0) {
                                      final short kind = BattleMenu.enemyKinds[BattleMenu.enemyStats[slot][27]][3];
                                      final int width = BattleMenu.glyphWidths[kind];
                                      final int height = BattleMenu.glyphWidths[kind + 6];
                                      GameScreen3.setTouchArea(n, BattleMenu.enemyStats[slot][25], BattleMenu.enemyStats[slot][26], width, height, 20512L, 20512L, 0);
                                  }
                              }
                          }
                          else if (BattleMenu.battleMode == 1) {
                              GameScreen3.setTouchAreaCount(5);
                              for (n = 0; n < 4; ++n) {
                                  if ((BattleMenu.memberStats[n][14] & 0x8000) == 0x0) {
                                      if (n <= GameScreen3.party.count - 1) {
                                          final int x = BattleMenu.memberStats[n][25] - (((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) - 17 >> 1);
                                          final int y = BattleMenu.memberStats[n][26] - (((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) - 23 >> 1);
                                          int extra = 0;
                                          GameScreen3.setTouchArea(n, x, y - ((Screen.width < Screen.height) ? 0 : 5), (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, 20512L, 20512L, 0);
                                      }
                                  }
                              }
                          }
                          GameScreen3.setTouchArea(n, (Screen.width < Screen.height) ? (0 + (Screen.width - (10 + ((Screen.height > 300) ? 40 : 37) * 1))) : (Screen.width - 160 - 50 + 160), (Screen.width < Screen.height) ? (Screen.height - 66 - (10 + ((Screen.height > 300) ? 40 : 37) * 1)) : (Screen.height - 66), (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 50, (Screen.width < Screen.height) ? (10 + ((Screen.height > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                          break;
                      }
                  }
                  break;
              }
              case 17: {
                  switch (phase) {
                      case 1: {
                          GameScreen3.setTouchAreaCount(1);
                          GameScreen3.setTouchArea(0, 5, 0 + (Screen.width < Screen.height ? (10 + ((Screen.height > 300) ? 40 : 37) * 2) : 90) - 5 - (Screen.width < Screen.height ? ((Screen.height > 300) ? 40 : 37) : 40), Screen.width - 10, (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, 20512L, 20512L, -2147483565);
                          return;
                      }
                      default: {
                          break;
                      }
                      case 3: {
                          GameScreen3.setTouchAreaCount(1);
                          GameScreen3.setTouchArea(0, Screen.width - ((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) - 5, 0 + (Screen.width < Screen.height ? (10 + ((Screen.height > 300) ? 40 : 37) * 2) : 90) - 5 - (Screen.width < Screen.height ? ((Screen.height > 300) ? 40 : 37) : 40), (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, (Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40, 8192L, 8192L, Integer.MIN_VALUE);
                          break;
                      }
                  }
                  break;
              }
          }
      }
      
      static void updateBattleInput() {
          switch (state) {
              case 3: {
                  if (Screen.pointerEvent == 3 && (BattleMenu.battleMode == 2 || BattleMenu.battleMode == 1) && GameScreen3.touchedArea == -1 && (BattleMenu.actionFlags2 & 0x8) == 0x0) {
                      BattleMenu.battleMode = 0;
                  }
                  if (GameScreen3.touchedArea >= 0 && GameScreen3.touchedArea < 4) {
                      if (BattleMenu.battleMode == 2) {
                          BattleMenu.battleMode = 0;
                      }
                      BattleMenu.currentCommand = GameScreen3.touchedArea;
                  }
                  else if (GameScreen3.touchedArea >= 0 && GameScreen3.touchedArea < 4 + BattleMenu.enemyCount) {
                      if (BattleMenu.battleMode == 1) {
                          BattleMenu.battleMode = 0;
                      }
                      if ((BattleMenu.actionFlags2 & 0x10) == 0x0) {
                          BattleMenu.currentCommand = GameScreen3.touchedArea;
                      }
                      else if (GameScreen3.touchedArea >= 0 && GameScreen3.touchedArea < 4) {
                          BattleMenu.currentCommand = GameScreen3.touchedArea;
                      }
                  }
                  // a long horizontal drag switches between enemy and party targets
                  final int dragDistance = GameScreen3.dragX * GameScreen3.dragX + GameScreen3.dragY * GameScreen3.dragY;
                  if ((BattleMenu.actionFlags2 & 0x2) != 0x0 && dragDistance > 2 * ((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) * ((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) && GameScreen3.dragX < 0 && (BattleMenu.actionFlags2 & 0x8) == 0x0) {
                      if (BattleMenu.currentCommand < 4) {
                          BattleMenu.currentCommand = findFrontmostEnemy() + 4;
                      }
                      BattleMenu.battleMode = 2;
                  }
                  else if ((BattleMenu.actionFlags2 & 0x2) != 0x0 && dragDistance > 2 * ((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) * ((Screen.width < Screen.height) ? ((Screen.height > 300) ? 40 : 37) : 40) && GameScreen3.dragX > 0 && (BattleMenu.actionFlags2 & 0x8) == 0x0) {
                      if (BattleMenu.currentCommand >= 4) {
                          BattleMenu.currentCommand = findFirstSelectable();
                      }
                      BattleMenu.battleMode = 1;
                  }
                  refreshCommandMenu();
                  break;
              }
              default: {
                  break;
              }
          }
      }
      
      private static void releaseImages() {
          for (int index = 0; index < 4; ++index) {
              BattleMenu.partySprites[index] = null;
              GameScreen3.releaseCache(index + 64);
          }
          BattleMenu.iconFont = null;
          GameScreen3.releaseCache(62);
          BattleMenu.cursorWidget = null;
          GameScreen3.releaseCache(63);
          BattleMenu.hpBar = null;
          GameScreen3.releaseCache(70);
          BattleMenu.dialogBox = null;
          GameScreen3.releaseCache(69);
          GameScreen3.releaseCache(9);
          GameScreen3.releaseCache(50);
          System.gc();
      }
      
      private static void drawStripes(final Graphics graphics, final int color) {
          graphics.setColor(color);
          int stripeY = ((Screen.height / 16 + 1) % 2 == 0) ? (Screen.height / 16 + 2) : (Screen.height / 16 + 1);
          final int spacing = ((Screen.height / 16 + 1) % 2 == 0) ? (Screen.height / 16 + 2) : (Screen.height / 16 + 1);
          stripeY = stripeY / 2;
          while (stripeY <= Screen.height + spacing / 2) {
              graphics.fillRect(0, stripeY - GameScreen3.stripeHeight / 2, Screen.width, GameScreen3.stripeHeight + 1);
              stripeY += spacing;
          }
          GameScreen3.stripeHeight += 2;
      }
      
      public static void clearImages() {
          GameScreen2.sprite = null;
          GameScreen3.releaseCache(61);
          GameScreen3.releaseCache(10);
          GameScreen3.releaseCache(11);
          GameScreen3.releaseCache(12);
          GameScreen3.releaseCache(13);
          GameScreen3.releaseCache(14);
          GameScreen3.releaseCache(23);
          GameScreen3.releaseCache(40);
          GameScreen3.releaseCache(45);
          GameScreen3.releaseCache(47);
          GameScreen3.menuImage = null;
          GameScreen3.releaseCache(54);
          GameScreen3.windowImage = null;
          GameScreen3.releaseCache(57);
          GameScreen3.iconImage = null;
          GameScreen3.releaseCache(58);
          System.gc();
      }
      
}
