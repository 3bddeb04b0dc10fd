public final class BattleMenu extends GameScreen3 {
  public static int state;
  public static boolean active;
  private static int phase;
  private static int xStep;
  private static int yStep;
  private static int baseX2;
  private static int baseY;
  private static Sprite effect;
  private static Sprite cursorWidget;
  private static Sprite hpBar;
  private static short[][] memberStats = new short[4][63];
  private static Sprite[] partySprites = new Sprite[4];
  private static short[][] enemyStats = new short[8][42];
  private static short[][] enemyKinds = new short[4][6];
  private static int enemyCount;
  private static int itemCount;
  private static short[][] itemNames = new short[4][];
  private static boolean autoTarget;
  private static int partyMode;
  private static int nextScene = -1;
  private static int pendingAction = -1;
  private static int selectedIndex2;
  private static boolean autoAdvance;
  private static int fadeMode;
  private static int[] glyphWidths;
  private static ComponentList commandMenu;
  private static GridMenu boxA;
  private static GridMenu boxB;
  private static GridMenu detailPanel;
  private static GridMenu cursorA;
  private static GridMenu cursorB;
  public static GridMenu canvas;
  private static GridMenu actionPanel;
  private static GridMenu memberInfo;
  public static boolean paused;
  private static int spriteIndex;
  private static int packedInfo;
  private static int stepIndex;
  static int counter;
  private static int lastCount;

  // Runs the remaining setup steps one after another until the final step is reached.
  public final void clampScroll() {
      int target;
      do {
           switch (stepIndex) {
           case 0:
               resetLayout (); 
                yStep = Engine.width < Engine.height ? 10 + 6 : 5 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0));
                xStep = Engine.width < Engine.height ? (Engine.height - 66 - 46 - 23 - 4 * (Engine.height <= 300 ? 37 : 40)) / 2 + 20 + 46 - 16 : 46;
                baseX2 = Engine.width < Engine.height ? Engine.width - 50 : Engine.width - (50 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0)) + 14 * (Engine.cols + Engine.rows));
                baseY = Engine.width < Engine.height ? (Engine.height - 66 - 46 - 23 - 4 * (Engine.height <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26;
               pendingAction = -1;
               nextScene = -1;
               fadeMode = 0;  
               clearCommandSlots();
               break;
           case 1:
               Engine.selectBank("fx", Engine.fxBank);
               effect = GameScreen3.loadScreen (62, 0, 1);
               cursorWidget = GameScreen3.loadScreen (63, 2, 3);
               Engine.flushBanks();
               Engine.selectBank("c", Engine.uiBank);
               GameScreen3.loadScreen(9, 18, 19, -1);
               GameScreen3.loadScreen(50, 100, 101, -1);
               Engine.flushBanks();
               break;
           case 2:
               Engine.selectBank("fx", Engine.fxBank);
               hpBar = GameScreen3.loadScreen (70, 4, 5);
               Engine.flushBanks();
               for (int i1 = 0; i1 < GameScreen3.party.count; i1++) {
                   memberStats[i1][0] = (short) i1;
                   memberStats[i1][1] = (short) 0;
                   memberStats[i1][2] = GameScreen3.party.members[i1].info[0];
                   memberStats[i1][3] = GameScreen3.party.members[i1].info[2];
                   memberStats[i1][9] = (short) GameScreen3.attackOf (GameScreen3.party.members[i1]);
                   memberStats[i1][11] = (short) GameScreen3.defenseOf (GameScreen3.party.members[i1]);
                   memberStats[i1][12] = (short) GameScreen3.speedOf (GameScreen3.party.members[i1]);
                   memberStats[i1][13] = (short) GameScreen3.magicOf (GameScreen3.party.members[i1]);
                   memberStats[i1][34] = (short) ((GameScreen3.party.members[i1].stats[5] + GameScreen3.party.members[i1].bonus[2]) > 99 ? 99 : (GameScreen3.party.members[i1].stats[5] + GameScreen3.party.members[i1].bonus[2]));
                   memberStats[i1][35] = (short) ((GameScreen3.party.members[i1].stats[6] + GameScreen3.party.members[i1].bonus[3]) > 99 ? 99 : (GameScreen3.party.members[i1].stats[6] + GameScreen3.party.members[i1].bonus[3]));
                   memberStats[i1][36] = (short) ((GameScreen3.levelTable[GameScreen3.levelIndex (GameScreen3.party.members[i1].stats[11]) * 6 + 2]) + (GameScreen3.levelTable[GameScreen3.levelIndex (GameScreen3.party.members[i1].stats[12]) * 6 + 2]) + (GameScreen3.levelTable[GameScreen3.levelIndex (GameScreen3.party.members[i1].stats[13]) * 6 + 2]));
                   if (memberStats[i1][36] > 255) memberStats[i1][36] = 255;
                   fillMemberStats(i1);
                   memberStats[i1][14] = GameScreen3.party.members[i1].stats[1];
                   memberStats[i1][15] = GameScreen3.party.members[i1].stats[1];
                   memberStats[i1][16] = 0;
                   memberStats[i1][17] = -1;
                   memberStats[i1][41] = (short)canLevelUp(i1);
                   memberStats[i1][37] = 0;
                   memberStats[i1][38] = 0;
                   memberStats[i1][39] = 0;
                   memberStats[i1][40] = 0;
                   memberStats[i1][23] = (short) 0;
                   memberStats[i1][20] = (short) 20;
                   memberStats[i1][22] = (short) 0;
                   memberStats[i1][24] = (short) -1;
                   memberStats[i1][21] = (short) 0xFF;
                   memberStats[i1][19] = (short) 0;
                   memberStats[i1][42] = (short) 0;
                   memberStats[i1][44] = (short) 0;
                   memberStats[i1][45] = (short) 0;
                   memberStats[i1][46] = (short) 0;
                   memberStats[i1][47] = (short) 0;
                   memberStats[i1][48] = (short) 0;
                   memberStats[i1][49] = (short) 0;
                   memberStats[i1][50] = (short) 0;
                   memberStats[i1][51] = (short) 0;
                   memberStats[i1][52] = (short) 0;
                   memberStats[i1][53] = (short) 0;
                   memberStats[i1][54] = (short) 0;
                   memberStats[i1][55] = (short) 0;
                   memberStats[i1][56] = (short) 0;
                   memberStats[i1][57] = (short) 0;
                   memberStats[i1][58] = (short) 0;
                   memberStats[i1][59] = (short) 0;
                   memberStats[i1][60] = (short) 0;
                   memberStats[i1][61] = (short) 0;
                   memberStats[i1][62] = (short) 0;
                   updateFlagIndex (memberStats[i1]);
                   GameScreen3.screenCache[GameScreen3.party.members[i1].stats[0] & 0x0F].state = 0;
                   GameScreen3.screenCache[GameScreen3.party.members[i1].stats[0] & 0x0F].setIndex(-1);
               } 
               GameScreen3.screenCache[9].state = 0;
               GameScreen3.screenCache[9].setIndex(-1);
               GameScreen3.screenCache[50].state = 0;
               GameScreen3.screenCache[50].setIndex(-1);
               break;
           case 3:
               {
                   int i1 = packedInfo;
                   int i2 = 0;
                   boolean b1 = (i1 & 0x80) != 0;
                   int i3 = i1 & 0x7F;
                   itemCount = 0;
                   for (int i4 = 0; i4 < 4; i4++ ) {
                       for (int i5 = 0; i5 < 6; i5++ ) {
                           if (b1 ) {
                               enemyKinds[i4][i5] = (short) 0xFF;
                           } else {
                               enemyKinds[i4][i5] = (short) -1;
                           }
                       } 
                   }
                   for (int i6 = 0; i6 < 8; i6++ ) {
                       for (int i7 = 0; i7 < 42; i7++ ) {
                           enemyStats[i6][i7] = (short) -1;
                       } 
                   }
                   for (int i8 = 0; i8 < 4; i8++ ) {
                       enemyKinds[i8][0] = GameScreen3.kindTable[i3 * 15 + (3 + i8 * 3)];
                       if (!b1 ) {
                           enemyKinds[i8][1] = (short) GameScreen3.rangeValue (GameScreen3.kindTable[i3 * 15 + (4 + i8 * 3)] & 0x0F, GameScreen3.kindTable[i3 * 15 + (4 + i8 * 3)] >> 4);
                       } else {
                           enemyKinds[i8][1] = (short) GameScreen3.rangeValue (GameScreen3.kindTable[i3 * 15 + (5 + i8 * 3)] & 0x0F, GameScreen3.kindTable[i3 * 15 + (5 + i8 * 3)] >> 4);
                       } 
                       if (enemyKinds[i8][1] > 0) {
                           itemCount++ ;
                           enemyKinds[i8][5] = (short) (enemyKinds[i8][0] + 1);
                           enemyKinds[i8][2] = GameScreen3.unitTable[enemyKinds[i8][0] * 25 + 13];
                           enemyKinds[i8][3] = GameScreen3.unitTable[enemyKinds[i8][0] * 25];
                           switch (i8) {
                           case 0:
                               enemyKinds[i8][4] = (short) (GameScreen3.kindTable[i3 * 15 + 1] >> 4);
                               break;
                           case 1:
                               enemyKinds[i8][4] = (short) (GameScreen3.kindTable[i3 * 15 + 1] & 0x0F);
                               break;
                           case 2:
                               enemyKinds[i8][4] = (short) (GameScreen3.kindTable[i3 * 15 + 2] >> 4);
                               break;
                           case 3:
                               enemyKinds[i8][4] = (short) (GameScreen3.kindTable[i3 * 15 + 2] & 0x0F);
                               break;
                           }
                       }
                   } 
                   b1 = (i1 & 0x80) != 0;
                   for (int i9 = 0; i9 < 3; i9++ ) {
                       for (int i10 = 3; i10 > i9; i10-- ) {
                           if (enemyKinds[i10][4] > enemyKinds[i10 - 1][4]) {
                               for (int i11 = 0; i11 < 6; i11++ ) {
                                   short s1 = enemyKinds[i10 - 1][i11];
                                   enemyKinds[i10 - 1][i11] = enemyKinds[i10][i11];
                                   enemyKinds[i10][i11] = s1;
                               } 
                           } 
                       } 
                   } 
                   if (itemCount != 0) {
                       for (int i12 = 0; i12 < 3; i12++ ) {
                           for (int i13 = 3; i13 > i12; i13-- ) {
                               if (b1 ) {
                                   for (int i14 = 0; i14 < 6; i14++ ) {
                                       short s2 = enemyKinds[i13 - 1][i14];
                                       enemyKinds[i13 - 1][i14] = enemyKinds[i13][i14];
                                       enemyKinds[i13][i14] = s2;
                                   } 
                               } 
                           }
                       } 
                   }
                   int i15 = itemCount;
                   Engine.beginBlock(13);
                   for (int i16 = 0; i16 < itemCount; i16++ ) {
                       int i17 = 0;
                       boolean[][] arrayOfBoolean = new boolean[][] { { true, true, false, false, false, false } };
                       arrayOfBoolean[0][GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 22]] = true;
                       itemNames[i16] = Engine.loadImage(2147 + enemyKinds[i16][5]- 1);          
                       Engine.selectBank("ms", Engine.msBank);
                       int i18 = GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 21];
                       partySprites[i16] = GameScreen3.loadScreen(64 + i16, i18 << 1, (i18 << 1) + 1);
                       Engine.flushBanks();
                       for (int i19 = 0; i19 < enemyKinds[i16][1]; i19++ ) {
                           if (i2 < 8) { 
                        	   i17++;    
                               enemyStats[i2][0] = (short) (4 + i2);
                               enemyStats[i2][1] = (short) 1;
                               enemyStats[i2][27] = (short) i16;
                               enemyStats[i2][2] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 2];
                               enemyStats[i2][3] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 3];
                               enemyStats[i2][4] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 4];
                               enemyStats[i2][5] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 5];
                               enemyStats[i2][6] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 6];
                               enemyStats[i2][30] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 17];
                               enemyStats[i2][8] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 7];
                               enemyStats[i2][13] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 10];
                               enemyStats[i2][9] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 8];
                               enemyStats[i2][10] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 9];
                               enemyStats[i2][11] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 11];
                               enemyStats[i2][12] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 12];
                               enemyStats[i2][18] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 14];
                               enemyStats[i2][19] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 15];
                               enemyStats[i2][22] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 16];
                               enemyStats[i2][31] = (short) GameScreen3.unitTable[enemyKinds[i16][0] * 25 + 1];
                               enemyStats[i2][14] = (short) 0;
                               enemyStats[i2][15] = (short) 0;
                               enemyStats[i2][16] = (short) 0;
                               enemyStats[i2][17] = (short) -1;
                               enemyStats[i2][23] = (short) 0;
                               enemyStats[i2][20] = (short) 20;
                               enemyStats[i2][24] = (short) -1;
                               enemyStats[i2][21] = (short) 0xFF;
                               enemyStats[i2][39] = (short) 0;
                               enemyStats[i2][40] = (short) 0;
                               enemyStats[i2][41] = (short) 0;
                               i2++;
                               continue;
                           } 
                           enemyKinds[i16][1] = (short) i17;
                           if (i17 == 0) i15--;
                           break;
                       } 
                   } 
                   Engine.endBlock(13);
                   enemyCount = i2;
                   itemCount = i15;
                   int i20 = 0;
                   boolean b2 = false;
                   int i21 = (Engine.width < Engine.height) ? 16 : 5 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0));
                   int i22 = 0;
                   for (int i23 = 0; i23 < enemyCount; i23++ ) {
                       short s3;
                       if ((s3 = enemyKinds[enemyStats[i23][27]][3]) >= 3) {
                           if (b2 ) {
                               i20++ ;
                               i21 += i22;
                           } 
                           b2 = true;
                           i22 = glyphWidths[s3];
                       } else if (!b2 || (b2 && i22 < glyphWidths[s3])) {
                           i22 = glyphWidths[s3];
                       } 
                       enemyStats[i23][25] = (short) i21;
                       enemyStats[i23][26] = (short) ((b2 && s3 < 3) ? (((Engine.width < Engine.height) ? (Engine.height - 66 - 46 - 23 - 4 * ((Engine.height <= 300) ? 37 : 40)) / 2 + 20 + 46 - 16 : 46) + 42) : ((Engine.width < Engine.height) ? (Engine.height - 66 - 46 - 23 - 4 * ((Engine.height <= 300) ? 37 : 40)) / 2 + 20 + 46 - 16 : 46));
                       enemyStats[i23][28] = (short) (b2 ? 1 : 0);
                       enemyStats[i23][29] = (short) i20;
                       if (b2) i21 += i22;
                       if (!b2) {
                           b2 = true;
                       } else {
                           i20++ ;
                           b2 = false;
                       } 
                   } 
                   autoTarget = (GameScreen3.kindTable[(packedInfo & 0x7F) * 15] == 1);
                   int i24 = 0;
                   if (GameScreen3.unitTable[enemyKinds[0][0] * 25 + 18] - 10 > GameScreen3.rangeValue (0, 99)) i24++;
                   if (((99 < GameScreen3.party.members[0].stats[3] + GameScreen3.party.members[0].bonus[1]) ? 99 : (GameScreen3.party.members[0].stats[3] + GameScreen3.party.members[0].bonus[1])) > GameScreen3.rangeValue (0, 99)) i24 += 2;
                   partyMode = i24;
               }
               break;
           case 4:
               if (partyMode == 2) {
                   state = 0;
                   for (int i1 = 0; i1 < GameScreen3.party.count; i1++ ) {
                       if ((memberStats[i1][14] & 0xC000) == 0) {
                           memberStats[i1][25] = (short) ((Engine.width < Engine.height ? Engine.width - 50 : Engine.width - (50 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0)) + 14 * (Engine.cols + Engine.rows))) + 42 + (i1 << 2) + ((GameScreen3.party.members[i1].stats[0] & 0x40) == 0 ? 0 : 8));
                           memberStats[i1][26] = (short) ((Engine.width < Engine.height ? (Engine.height - 66 - 46 - 23 - 4 * (Engine.height <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + i1 * ((Engine.width < Engine.height) ? ((Engine.height <= 300) ? 37 : 40) : 40));
                           setAnimState(i1, 2);
                           selectedIndex2 = i1;
                       } else {
                           memberStats[i1][25] = (short) ((Engine.width < Engine.height ? Engine.width - 50 : Engine.width - (50 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0)) + 14 * (Engine.cols + Engine.rows))) + (i1 << 2) + ((GameScreen3.party.members[i1].stats[0] & 0x40) == 0 ? 0 : 8));
                           memberStats[i1][26] = (short) ((Engine.width < Engine.height ? (Engine.height - 66 - 46 - 23 - 4 * (Engine.height <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + i1 * ((Engine.width < Engine.height) ? ((Engine.height <= 300) ? 37 : 40) : 40));
                           setAnimState(i1, 1);
                       } 
                   } 
                   setTextResource(1110, 18, 1);
               } else {
                   if (partyMode == 1) setTextResource(1111, 18, 1); 
                   state = 1;
                   for (int i1 = 0; i1 < GameScreen3.party.count; i1++ ) {
                       memberStats[i1][25] = (short) ((Engine.width < Engine.height ? Engine.width - 50 : Engine.width - (50 + ((40 - 14 * (Engine.cols + Engine.rows)) / 2 + (Engine.width > 320 ? (Engine.width - 320) / 2 : 0)) + 14 * (Engine.cols + Engine.rows))) + (i1 << 2) + ((GameScreen3.party.members[i1].stats[0] & 0x40) == 0 ? 0 : 8));
                       memberStats[i1][26] = (short) ((Engine.width < Engine.height ? (Engine.height - 66 - 46 - 23 - 4 * (Engine.height <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + i1 * ((Engine.width < Engine.height) ? ((Engine.height <= 300) ? 37 : 40) : 40));
                       setAnimState(i1, 1);
                   } 
               } 
               lastCount = (Engine.width < Engine.height) ? ((Engine.height <= 300) ? 37 : 40) : 40;
               break;
           case 5:
               Engine.selectBank("fx", Engine.fxBank);
               hpBar = GameScreen3.loadScreen (70, 4, 5);
               Engine.flushBanks(); 
               Engine.selectBank("bg", Engine.bgBank);
               short s1 = GameScreen3.spriteTable[spriteIndex << 1];
               Sprite e1 = GameScreen3.loadScreen (-1, s1 << 1, (s1 << 1) + 1, -1);
               GameScreen3.backBuffer.setClip (0, 0, GameScreen3.backImage.getWidth(), GameScreen3.backImage.getHeight());
               e1.draw (GameScreen3.backBuffer, GameScreen3.spriteTable[(spriteIndex << 1) + 1], GameScreen3.backImage.getWidth() >> 1, 0);
               Engine.flushBanks(); 
               System.gc();
               break;
           case 6:
               setMenuMode(0);
               setMenuMode(1);
               autoAdvance = true;
               phase = 0;
               if (commandMenu == null) {
                   commandMenu = new ComponentList (10);
               }
               if (boxA == null) {
                   boxA = new GridMenu();
                   commandMenu.add (boxA);
               }
               if (boxB == null) {
                   boxB = new GridMenu();
                   boxB.keepAnchor = false;
                   commandMenu.add (boxB);
               }
               if (detailPanel == null) {
                   detailPanel = new GridMenu();
                   detailPanel.setContent ((Engine.width < Engine.height) ? 139 : (2 * Engine.width / 3 - 1), (Engine.width < Engine.height) ? (Engine.height - (10 + 4 * ((Engine.height <= 300) ? 37 : 40))) : (Engine.height - 130), (Engine.width < Engine.height) ? (Engine.width - 139) : (Engine.width - (2 * Engine.width / 3 - 1)), (Engine.width < Engine.height) ? (10 + 4 * ((Engine.height <= 300) ? 37 : 40)) : 130, true, null);
                   detailPanel.cells = new short[3][];
                   detailPanel.secondaryIcons = new short[3][];
                   detailPanel.columns = 1;
                   detailPanel.focused = false;
                   detailPanel.highlightEnabled = false;
                   detailPanel.layout();
                   detailPanel.computeColumnStops();
                   detailPanel.visible = false;
                   commandMenu.add (detailPanel);
               } 
               if (canvas == null) {
                   canvas = new GridMenu();
                   canvas.setContent (0, (Engine.width < Engine.height) ? (Engine.height - (10 + 4 * ((Engine.height <= 300) ? 37 : 40))) : (Engine.height - 130), Engine.width, (Engine.width < Engine.height) ? (10 + 4 * ((Engine.height <= 300) ? 37 : 40)) : 130, true, null);
                   canvas.cells = new short[188][];
                   canvas.secondaryIcons = new short[188][];
                   canvas.textIds = new int[188];
                   canvas.cellColors = new int[188];
                   canvas.columns = 1;
                   canvas.focused = true;
                   canvas.highlightEnabled = true;
                   canvas.paged = true;
                   canvas.upArrowEnabled = true;
                   canvas.visible = false;
                   canvas.keepAnchor = false;
                   canvas.layout();
                   commandMenu.add (canvas);
               } 
               if (actionPanel == null) {
                   actionPanel = new GridMenu();
                   actionPanel.setContent (0, (Engine.width < Engine.height) ? (Engine.height - (10 + 4 * ((Engine.height <= 300) ? 37 : 40))) : (Engine.height - 130), Engine.width, (Engine.width < Engine.height) ? (10 + 4 * ((Engine.height <= 300) ? 37 : 40)) : 130, true, null);
                   actionPanel.cells = new short[2][];
                   actionPanel.secondaryIcons = new short[2][];
                   actionPanel.textIds = new int[2];
                   actionPanel.downArrowEnabled = true;
                   actionPanel.columns = 1;
                   actionPanel.focused = true;
                   actionPanel.highlightEnabled = true;
                   actionPanel.layout();
                   actionPanel.computeColumnStops();
                   actionPanel.visible = false;
                   actionPanel.keepAnchor = false;
                   commandMenu.add (actionPanel);
               } 
               if (memberInfo == null) {
                   memberInfo = new GridMenu();
                   memberInfo.setContent (Engine.width - 1, (Engine.width < Engine.height) ? (Engine.height - (10 + 4 * ((Engine.height <= 300) ? 37 : 40))) : (Engine.height - 130), Engine.width - (Engine.width - 1), (Engine.width < Engine.height) ? (10 + 4 * ((Engine.height <= 300) ? 37 : 40)) : 130, true, null);
                   memberInfo.cells = new short[4][];
                   memberInfo.secondaryIcons = new short[4][];
                   memberInfo.columns = 1;
                   memberInfo.focused = false;
                   memberInfo.highlightEnabled = false;
                   memberInfo.layout();
                   memberInfo.computeColumnStops();
                   memberInfo.visible = false;
                   commandMenu.add (memberInfo);
               } 
               if (cursorB == null) {
                   cursorB = new GridMenu();
                   commandMenu.add (cursorB);
               } 
               if (cursorA == null) {
                   cursorA = new GridMenu();
                   commandMenu.add (cursorA);
               } 
               short[][] arrayOfShort = new short[4][];
               arrayOfShort[0] = Engine.loadImage(1112);
               arrayOfShort[1] = Engine.loadImage(1113);
               arrayOfShort[2] = Engine.loadImage(1114);
               arrayOfShort[3] = Engine.loadImage(1115);
               boxA.setContent ((Engine.width < Engine.height) ? 0 : (Engine.width - 14 * (Engine.cols + Engine.rows)), (Engine.width < Engine.height) ? (Engine.height - 66 - (10 + 1 * ((Engine.height <= 300) ? 37 : 40))) : 0, (Engine.width < Engine.height) ? (Engine.width - (10 + 1 * ((Engine.height <= 300) ? 37 : 40))) : (14 * (Engine.cols + Engine.rows)), (Engine.width < Engine.height) ? (10 + 1 * ((Engine.height <= 300) ? 37 : 40)) : (Engine.height - 66), true, arrayOfShort);
               if (Engine.width > Engine.height) {
                   boxA.columns = 1;
               } else {
                   boxA.columns = arrayOfShort.length;
               } 
               boxA.layout();
               boxA.computeColumnStops();
               boxA.focused = true;
               boxA.visible = false;
               boxA.alignContent(true, true);
               short[][] Tabicons = new short[12][];
               Tabicons[0] = Engine.loadText("WWWWWW");
               Tabicons[1] = Engine.loadText("9999/9999");
               Tabicons[2] = Engine.loadText("999");
               for (int i1 = 1; i1 < 4; i1++ ) {
                   if (i1 < GameScreen3.party.count) {
                       Tabicons[i1 * 3] = Engine.loadText(GameScreen3.party.members[i1].name);
                       Tabicons[i1 * 3 + 1] = Engine.loadText(String.valueOf(memberStats[i1][2]) + "/" + String.valueOf(GameScreen3.party.members[i1].info[1]));
                       Tabicons[i1 * 3 + 2] = Engine.loadText(String.valueOf(memberStats[i1][3]) + String.valueOf(""));
                   } else {
                       Tabicons[i1 * 3] = Engine.loadText("");
                       Tabicons[i1 * 3 + 1] = Engine.loadText("");
                       Tabicons[i1 * 3 + 2] = Engine.loadText("");
                   } 
               } 
               cursorA.setContent ((Engine.width < Engine.height) ? 82 : 160, Engine.height - 66, ((Engine.width < Engine.height) ? (Engine.width - 82) : (Engine.width - 160 - 50)), 66, true, Tabicons);
               cursorA.cellColors = new int[12];
			   fitPanels();
               cursorA.columns = 3;
               cursorA.focused = false;
               cursorA.highlightEnabled = false;
               cursorA.layout();
               cursorA.computeColumnStops();
               cursorA.visible = true;
               cursorA.cells[0] = Engine.loadText(GameScreen3.party.members[0].name);
               cursorA.cells[1] = Engine.loadText(String.valueOf(memberStats[0][2]) + "/" + String.valueOf(GameScreen3.party.members[0].info[1]));
               cursorA.cells[2] = Engine.loadText(String.valueOf(memberStats[0][3]) + String.valueOf(""));
               cursorB.setContent (0, Engine.height - 66, 160, 66, true, null);
               cursorB.cells = new short[4][];
               cursorB.secondaryIcons = new short[4][];
               cursorB.cellColors = new int[4];
               cursorB.focused = false;
               cursorB.highlightEnabled = false;
               cursorB.computeColumnStops();
               cursorB.visible = true;
               refreshItemList();
               GameScreen3.showMenu (canvas, false, true);
               break;
           case 7:
               return;
           } 
           stepIndex++ ;
           target = 0;
       } while (target == 0);
  }
}
