import javax.microedition.lcdui.Graphics;

// Battle menu screen: static state, lookup tables and the widgets it drives.
/**
 * The battle scene and its UI.
 */
public final class BattleMenu extends GameScreen3 {

	private static int enemyOriginX, enemyOriginY, partyOriginX, partyOriginY;
	public static int state;
	private static int returnState;
	public static boolean active;
	private static int prevState;
	private static int prevPhase;
	private static boolean forceCancel;
	private static int lastCommand;
	private static int phase;
	private static int frameCounter;
	private static Effect weaponSprites;
	private static Effect hitEffect;
	private static Effect spellBanner;
	private static Effect spellEffect;
	// Party members: [25] and [26] hold the screen position
	/* Stat rows of the party members, 63 shorts each. */
	private static short[][] memberStats = new short[4][63];
	private static int activeMember;
	private static Effect[] groupSprites = new Effect[4];
	// Enemies: [25] and [26] hold the screen position, [27] the kind index
	/* Stat rows of the enemies, 42 shorts each. */
	private static short[][] enemyStats = new short[8][42];
	/* Enemy kind records; index 1 counts the living enemies of that kind. */
	private static short[][] enemyKinds = new short[4][6];
	/* Number of used rows in enemyStats. */
	private static int enemyCount;
	private static int groupCount;
	private static short[][] groupNames = new short[4][];
	private static boolean noEscape;
	private static int actionIndex;
	private static byte[] actionOrder = new byte[12];
	private static short[] actionPriority = new short[12];
	private static int currentActor;
	private static short[][] actionQueue = new short[4][5];
	private static int baseX;
	private static int strikeIndex;
	private static int attackKind;
	private static short[][] battleEffects = new short[2][9];
	// [slot][target][active, delay, x, y]
	private static short[][][] commandRects = new short[2][8][4];
	private static short[] bannerRect = new short[5];
	private static short[] cursorData = new short[7];
	private static short[][][] damagePopups = new short[2][12][7];
	private static short[] hitCountPopup = new short[6];
	private static short[][] overlays = new short[8][5];
	private static short[] flashState = new short[3];
	/* Results of the last exchange: slots 2-10 for the player side, 11-19 for the enemy side. */
	private static int[] actionData = new int[20];
	private static int partyMode;
	private static int menuMode;
	private static short[] messageText;
	private static int idleTimer;
	private static int inputLock;
	private static int messageRows;
	private static short[] skillRates = new short[8];
	private static int nextScene = -1;
	private static int pendingAction = -1;
	private static int targetFlags;
	private static int battleMode;
	private static int currentCommand;
	private static short[][] commandSlots = new short[4][3];
	private static int commandIndex;
	private static int totalGain;
	private static short[][] drops = new short[8][2];
	private static int resultFlags;
	private static int lastMember;
	private static boolean autoAdvance;
	private static int animTick;
	private static boolean dirty;
	private static int cursorSpacing;
	private static int averageLevel;
	private static int[] actionFlags = new int[4];
	private static int memberIndex;
	private static int bitIndex;
	private static int absorbedTotal;
	private static int drainedTotal;
	private static boolean swapDone;
	private static int countdownAnim;
	private static int countdownY;
	private static int countdownTarget;
	private static int alpha = 255;
	private static int fadeDir;
	private static int fadeMode;
	private static int fadeColor;
	private static boolean[][] flags = new boolean[9][5];
	private static int fadeLevel;
	private static int flashIndex;
	private static int portraitX;
	private static int portraitY;
	private static int fadeStep;
	private static boolean cancelled;
	/* Damage actually taken by the defender in the last main-hand attack. */
	private static int mainHandDamage;
	/* Damage actually taken by the defender in the last off-hand attack. */
	private static int offHandDamage;

	static {
		int[] seqA = new int[] { 6, 6, 6, 3, 3, 3, 2, 2, 2, 7, 7, 7, 4, 4, 4, 0, 0, 0, 8, 8, 8, 5, 5, 5, 1, 9, 9, 9, 9,
				9, 9, 9, 1 };
		int[] seqB = new int[] { 4, 4, 4, 2, 2, 2, 5, 5, 5, 7, 7, 7, 0, 0, 0, 3, 3, 3, 1, 1, 1, 8, 8, 8, 6, 1, 1, 1 };
		byte[] pair = new byte[] { 9, 10 };
	}

	private static int[] spriteSizes = new int[] { 32, 32, 40, 40, 80, 120, 32, 40, 40, 80, 80, 80 };
	private static byte[] animTiming = new byte[] { 0, -10, -5, 5, 10, -4, 4, 0, 0, 0, 0, 0, 0 };
	private static byte[] attackTiming = new byte[] { -5, -5, -5, -5, 0, 0, -5, 5 };
	private static byte[][] attackFrames = new byte[][] { { 3, 3, -1, 1, -3, -3 }, { 6, 6, 6, -1, 1, -6, -6, -6 } };
	private static byte[] hitChanceTable = new byte[] { 80, 60, 40, 30, 20, 10, 5, 0 };
	private static short[] gainTable = new short[] { 4, 9, 18, 37, 75, 150, 300, 450, 600, 750, 900, 1200, 1500, 2250,
			3000, 15000 };
	private static byte[] chanceTable = new byte[] { 5, 10, 20, 30, 40, 60, 80, 100 };
	private static short[] flagMasks = new short[] { 4096, 2048, 1024, 512, 128, 64, 16, 8, 4 };
	private static byte[][] costTable = new byte[][] { { 0 }, { 0 }, { 0 },
			{ 2, 2, 2, 2, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0 }, { 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0 }, { 1, 1 }, { 0 }, { 0, 0 }, { 0 }, { 0, 0, 0, 0, 0 }, { 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 3, 0, 1, 1, 1, 8 }, { 0 }, { 0 }, { 0 }, { 0, 0 },
			{ 0, 0, 2, 0, 0, 2, 0, 2, 2, 66, 0, 0, 66 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 1, 0, 1, 1, 32, 33, 1, 0, 0, 0, 1, 1, 2, 2, 1, 1, 0, 1 }, { 1, 0, 0, 1, 0, 3, 0, 5 },
			{ 0, 4, 4, 0, 4, 5, 4, 4 }, { 1, 0, 0, 3 }, { 0, 99 }, { 0 }, { 0 }, { 0 } };
	private static short[] flashTimes = new short[] { 1, 5, 35, 50, 80, 100, 125, 140, 160, 190 };
	private static ComponentList commandMenu;
	private static GridMenu commandPanel;
	private static GridMenu spellMenu;
	private static GridMenu detailPanel;
	private static GridMenu memberList;
	private static GridMenu enemyList;
	public static GridMenu battleItems;
	private static GridMenu actionPanel;
	private static GridMenu memberInfo;
	private static GridMenu dropTabs;
	private static GridMenu dropList;
	private static GridMenu bagList;
	private static GridMenu dropNotice;
	private static GridMenu spareWidget;
	private static int selectedSlot = -1;
	private static ComponentList itemList;
	private static int scratchIndex;
	public static boolean paused;
	private static int background;
	private static int formation;
	private static int loadStep;
	static int endMusic = -1;
	private static int lastRowSpacing = 0;
	private static int bannerActor = 0;
	private static int hitCountMember = 0;
	private static int popupMember = 0;

	public static void setEncounter(int background, int formation) {
		BattleMenu.background = background;
		BattleMenu.formation = formation;
		loadStep = 0;
	}

  // Runs the remaining setup steps one after another until the final step is reached.
  public final void loadBattle() {
      int target;
      do {
           switch (loadStep) {
           case 0:
               clearImages (); 
                // The anchors are stored so that update() can move everything by the difference
                // when the screen changes.
                enemyOriginX = Screen.screenWidth < Screen.screenHeight ? 10 + 6 : 5 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0));
                enemyOriginY = Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46 - 16 : 46;
                partyOriginX = Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 50 : Screen.screenWidth - (50 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)) + 14 * (Screen.leftIconCount + Screen.rightIconCount));
                partyOriginY = Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26;
               pendingAction = -1;
               nextScene = -1;
               fadeMode = 0;  
               clearCommandSlots();
               break;
           case 1:
               Screen.openResource("fx", Screen.resourceRoot);
               weaponSprites = GameScreen3.createIconGrid (62, 0, 1);
               hitEffect = GameScreen3.createIconGrid (63, 2, 3);
               Screen.finishLoading();
               Screen.openResource("c", Screen.resourceRoot);
               GameScreen3.createIconSet(9, 18, 19, -1);
               GameScreen3.createIconSet(50, 100, 101, -1);
               Screen.finishLoading();
               break;
           case 2:
               Screen.openResource("fx", Screen.resourceRoot);
               spellBanner = GameScreen3.createIconGrid (70, 4, 5);
               Screen.finishLoading();
               for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                   // memberStats columns: [2] HP, [3] MP, [4]-[8] main hand (level, hit percent,
                   // power, weakness value, effect value), [28]-[33] the same for the off hand,
                   // [9]/[10] evade level and percent, [11]/[12] magic defence, [13] defence.
                   // Counters: [44] attacks made, [45] enemy attacks aimed at the member, [46]
                   // enemy skills aimed at it, [47]-[62] uses of each skill slot.
                   memberStats[member][0] = (short) member;
                   memberStats[member][1] = 0;
                   memberStats[member][2] = GameScreen3.party.members[member].hpMp[0];
                   memberStats[member][3] = GameScreen3.party.members[member].hpMp[2];
                   memberStats[member][9] = (short) GameScreen3.evadeLevel (GameScreen3.party.members[member]);
                   memberStats[member][11] = (short) GameScreen3.magicDefenceLevel (GameScreen3.party.members[member]);
                   memberStats[member][12] = (short) GameScreen3.magicDefencePercent (GameScreen3.party.members[member]);
                   memberStats[member][13] = (short) GameScreen3.defensePower (GameScreen3.party.members[member]);
                   // [34] and [35] are attributes plus bonus, capped at 99. [36] sums a gear value
                   // of the three worn parts, capped at 255; loadActionParams subtracts it from
                   // [34] or [35].
                   memberStats[member][34] = (short) ((GameScreen3.party.members[member].attributes[5] + GameScreen3.party.members[member].statBonuses[2]) > 99 ? 99 : (GameScreen3.party.members[member].attributes[5] + GameScreen3.party.members[member].statBonuses[2]));
                   memberStats[member][35] = (short) ((GameScreen3.party.members[member].attributes[6] + GameScreen3.party.members[member].statBonuses[3]) > 99 ? 99 : (GameScreen3.party.members[member].attributes[6] + GameScreen3.party.members[member].statBonuses[3]));
                   memberStats[member][36] = (short) ((GameScreen3.gearTable[GameScreen3.partIndex (GameScreen3.party.members[member].attributes[11]) * 6 + 2]) + (GameScreen3.gearTable[GameScreen3.partIndex (GameScreen3.party.members[member].attributes[12]) * 6 + 2]) + (GameScreen3.gearTable[GameScreen3.partIndex (GameScreen3.party.members[member].attributes[13]) * 6 + 2]));
                   if (memberStats[member][36] > 255) memberStats[member][36] = 255;
                   fillMemberStats(member);
                   memberStats[member][14] = GameScreen3.party.members[member].attributes[1];
                   memberStats[member][15] = GameScreen3.party.members[member].attributes[1];
                   memberStats[member][16] = 0;
                   memberStats[member][17] = -1;
                   // For members [41] marks low HP (see lowHp). For enemies the same column marks
                   // a defeat by the party.
                   memberStats[member][41] = (short)lowHp(member);
                   memberStats[member][37] = 0;
                   memberStats[member][38] = 0;
                   memberStats[member][39] = 0;
                   memberStats[member][40] = 0;
                   memberStats[member][23] = 0;
                   memberStats[member][20] = 20;
                   memberStats[member][22] = 0;
                   memberStats[member][24] = -1;
                   memberStats[member][21] = (short) 0xFF;
                   memberStats[member][19] = 0;
                   memberStats[member][42] = 0;
                   memberStats[member][44] = 0;
                   memberStats[member][45] = 0;
                   memberStats[member][46] = 0;
                   memberStats[member][47] = 0;
                   memberStats[member][48] = 0;
                   memberStats[member][49] = 0;
                   memberStats[member][50] = 0;
                   memberStats[member][51] = 0;
                   memberStats[member][52] = 0;
                   memberStats[member][53] = 0;
                   memberStats[member][54] = 0;
                   memberStats[member][55] = 0;
                   memberStats[member][56] = 0;
                   memberStats[member][57] = 0;
                   memberStats[member][58] = 0;
                   memberStats[member][59] = 0;
                   memberStats[member][60] = 0;
                   memberStats[member][61] = 0;
                   memberStats[member][62] = 0;
                   updateFlagIndex (memberStats[member]);
                   // A member's own sheet is screenCache[attributes[0] & 0x0F]. Sheets 9 and 50
                   // are used instead under statuses 0x2000 and 0x20.
                   GameScreen3.screenCache[GameScreen3.party.members[member].attributes[0] & 0x0F].state = 0;
                   GameScreen3.screenCache[GameScreen3.party.members[member].attributes[0] & 0x0F].setIndex(-1);
               } 
               GameScreen3.screenCache[9].state = 0;
               GameScreen3.screenCache[9].setIndex(-1);
               GameScreen3.screenCache[50].state = 0;
               GameScreen3.screenCache[50].setIndex(-1);
               break;
           case 3:
               {
                   int placed = 0;
                   // Formation byte: bit 0x80 selects the alternate count ranges and the reversed
                   // order; the low 7 bits give the kindTable row, 15 entries per row.
                   boolean alternate = (formation & 0x80) != 0;
                   int formationIndex = formation & 0x7F;
                   groupCount = 0;
                   for (int group = 0; group < 4; group++ ) {
                       for (int column = 0; column < 6; column++ ) {
                           // Unused groups are filled with -1 normally and with 0xFF in alternate
                           // mode. This keeps empty groups last after either sort below.
                           if (alternate ) {
                               enemyKinds[group][column] = (short) 0xFF;
                           } else {
                               enemyKinds[group][column] = -1;
                           }
                       } 
                   }
                   for (int enemy = 0; enemy < 8; enemy++ ) {
                       for (int column = 0; column < 42; column++ ) {
                           enemyStats[enemy][column] = -1;
                       } 
                   }
                   for (int group = 0; group < 4; group++ ) {
                       // enemyKinds columns: [0] kind (an enemyTable row of 25), [1] count still
                       // in battle, [2] kind flags from enemyTable +13, [3] size index from +0,
                       // [4] order key, [5] kind + 1 for the name text.
                       enemyKinds[group][0] = GameScreen3.kindTable[formationIndex * 15 + (3 + group * 3)];
                       if (!alternate ) {
                           // A count-range byte holds the minimum in the low nibble and the
                           // maximum in the high nibble. Alternate mode reads the third byte of
                           // the group's triple instead of the second.
                           enemyKinds[group][1] = (short) GameScreen3.randomRange (GameScreen3.kindTable[formationIndex * 15 + (4 + group * 3)] & 0x0F, GameScreen3.kindTable[formationIndex * 15 + (4 + group * 3)] >> 4);
                       } else {
                           enemyKinds[group][1] = (short) GameScreen3.randomRange (GameScreen3.kindTable[formationIndex * 15 + (5 + group * 3)] & 0x0F, GameScreen3.kindTable[formationIndex * 15 + (5 + group * 3)] >> 4);
                       } 
                       if (enemyKinds[group][1] > 0) {
                           groupCount++ ;
                           enemyKinds[group][5] = (short) (enemyKinds[group][0] + 1);
                           enemyKinds[group][2] = GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 13];
                           enemyKinds[group][3] = GameScreen3.enemyTable[enemyKinds[group][0] * 25];
                           switch (group) {
                           case 0:
                               // Order keys come from nibbles of row entries 1 and 2: the high and
                               // low nibble of entry 1 for groups 0 and 1, and of entry 2 for
                               // groups 2 and 3.
                               enemyKinds[group][4] = (short) (GameScreen3.kindTable[formationIndex * 15 + 1] >> 4);
                               break;
                           case 1:
                               enemyKinds[group][4] = (short) (GameScreen3.kindTable[formationIndex * 15 + 1] & 0x0F);
                               break;
                           case 2:
                               enemyKinds[group][4] = (short) (GameScreen3.kindTable[formationIndex * 15 + 2] >> 4);
                               break;
                           case 3:
                               enemyKinds[group][4] = (short) (GameScreen3.kindTable[formationIndex * 15 + 2] & 0x0F);
                               break;
                           }
                       }
                   } 
                   alternate = (formation & 0x80) != 0;
                   // Bubble sort on the order key, largest first.
                   for (int pass = 0; pass < 3; pass++ ) {
                       for (int group = 3; group > pass; group-- ) {
                           if (enemyKinds[group][4] > enemyKinds[group - 1][4]) {
                               for (int column = 0; column < 6; column++ ) {
                                   short swap = enemyKinds[group - 1][column];
                                   enemyKinds[group - 1][column] = enemyKinds[group][column];
                                   enemyKinds[group][column] = swap;
                               } 
                           } 
                       } 
                   } 
                   if (groupCount != 0) {
                       // In alternate mode every neighbouring pair is swapped whatever the keys,
                       // which reverses the order. a, b, c, d becomes d, c, b, a, so groups come
                       // smallest key first.
                       for (int pass = 0; pass < 3; pass++ ) {
                           for (int group = 3; group > pass; group-- ) {
                               if (alternate ) {
                                   for (int column = 0; column < 6; column++ ) {
                                       short swap = enemyKinds[group - 1][column];
                                       enemyKinds[group - 1][column] = enemyKinds[group][column];
                                       enemyKinds[group][column] = swap;
                                   } 
                               } 
                           }
                       } 
                   }
                   int groupsLeft = groupCount;
                   Screen.beginBlock(13);
                   for (int group = 0; group < groupCount; group++ ) {
                       int placedInGroup = 0;
                       boolean[][] arrayOfBoolean = new boolean[][] { { true, true, false, false, false, false } };
                       arrayOfBoolean[0][GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 22]] = true;
                       groupNames[group] = Screen.loadTextData(2147 + enemyKinds[group][5]- 1);          
                       Screen.openResource("ms", Screen.resourceRoot);
                       int sprite = GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 21];
                       groupSprites[group] = GameScreen3.createIconGrid(64 + group, sprite << 1, (sprite << 1) + 1);
                       Screen.finishLoading();
                       for (int copy = 0; copy < enemyKinds[group][1]; copy++ ) {
                           // At most 8 enemies fit. When a group runs out of room its count is cut
                           // to the number placed. A group with none placed leaves groupCount, and
                           // since groups fill in order, only trailing groups drop out.
                           if (placed < 8) { 
                        	   placedInGroup++;    
                               // Unit ids: 0-3 are party members and 4-11 enemies. [0] keeps the
                               // id and [1] the side (0 member, 1 enemy). Targets use the same
                               // ids, plus 4096 for the whole party and 8192 for all enemies.
                               enemyStats[placed][0] = (short) (4 + placed);
                               enemyStats[placed][1] = 1;
                               enemyStats[placed][27] = (short) group;
                               enemyStats[placed][2] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 2];
                               enemyStats[placed][3] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 3];
                               enemyStats[placed][4] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 4];
                               enemyStats[placed][5] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 5];
                               enemyStats[placed][6] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 6];
                               enemyStats[placed][30] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 17];
                               enemyStats[placed][8] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 7];
                               enemyStats[placed][13] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 10];
                               enemyStats[placed][9] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 8];
                               enemyStats[placed][10] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 9];
                               enemyStats[placed][11] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 11];
                               enemyStats[placed][12] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 12];
                               enemyStats[placed][18] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 14];
                               enemyStats[placed][19] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 15];
                               enemyStats[placed][22] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 16];
                               enemyStats[placed][31] = (short) GameScreen3.enemyTable[enemyKinds[group][0] * 25 + 1];
                               // [14] is the status in force and [15] the pending status. Effects
                               // write [15], and updateUnits copies it into [14] after each
                               // action.
                               enemyStats[placed][14] = 0;
                               enemyStats[placed][15] = 0;
                               enemyStats[placed][16] = 0;
                               enemyStats[placed][17] = -1;
                               enemyStats[placed][23] = 0;
                               // [20] = 20 is the neutral speed. [21] = 255 means no action, [24]
                               // = -1 no target, and [17] = -1 no status icon.
                               enemyStats[placed][20] = 20;
                               enemyStats[placed][24] = -1;
                               enemyStats[placed][21] = (short) 0xFF;
                               enemyStats[placed][39] = 0;
                               enemyStats[placed][40] = 0;
                               enemyStats[placed][41] = 0;
                               placed++;
                               continue;
                           } 
                           enemyKinds[group][1] = (short) placedInGroup;
                           if (placedInGroup == 0) groupsLeft--;
                           break;
                       } 
                   } 
                   Screen.endBlock(13);
                   enemyCount = placed;
                   groupCount = groupsLeft;
                   int column = 0;
                   boolean secondRow = false;
                   int x = (Screen.screenWidth < Screen.screenHeight) ? 16 : 5 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0));
                   int columnWidth = 0;
                   // Enemies fill columns two at a time. [28] is the slot in the column (0 top, 1
                   // bottom, 42 px lower) and [29] is the column counted from the left. A size of
                   // 3 or more takes a whole column. spriteSizes holds the widths for sizes 0-5,
                   // then the heights at size + 6.
                   for (int enemy = 0; enemy < enemyCount; enemy++ ) {
                       short size;
                       if ((size = enemyKinds[enemyStats[enemy][27]][3]) >= 3) {
                           if (secondRow ) {
                               column++ ;
                               x += columnWidth;
                           } 
                           secondRow = true;
                           columnWidth = spriteSizes[size];
                       } else if (!secondRow || (secondRow && columnWidth < spriteSizes[size])) {
                           columnWidth = spriteSizes[size];
                       } 
                       enemyStats[enemy][25] = (short) x;
                       enemyStats[enemy][26] = (short) ((secondRow && size < 3) ? (((Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - 46 - 23 - 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) / 2 + 20 + 46 - 16 : 46) + 42) : ((Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - 46 - 23 - 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) / 2 + 20 + 46 - 16 : 46));
                       enemyStats[enemy][28] = (short) (secondRow ? 1 : 0);
                       enemyStats[enemy][29] = (short) column;
                       if (secondRow) x += columnWidth;
                       if (!secondRow) {
                           secondRow = true;
                       } else {
                           column++ ;
                           secondRow = false;
                       } 
                   } 
                   // Entry 0 of the formation row equal to 1 forbids escape.
                   noEscape = (GameScreen3.kindTable[(formation & 0x7F) * 15] == 1);
                   int mode = 0;
                   // partyMode bit 0 is set when the first group's enemyTable value +18, minus 10,
                   // beats a 0-99 roll. Bit 1 is set when the leader's attribute 3 plus bonus,
                   // capped at 99, beats another roll. Mode 1 lets only enemies act in the first
                   // round and mode 2 only the party; modes 0 and 3 start normally.
                   if (GameScreen3.enemyTable[enemyKinds[0][0] * 25 + 18] - 10 > GameScreen3.randomRange (0, 99)) mode++;
                   if (((99 < GameScreen3.party.members[0].attributes[3] + GameScreen3.party.members[0].statBonuses[1]) ? 99 : (GameScreen3.party.members[0].attributes[3] + GameScreen3.party.members[0].statBonuses[1])) > GameScreen3.randomRange (0, 99)) mode += 2;
                   partyMode = mode;
               }
               break;
           case 4:
               if (partyMode == 2) {
                   state = 0;
                   for (int member = 0; member < GameScreen3.party.memberCount; member++ ) {
                       if ((memberStats[member][14] & 0xC000) == 0) {
                           // In mode 2, living members start 42 px further right and walk in:
                           // animation 2 moves 7 px a tick and state 0 waits 6 ticks. Each member
                           // is also offset 4 px per index, plus 8 px for attributes[0] bit 0x40.
                           memberStats[member][25] = (short) ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 50 : Screen.screenWidth - (50 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)) + 14 * (Screen.leftIconCount + Screen.rightIconCount))) + 42 + (member << 2) + ((GameScreen3.party.members[member].attributes[0] & 0x40) == 0 ? 0 : 8));
                           // Rows are 40 px apart, or 37 px in portrait when the screen height is
                           // 300 or less.
                           memberStats[member][26] = (short) ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + member * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight <= 300) ? 37 : 40) : 40));
                           setAnimState(member, 2);
                           lastMember = member;
                       } else {
                           memberStats[member][25] = (short) ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 50 : Screen.screenWidth - (50 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)) + 14 * (Screen.leftIconCount + Screen.rightIconCount))) + (member << 2) + ((GameScreen3.party.members[member].attributes[0] & 0x40) == 0 ? 0 : 8));
                           memberStats[member][26] = (short) ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + member * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight <= 300) ? 37 : 40) : 40));
                           setAnimState(member, 1);
                       } 
                   } 
                   setTextResource(1110, 18, 1);
               } else {
                   if (partyMode == 1) setTextResource(1111, 18, 1); 
                   state = 1;
                   for (int member = 0; member < GameScreen3.party.memberCount; member++ ) {
                       memberStats[member][25] = (short) ((Screen.screenWidth < Screen.screenHeight ? Screen.screenWidth - 50 : Screen.screenWidth - (50 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)) + 14 * (Screen.leftIconCount + Screen.rightIconCount))) + (member << 2) + ((GameScreen3.party.members[member].attributes[0] & 0x40) == 0 ? 0 : 8));
                       memberStats[member][26] = (short) ((Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46 - 30 : 26) + member * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight <= 300) ? 37 : 40) : 40));
                       setAnimState(member, 1);
                   } 
               } 
               // lastRowSpacing is the baseline that update() compares against.
               lastRowSpacing = (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight <= 300) ? 37 : 40) : 40;
               break;
           case 5:
               Screen.openResource("fx", Screen.resourceRoot);
               spellBanner = GameScreen3.createIconGrid (70, 4, 5);
               Screen.finishLoading(); 
               Screen.openResource("bg", Screen.resourceRoot);
               short bgSprite = GameScreen3.spriteTable[background << 1];
               Effect backgroundArt = GameScreen3.createIconSet (-1, bgSprite << 1, (bgSprite << 1) + 1, -1);
               GameScreen3.buffer.setClip (0, 0, GameScreen3.backdrop.getWidth(), GameScreen3.backdrop.getHeight());
               backgroundArt.draw (GameScreen3.buffer, GameScreen3.spriteTable[(background << 1) + 1], GameScreen3.backdrop.getWidth() >> 1, 0);
               Screen.finishLoading(); 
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
               if (commandPanel == null) {
                   commandPanel = new GridMenu();
                   commandMenu.add (commandPanel);
               }
               if (spellMenu == null) {
                   spellMenu = new GridMenu();
                   spellMenu.keepAnchor = false;
                   commandMenu.add (spellMenu);
               }
               if (detailPanel == null) {
                   detailPanel = new GridMenu();
                   detailPanel.setContent ((Screen.screenWidth < Screen.screenHeight) ? 139 : (2 * Screen.screenWidth / 3 - 1), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - 139) : (Screen.screenWidth - (2 * Screen.screenWidth / 3 - 1)), (Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130, true, null);
                   detailPanel.cells = new short[3][];
                   detailPanel.secondaryTexts = new short[3][];
                   detailPanel.columns = 1;
                   detailPanel.focused = false;
                   detailPanel.highlightEnabled = false;
                   detailPanel.layout();
                   detailPanel.computeColumnStops();
                   detailPanel.visible = false;
                   commandMenu.add (detailPanel);
               } 
               if (battleItems == null) {
                   battleItems = new GridMenu();
                   battleItems.setContent (0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), Screen.screenWidth, (Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130, true, null);
                   battleItems.cells = new short[188][];
                   battleItems.secondaryTexts = new short[188][];
                   battleItems.iconIds = new int[188];
                   battleItems.cellColors = new int[188];
                   battleItems.columns = 1;
                   battleItems.focused = true;
                   battleItems.highlightEnabled = true;
                   battleItems.paged = true;
                   battleItems.upArrowEnabled = true;
                   battleItems.visible = false;
                   battleItems.keepAnchor = false;
                   battleItems.layout();
                   commandMenu.add (battleItems);
               } 
               if (actionPanel == null) {
                   actionPanel = new GridMenu();
                   actionPanel.setContent (0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), Screen.screenWidth, (Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130, true, null);
                   actionPanel.cells = new short[2][];
                   actionPanel.secondaryTexts = new short[2][];
                   actionPanel.iconIds = new int[2];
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
                   memberInfo.setContent (Screen.screenWidth - 1, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), Screen.screenWidth - (Screen.screenWidth - 1), (Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130, true, null);
                   memberInfo.cells = new short[4][];
                   memberInfo.secondaryTexts = new short[4][];
                   memberInfo.columns = 1;
                   memberInfo.focused = false;
                   memberInfo.highlightEnabled = false;
                   memberInfo.layout();
                   memberInfo.computeColumnStops();
                   memberInfo.visible = false;
                   commandMenu.add (memberInfo);
               } 
               if (enemyList == null) {
                   enemyList = new GridMenu();
                   commandMenu.add (enemyList);
               } 
               if (memberList == null) {
                   memberList = new GridMenu();
                   commandMenu.add (memberList);
               } 
               short[][] commandLabels = new short[4][];
               commandLabels[0] = Screen.loadTextData(1112);
               commandLabels[1] = Screen.loadTextData(1113);
               commandLabels[2] = Screen.loadTextData(1114);
               commandLabels[3] = Screen.loadTextData(1115);
               commandPanel.setContent ((Screen.screenWidth < Screen.screenHeight) ? 0 : (Screen.screenWidth - 14 * (Screen.leftIconCount + Screen.rightIconCount)), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (14 * (Screen.leftIconCount + Screen.rightIconCount)), (Screen.screenWidth < Screen.screenHeight) ? (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40)) : (Screen.screenHeight - 66), true, commandLabels);
               if (Screen.screenWidth > Screen.screenHeight) {
                   commandPanel.columns = 1;
               } else {
                   commandPanel.columns = commandLabels.length;
               } 
               commandPanel.layout();
               commandPanel.computeColumnStops();
               commandPanel.focused = true;
               commandPanel.visible = false;
               commandPanel.alignContent(true, true);
               short[][] memberTexts = new short[12][];
               memberTexts[0] = Screen.encodeText("WWWWWW");
               memberTexts[1] = Screen.encodeText("9999/9999");
               memberTexts[2] = Screen.encodeText("999");
               for (int member = 1; member < 4; member++ ) {
                   if (member < GameScreen3.party.memberCount) {
                       memberTexts[member * 3] = Screen.encodeText(GameScreen3.party.members[member].name);
                       memberTexts[member * 3 + 1] = Screen.encodeText(String.valueOf(memberStats[member][2]) + "/" + String.valueOf(GameScreen3.party.members[member].hpMp[1]));
                       memberTexts[member * 3 + 2] = Screen.encodeText(String.valueOf(memberStats[member][3]) + String.valueOf(""));
                   } else {
                       memberTexts[member * 3] = Screen.encodeText("");
                       memberTexts[member * 3 + 1] = Screen.encodeText("");
                       memberTexts[member * 3 + 2] = Screen.encodeText("");
                   } 
               } 
               memberList.setContent ((Screen.screenWidth < Screen.screenHeight) ? 82 : 160, Screen.screenHeight - 66, ((Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - 82) : (Screen.screenWidth - 160 - 50)), 66, true, memberTexts);
               memberList.cellColors = new int[12];
			   tintMemberList();
               memberList.columns = 3;
               memberList.focused = false;
               memberList.highlightEnabled = false;
               memberList.layout();
               memberList.computeColumnStops();
               memberList.visible = true;
               memberList.cells[0] = Screen.encodeText(GameScreen3.party.members[0].name);
               memberList.cells[1] = Screen.encodeText(String.valueOf(memberStats[0][2]) + "/" + String.valueOf(GameScreen3.party.members[0].hpMp[1]));
               memberList.cells[2] = Screen.encodeText(String.valueOf(memberStats[0][3]) + String.valueOf(""));
               enemyList.setContent (0, Screen.screenHeight - 66, 160, 66, true, null);
               enemyList.cells = new short[4][];
               enemyList.secondaryTexts = new short[4][];
               enemyList.cellColors = new int[4];
               enemyList.focused = false;
               enemyList.highlightEnabled = false;
               enemyList.computeColumnStops();
               enemyList.visible = true;
               refreshItemList();
               GameScreen3.fillItemMenu (battleItems, false, true);
               break;
           case 7:
               return;
           } 
           loadStep++ ;
           target = 0;
       } while (target == 0);
  }

	private static void fillMemberStats(int index) {
		int temp1 = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[index], true);
		memberStats[index][4] = (short) (GameScreen3.party.members[index].weaponLevels[temp1] >> 8);
		memberStats[index][5] = (short) GameScreen3.hitPercent(GameScreen3.party.members[index], true);
		memberStats[index][6] = (short) GameScreen3.attackPower(GameScreen3.party.members[index], true);
		memberStats[index][27] = (short) GameScreen3.equipmentAttribute(5, GameScreen3.party.members[index], true);
		memberStats[index][7] = (short) GameScreen3.equipmentAttribute(6, GameScreen3.party.members[index], true);
		memberStats[index][8] = (short) GameScreen3.equipmentAttribute(7, GameScreen3.party.members[index], true);

		temp1 = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[index], false);
		memberStats[index][28] = (short) (GameScreen3.party.members[index].weaponLevels[temp1] >> 8);
		memberStats[index][29] = (short) GameScreen3.hitPercent(GameScreen3.party.members[index], false);
		memberStats[index][30] = (short) GameScreen3.attackPower(GameScreen3.party.members[index], false);
		memberStats[index][31] = (short) GameScreen3.equipmentAttribute(5, GameScreen3.party.members[index], false);
		memberStats[index][32] = (short) GameScreen3.equipmentAttribute(6, GameScreen3.party.members[index], false);
		memberStats[index][33] = (short) GameScreen3.equipmentAttribute(7, GameScreen3.party.members[index], false);
		memberStats[index][10] = (short) GameScreen3.evadePercent(GameScreen3.party.members[index]);

		// combined flags of the three worn parts plus both stat-5 values
		temp1 = GameScreen3.gearTable[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[11]) * 6 + 3]
				| GameScreen3.gearTable[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[12]) * 6 + 3]
				| GameScreen3.gearTable[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[13]) * 6 + 3]
				| GameScreen3.equipmentAttribute(5, GameScreen3.party.members[index], true)
				| GameScreen3.equipmentAttribute(5, GameScreen3.party.members[index], false);
		memberStats[index][18] = (short) temp1;
	}

	// a hand changed in battle: the member's battle figures follow the new weapon
	boolean equipItem(int member, int slot, short itemId, boolean checked) {
		if (!super.equipItem(member, slot, itemId, checked)) {
			return false;
		}
		fillMemberStats(member);
		return true;
	}

	private static void refreshStatsText() {
		if (memberList == null) {
			return;
		}
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			memberList.cells[i * 3 + 1] = Screen.encodeText("" + memberStats[i][2] + "/" + GameScreen3.party.members[i].hpMp[1]);
			memberList.cells[i * 3 + 2] = Screen.encodeText("" + memberStats[i][3]);
		}
		tintMemberList();
	}

	private static void refreshItemList() {
		if (enemyList == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < groupCount; i++) {
			// Only groups with units left get a row, up to 4. markSlot counts rows the same way.
			if (enemyKinds[i][1] > 0) {
				enemyList.cells[total] = groupNames[i];
				enemyList.secondaryTexts[total] = Screen.encodeText("" + enemyKinds[i][1]);
				total++;
			}
		}
		for (; total < 4; total++) {
			enemyList.cells[total] = Screen.encodeText("");
			enemyList.secondaryTexts[total] = Screen.encodeText("");
		}
		for (int i = 0; i < 4; i++) {
			enemyList.cellColors[i] = 0;
		}
		enemyList.layout();
	}

	private static void refreshDetailLevel() {
		if (detailPanel == null) {
			return;
		}
		int itemLev = 0;
		if (GameScreen3.party.members[activeMember].skills[spellMenu.selectedIndex] != 0) {
			itemLev = GameScreen3.party.members[activeMember].skillLevels[spellMenu.selectedIndex] >> 8;
		}
		detailPanel.secondaryTexts[2] = Screen.encodeText("" + itemLev);
	}

	private static void refreshActionList() {
		actionPanel.cells[0] = Screen.loadTextData(227);
		actionPanel.cells[1] = Screen.loadTextData(228);
		for (int x = 0; x < 2; x++) {
			short itemId = GameScreen3.party.members[activeMember].attributes[x + 9];
			if (GameScreen3.itemTable[itemId << 3] == 0) {
				actionPanel.secondaryTexts[x] = Screen.encodeText("");
				actionPanel.iconIds[x] = -1;
			} else {
				actionPanel.secondaryTexts[x] = Screen.loadTextData(306 + GameScreen3.itemTable[itemId << 3]);
				actionPanel.iconIds[x] = GameScreen3.itemTable[(itemId << 3) + 4];
			}
		}
	}

	private static void refreshMemberInfo() {
		int mpRow = 2;
		int hpRow = 1;
		int blankLabelRow = 3;
		int blankValueRow = 3;
		memberInfo.cells[0] = Screen.encodeText(GameScreen3.party.members[activeMember].name);
		memberInfo.cells[1] = Screen.loadTextData(164);
		// when the label and value do not fit on one row, the value moves to the next row
		if (Screen.labelWidth(164) + GameScreen3.stringWidth("" + memberStats[activeMember][2] + "/  " + GameScreen3.party.members[activeMember].hpMp[1])
				> Screen.screenWidth - (Screen.screenWidth - 1) - 10) {
			blankLabelRow = 2;
			blankValueRow = 1;
			hpRow = 2;
			mpRow = 3;
		}
		memberInfo.secondaryTexts[hpRow] = Screen.encodeText("" + memberStats[activeMember][2] + "/" + GameScreen3.party.members[activeMember].hpMp[1]);
		memberInfo.cells[mpRow] = Screen.loadTextData(165);
		memberInfo.secondaryTexts[mpRow] = Screen.encodeText("" + memberStats[activeMember][3] + "/" + GameScreen3.party.members[activeMember].hpMp[3]);
		memberInfo.cells[blankLabelRow] = Screen.encodeText("");
		memberInfo.secondaryTexts[blankValueRow] = Screen.encodeText("");
	}

	private static void refreshQueueList() {
		for (int i = 0; i < drops.length; i++) {
			short itemId = drops[i][0];
			if (GameScreen3.itemTable[itemId << 3] == 0) {
				dropList.cells[i] = Screen.encodeText("");
				dropList.secondaryTexts[i] = Screen.encodeText("");
				dropList.iconIds[i] = -1;
			} else {
				dropList.cells[i] = Screen.loadTextData(306 + GameScreen3.itemTable[itemId << 3]);
				dropList.secondaryTexts[i] = Screen.encodeText("" + drops[i][1]);
				dropList.iconIds[i] = GameScreen3.itemTable[(itemId << 3) + 4];
			}
		}
	}

	private static void buildScreens() {
		itemList = new ComponentList(4);
		short[][] texts = new short[2][];
		texts[0] = Screen.loadTextData(292);
		texts[1] = Screen.loadTextData(293);

		dropTabs = new GridMenu();
		dropTabs.setContent(0, 0, Screen.screenWidth, (Screen.screenWidth < Screen.screenHeight) ? (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 90, true, texts);
		dropTabs.columns = 2;
		dropTabs.focused = true;
		dropTabs.highlightEnabled = true;
		dropTabs.layout();
		dropTabs.computeColumnStops();
		dropTabs.alignContent(true, false);
		dropTabs.visible = true;

		texts = new short[drops.length][];

		dropList = new GridMenu();
		dropList.setContent(0, (Screen.screenWidth < Screen.screenHeight) ? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 90, Screen.screenWidth,
				(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38) : (Screen.screenHeight - 90 - 38), true, texts);
		dropList.secondaryTexts = new short[drops.length][];
		dropList.iconIds = new int[drops.length];
		for (int i = 0; i < drops.length; i++) {
			short itemId = drops[i][0];
			if (GameScreen3.itemTable[itemId << 3] == 0) {
				dropList.cells[i] = Screen.encodeText("");
				dropList.secondaryTexts[i] = Screen.encodeText("");
				dropList.iconIds[i] = -1;
			} else {
				dropList.cells[i] = Screen.loadTextData(306 + GameScreen3.itemTable[itemId << 3]);
				dropList.secondaryTexts[i] = Screen.encodeText("" + drops[i][1]);
				dropList.iconIds[i] = GameScreen3.itemTable[(itemId << 3) + 4];
			}
		}
		dropList.columns = 1;
		dropList.highlightEnabled = true;
		dropList.layout();
		dropList.computeColumnStops();
		dropList.alignContent(true, false);
		dropList.visible = true;

		bagList = new GridMenu();
		bagList.setContent(0,
				(Screen.screenWidth < Screen.screenHeight)
						? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) + (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38))
						: (90 + (Screen.screenHeight - 90 - 38)),
				Screen.screenWidth,
				(Screen.screenWidth < Screen.screenHeight)
						? (Screen.screenHeight - (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) + (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38)) - 38)
						: (Screen.screenHeight - (90 + (Screen.screenHeight - 90 - 38)) - 38),
				true, null);

		bagList.cells = new short[188][];
		bagList.secondaryTexts = new short[188][];
		bagList.iconIds = new int[188];
		bagList.cellColors = new int[188];

		bagList.columns = 1;
		bagList.highlightEnabled = true;
		bagList.paged = true;

		bagList.layout();
		bagList.computeColumnStops();
		bagList.visible = true;
		GameScreen3.fillItemMenu(bagList, false, true);

		GameScreen3.initMenu(dropNotice = new GridMenu());
		dropNotice.headerTextId = 272;
		dropNotice.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 90, Screen.screenWidth,
				(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38) : (Screen.screenHeight - 90 - 38));
		dropNotice.alignContent(true, true);
		dropNotice.visible = false;

		itemList.add(dropNotice);
		itemList.add(dropList);
		itemList.add(dropTabs);
		itemList.moveToEnd(dropTabs);
	}

	static void layoutScreens() {
		if (itemList != null) {
			dropTabs.setBounds(0, 0, Screen.screenWidth, (Screen.screenWidth < Screen.screenHeight) ? (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 90);
			dropTabs.computeColumnStops();

			dropList.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 90, Screen.screenWidth,
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38) : (Screen.screenHeight - 90 - 38));
			dropList.alignContent(true, false);
			bagList.setBounds(0,
					(Screen.screenWidth < Screen.screenHeight)
							? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) + (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38))
							: (90 + (Screen.screenHeight - 90 - 38)),
					Screen.screenWidth,
					(Screen.screenWidth < Screen.screenHeight)
							? (Screen.screenHeight - (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) + (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38)) - 38)
							: (Screen.screenHeight - (90 + (Screen.screenHeight - 90 - 38)) - 38));
			dropNotice.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (0 + (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 90, Screen.screenWidth,
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 2 * ((Screen.screenHeight <= 300) ? 37 : 40)) - 38) : (Screen.screenHeight - 90 - 38));
			dropNotice.alignContent(true, true);
		}
		if (commandMenu != null) {
			detailPanel.setBounds((Screen.screenWidth < Screen.screenHeight) ? 139 : (2 * Screen.screenWidth / 3 - 1),
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130),
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - 139) : (Screen.screenWidth - (2 * Screen.screenWidth / 3 - 1)),
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130);

			battleItems.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), Screen.screenWidth,
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130);

			actionPanel.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130), Screen.screenWidth,
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130);
			memberInfo.setBounds(Screen.screenWidth - 1, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130),
					Screen.screenWidth - (Screen.screenWidth - 1),
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130);

			if (Screen.screenWidth > Screen.screenHeight) {
				commandPanel.columns = 1;
			} else {
				commandPanel.columns = 4;
			}
			commandPanel.setBounds((Screen.screenWidth < Screen.screenHeight) ? 0 : (Screen.screenWidth - 14 * (Screen.rightIconCount + Screen.leftIconCount)),
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40))) : 0,
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (14 * (Screen.rightIconCount + Screen.leftIconCount)),
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 1 * ((Screen.screenHeight <= 300) ? 37 : 40)) : (Screen.screenHeight - 66));
			commandPanel.alignContent(true, true);

			enemyList.setBounds(0, Screen.screenHeight - 66, 160, 66);
			spellMenu.setBounds(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130),
					(Screen.screenWidth < Screen.screenHeight) ? 140 : (2 * Screen.screenWidth / 3),
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130);

			memberList.setBounds((Screen.screenWidth < Screen.screenHeight) ? 82 : 160, Screen.screenHeight - 66,
					(Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - 82) : (Screen.screenWidth - 160 - 50), 66);

			// measure with the widest expected texts before filling in the real ones
			memberList.cells[0] = Screen.encodeText("WWWWWW");
			memberList.cells[1] = Screen.encodeText("9999/9999");
			memberList.cells[2] = Screen.encodeText("999");
			memberList.layout();
			memberList.computeColumnStops();

			memberList.cells[0] = Screen.encodeText(GameScreen3.party.members[0].name);
			memberList.cells[1] = Screen.encodeText(memberStats[0][2] + "/" + GameScreen3.party.members[0].hpMp[1]);
			memberList.cells[2] = Screen.encodeText("" + memberStats[0][3]);

			if (state == 2 && phase == 600) {
				refreshMemberInfo();
			}
		}
	}

	static void clearScreens() {
		itemList = null;
		dropTabs = null;
		dropList = null;
		bagList = null;
		spareWidget = null;
		commandMenu = null;
		detailPanel = null;
		battleItems = null;
		actionPanel = null;
		memberInfo = null;
		commandPanel = null;
		memberList = null;
		enemyList = null;
		spellMenu = null;
	}

	public final void paintLayer(Graphics g, int layer, int bgColorIndex, int frame) {
		if (layer == 1) {
			if (frame % 2 == 0) {
				g.setColor(GameScreen3.palette[bgColorIndex]);
				g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight - 66);
				return;
			}
		} else if (layer == 2) {
			if (!cancelled && actionData[1] <= 3 || actionData[1] == 4096) {
				return;
			}
		} else {
			super.paintLayer(g, layer, bgColorIndex, frame);
		}
	}

	private static int lowHp(int member) {
		// True at 20 percent or less of max HP. Example: max 150 gives 15 << 1 = 30, so 30 HP or
		// less counts.
		if (GameScreen3.party.members[member].hpMp[1] / 10 << 1 >= memberStats[member][2]) {
			return 1;
		}
		return 0;
	}

	private static int countMembersWithoutFlag(int flag) {
		int count = 0;
		for (int j = 0; j < GameScreen3.party.memberCount; j++) {
			if ((memberStats[j][14] & flag) == 0) {
				count++;
			}
		}
		return count;
	}

	private static int countLivingEnemies() {
		int count = 0;
		for (int j = 0; j < enemyCount; j++) {
			if ((enemyStats[j][14] & 0x8000) == 0) {
				count++;
			}
		}
		return count;
	}

	private static void setDamagePopup(short[] stats, int line, int kind, int amount, int delay) {
		for (int i = 0; i < memberStats.length; i++) {
			if (stats == memberStats[i]) {
				popupMember = i;
				break;
			}
			popupMember = 0;
		}

		// Enemy popups sit at the sprite centre, 9 px above its bottom; member popups sit 13 px
		// right and 16 px down.
		if (stats[1] == 1) {
			damagePopups[line][stats[0]][4] = (short) (stats[25] + spriteSizes[enemyKinds[stats[27]][3]] / 2);
			damagePopups[line][stats[0]][5] = (short) (stats[26] + spriteSizes[enemyKinds[stats[27]][3] + 6] - 9);
		} else {
			damagePopups[line][stats[0]][4] = (short) (stats[25] + 13);
			damagePopups[line][stats[0]][5] = (short) (stats[26] + 16);
		}

		damagePopups[line][stats[0]][3] = (short) amount;
		damagePopups[line][stats[0]][0] = (short) kind;
		damagePopups[line][stats[0]][2] = (short) -delay;
		damagePopups[line][stats[0]][6] = stats[1];
	}

	private static void resetEffectFlags() {
		for (int z = 0; z < damagePopups.length; z++) {
			for (int e = 0; e < damagePopups[z].length; e++) {
				if (damagePopups[z][e][0] == 5) {
					damagePopups[z][e][1] = 0;
				} else {
					damagePopups[z][e][1] = 1;
				}
			}
		}
	}

	private static boolean allEffectsDone() {
		for (int z = 0; z < 2; z++) {
			for (int e = 0; e < damagePopups[z].length; e++) {
				if (damagePopups[z][e][1] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private static void setHitCount(short[] stats, boolean mainDmg) {
		for (int i = 0; i < memberStats.length; i++) {
			if (stats == memberStats[i]) {
				hitCountMember = i;
				break;
			}
			hitCountMember = 0;
		}
		if (mainDmg) {
			hitCountPopup[2] = (short) actionData[2];
		} else {
			hitCountPopup[2] = (short) actionData[11];
		}
		if (hitCountPopup[2] == 0) {
			return;
		}

		if (stats[1] == 1) {
			hitCountPopup[3] = (short) (stats[25] + spriteSizes[enemyKinds[stats[27]][3]] / 2);
			hitCountPopup[4] = (short) (stats[26] - 9);
		} else {
			hitCountPopup[3] = (short) (stats[25] + 8);
			hitCountPopup[4] = (short) (stats[26] - ((Screen.screenWidth < Screen.screenHeight) ? 8 : -5));
		}
		hitCountPopup[0] = 1;
		hitCountPopup[5] = stats[1];
		hitCountPopup[1] = 0;
	}

	private static void setTextBuffer(String msg) {
		messageText = Screen.encodeText(msg);
		// 255 ticks with lock 2 keeps the message up until code clears it.
		idleTimer = 255;
		inputLock = 2;
		messageRows = Screen.fitWidth(messageText, Screen.screenWidth - 10);
	}

	private static void setTextResource(int msgIndex, int timer, int lock) {
		messageText = Screen.loadTextData(msgIndex);
		idleTimer = timer;
		inputLock = lock;
		messageRows = Screen.fitWidth(messageText, Screen.screenWidth - 10);
	}

	// caches the index of the first set flag mask, or -1
	private static void updateFlagIndex(short[] stats) {
		// [16] caches [14], so the scan runs only when the status changes. Fallen units (0xc000)
		// show no icon.
		if (stats[14] == stats[16]) {
			return;
		}
		stats[16] = stats[14];
		if ((stats[14] & 0xc000) != 0) {
			stats[17] = -1;
			return;
		}
		for (int i = 0; i < flagMasks.length; i++) {
			if ((stats[14] & flagMasks[i]) != 0) {
				stats[17] = (short) i;
				return;
			}
		}
		stats[17] = -1;
	}

	private static void setMenuMode(int newMode) {
		menuMode = newMode;
		switch (newMode) {
		case 0:
			return;
		case 1:
		case 2:
		case 3:
			if (commandMenu != null) {
				commandMenu.moveToEnd(enemyList);
				commandMenu.moveToEnd(memberList);
				if (newMode == 2) {
					refreshCommandMenu();
				}
				if (newMode == 3) {
					commandMenu.moveToEnd(commandPanel);
					inputLock = 0;
				}
				battleItems.visible = false;
				actionPanel.visible = false;
				memberInfo.visible = false;
				spellMenu.visible = false;
				detailPanel.visible = false;
				if (newMode == 3 || newMode == 2) {
					commandPanel.visible = true;
				}
			}
			refreshStatsText();
			refreshItemList();
			return;
		case 5: {
			commandPanel.visible = false;
			short[][] labels = new short[16][];
			for (int i = 0; i < 16; i++) {
				int textId;
				if ((textId = GameScreen3.skillTextId(GameScreen3.party.members[activeMember].skills[i])) == 0) {
					labels[i] = Screen.loadTextData(148);
				} else {
					labels[i] = Screen.loadTextData(textId);
				}
			}
			spellMenu.setContent(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40))) : (Screen.screenHeight - 130),
					(Screen.screenWidth < Screen.screenHeight) ? 140 : (2 * Screen.screenWidth / 3),
					(Screen.screenWidth < Screen.screenHeight) ? (10 + 4 * ((Screen.screenHeight <= 300) ? 37 : 40)) : 130, true, labels);
			spellMenu.cellColors = new int[16];
			for (int i = 0; i < 16; i++) {
				if (memberStats[activeMember][3] >= GameScreen3.party.members[activeMember].skillLevels[i] >> 8
						&& (memberStats[activeMember][14] & 0x3010) == 0) {
					spellMenu.cellColors[i] = 0;
				} else {
					spellMenu.cellColors[i] = 1;
				}
			}
			spellMenu.columns = 1;
			spellMenu.focused = true;
			spellMenu.highlightEnabled = true;
			spellMenu.layout();
			spellMenu.computeColumnStops();
			spellMenu.visible = true;
			detailPanel.cells[0] = Screen.encodeText(GameScreen3.party.members[activeMember].name);
			detailPanel.cells[1] = Screen.loadTextData(165);
			detailPanel.secondaryTexts[1] = Screen.encodeText(memberStats[activeMember][3] + "/" + GameScreen3.party.members[activeMember].hpMp[3]);
			detailPanel.cells[2] = Screen.loadTextData(166);
			commandMenu.moveToEnd(detailPanel);
			commandMenu.moveToEnd(spellMenu);
			return;
		}
		case 6:
		case 7:
			commandPanel.visible = false;
			if (newMode == 6) {
				commandMenu.moveToEnd(battleItems);
			} else {
				commandMenu.moveToEnd(actionPanel);
			}
			GameScreen3.resetWidget(battleItems);
			refreshActionList();
			refreshMemberInfo();
			break;
		default:
			break;
		}
	}

	private static void clearCommandSlots() {
		for (int i = 0; i < commandSlots.length; i++) {
			for (int j = 0; j < commandSlots[i].length; j++) {
				commandSlots[i][j] = -1;
			}
		}
		commandIndex = 0;
	}

	private static void pushCommand() {
		// commandSlots keeps, per member, the path taken: command, sub-choice, target. Choosing
		// something different at one depth clears the depths below it.
		if (commandSlots[activeMember][commandIndex] != currentCommand && commandSlots[activeMember][commandIndex] != -1) {
			for (int j = commandIndex + 1; j < 3; j++) {
				commandSlots[activeMember][j] = -1;
			}
		}
		if (battleMode == 1) {
			commandSlots[activeMember][commandIndex] = 4096;
		} else if (battleMode == 2) {
			commandSlots[activeMember][commandIndex] = 8192;
		} else {
			commandSlots[activeMember][commandIndex] = (short) currentCommand;
		}
		battleMode = 0;
		commandIndex++;
	}

	private static void loadCommand() {
		// 4096 becomes whole-party mode and 8192 all-enemies mode. If only one unit is left on
		// that side, -1 tells the caller to choose a default.
		if ((currentCommand = commandSlots[activeMember][commandIndex]) == 4096) {
			currentCommand = 0;
			battleMode = 1;
			if (countMembersWithoutFlag(49152) == 1) {
				battleMode = 0;
				currentCommand = -1;
				return;
			}
		} else if (currentCommand == 8192) {
			currentCommand = 4;
			battleMode = 2;
			if (countLivingEnemies() == 1) {
				battleMode = 0;
				currentCommand = -1;
			}
		}
	}

	private static void undoCommand() {
		commandIndex--;
		if ((currentCommand = commandSlots[activeMember][commandIndex]) == 4096) {
			currentCommand = 0;
			battleMode = 1;
			return;
		}
		if (currentCommand == 8192) {
			currentCommand = 0;
			battleMode = 2;
		}
	}

    // Picks or re-picks the target stored in stats[24] for the unit about to act.
    private void updateTarget(short[] stats) {
        // Units under 0x80 re-aim every turn at a random living unit of their own side, or lose
        // the turn when none is left.
        if (stats[21] != 255) {
            if ((stats[14] & 0x80) != 0) {
                if (stats[1] == 0) {
                    int target;
                    if ((target = pickRandomTarget(false)) == -1) {
                        stats[21] = 255;
                    } else {
                        stats[24] = (short) target;
                        stats[21] = 0;
                    }
                } else {
                    int enemy;
                    if ((enemy = pickRandomEnemy(false)) == -1) {
                        stats[21] = 255;
                    } else {
                        stats[24] = (short) (enemy + 4);
                        stats[21] = 0;
                    }
                }
            } else if (stats[1] != 0 && stats[21] == 1 && stats[3] < enemyStats[currentActor - 4][33]) {
                // An enemy that can no longer pay for its skill ([3] below the cost [33]) attacks
                // a member instead if it stands in the front columns; otherwise it takes no
                // action.
                if (!isInFrontRow(stats[0] - 4)) {
                    stats[21] = 255;
                } else {
                    int target;
                    if ((target = pickRandomTarget(true)) == -1) {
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
        // Statuses 0xc048 cancel the action. Actions 254 and 255 need no target.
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
                // A target still standing is kept; a fallen target is replaced below.
                if (unit[24] < 4) {
                    if ((memberStats[unit[24]][14] & 0xc000) == 0) {
                        return;
                    }
                } else if ((enemyStats[unit[24] - 4][14] & 0xc000) == 0) {
                    return;
                }
                // Replacements: an attack goes to a random front enemy. A skill of weight 1 goes
                // to the caster, weight 4 to a random enemy, and weight 3 keeps a fallen member
                // but sends an enemy target back to the caster. An item of kind 2 goes to a random
                // enemy; kind 7 goes to a random member unless the item resolves to 48 or 76.
                if (unit[21] == 0) {
                    unit[24] = (short) (pickRandomEnemy(true) + 4);
                    return;
                }
                if (unit[21] <= 40) {
                    int flags;
                    if (((flags = getRangeWeight(unit[21])) & 2) == 0) {
                        if ((flags & 1) != 0) {
                            unit[24] = unit[0];
                            return;
                        }
                        unit[24] = (short) (pickRandomEnemy(false) + 4);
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
                        unit[24] = (short) (pickRandomEnemy(false) + 4);
                        return;
                    }
                    if (skillRates[6] == 7 && sprite != 48 && sprite != 76) {
                        unit[24] = (short) pickRandomTarget(false);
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
            // Enemies replace a fallen target with a random member, limited to reachable ones for
            // attacks. If none is left, the enemy takes no action.
            unit[24] = (short) pickRandomTarget(unit[21] == 0);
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
                setAnimState(currentActor, 4);
                phase++;
                return;
            case 1:
                if (animTimeReached(currentActor, 2)) {
                    setAnimState(currentActor, 1);
                    phase++;
                    return;
                }
                break;
            case 2:
                // Escape succeeds when evade percent [10] beats randomRange(0, 100) and escape is
                // allowed. On success all members walk off at +4 px a tick for 10 ticks.
                if (memberStats[currentActor][10] > GameScreen3.randomRange(0, 100) && !noEscape) {
                    for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                        if ((memberStats[i][14] & 0xc000) == 0) {
                            setAnimState(i, 4);
                        }
                    }
                    phase = 100;
                    return;
                }
                setAnimState(currentActor, 3);
                phase = 200;
                return;
            case 100:
                if (animTimeReached(currentActor, 10)) {
                    pendingAction = 0;
                    startFadeOut(GameScreen3.rgb(0, 0, 0));
                    phase = -1;
                    return;
                }
                break;
            case 200:
                if (animTimeReached(currentActor, 2)) {
                    memberStats[currentActor][21] = 255;
                    setAnimState(currentActor, 1);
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
                        setAnimState(i, 3);
                        lastMember = i;
                        // Clearing bit 0x40 brings members back into reach. Anim 3 for 2 ticks
                        // removes their 8-px offset.
                        GameScreen3.party.members[i].attributes[0] &= 0xbf;
                    }
                }
                phase++;
                return;
            case 1:
                if (animTimeReached(lastMember, 2)) {
                    for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                        setAnimState(i, 1);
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
                fadeColor = GameScreen3.rgb(0, 0, 0);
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
                initPending(currentActor - 4);
                if (GameScreen3.actionParams[0] != 58 && GameScreen3.actionParams[0] != 69) {
                    setTextBuffer(new StringBuffer().append(GameScreen3.getSkillName(GameScreen3.actionParams[0])).append(GameScreen3.actionParams[2]).toString());
                } else {
                    setTextBuffer(new StringBuffer().append(GameScreen3.getSkillName(GameScreen3.actionParams[0])).append("1").toString());
                }
                countdownAnim = -1;
                countdownTarget = enemyStats[currentActor - 4][24];
                // Statuses 0x1010 block skills, and the enemy loses its turn at phase 1000.
                if (enemyStats[currentActor - 4][3] >= 0 && (enemyStats[currentActor - 4][14] & 0x1010) == 0) {
                    drainedTotal = 0;
                    absorbedTotal = 0;
                    swapDone = false;
                    // MP goes down by actionParams[2], the cost copied into [33].
                    enemyStats[currentActor - 4][3] -= GameScreen3.actionParams[2];
                    if (enemyStats[currentActor - 4][3] < 0) {
                        enemyStats[currentActor - 4][3] = 0;
                    }
                    if (enemyStats[currentActor - 4][24] <= 3) {
                        loadTargetParams(memberStats[enemyStats[currentActor - 4][24]]);
                        applyEffect(enemyStats[currentActor - 4], memberStats[enemyStats[currentActor - 4][24]]);
                    } else if (enemyStats[currentActor - 4][24] <= 11) {
                        loadTargetParams(enemyStats[enemyStats[currentActor - 4][24] - 4]);
                        applyEffect(enemyStats[currentActor - 4], enemyStats[enemyStats[currentActor - 4][24] - 4]);
                    } else if (enemyStats[currentActor - 4][24] == 4096) {
                        for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                            // Range weight bit 1 lets whole-party effects also reach fallen
                            // members.
                            if ((memberStats[i][14] & 0xc000) == 0 || (getRangeWeight(GameScreen3.actionParams[0]) & 2) != 0) {
                                loadTargetParams(memberStats[i]);
                                applyEffect(enemyStats[currentActor - 4], memberStats[i]);
                            }
                        }
                    } else {
                        for (int i = 0; i < enemyCount; i++) {
                            if ((enemyStats[i][14] & 0x8000) == 0) {
                                loadTargetParams(enemyStats[i]);
                                applyEffect(enemyStats[currentActor - 4], enemyStats[i]);
                            }
                        }
                    }
                    applyDrainResult(enemyStats[currentActor - 4]);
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
                    // Skill 16 first plays a countdown sprite for 13 ticks, rising 5 px each (65
                    // px), before its effect.
                    if (GameScreen3.actionParams[0] == 16) {
                        Screen.openResource("fx", Screen.resourceRoot);
                        spellEffect = GameScreen3.createIconGrid(69, 50, 51);
                        Screen.finishLoading();
                        battleEffects[0][7] = 1;
                        startFadeFromFlags();
                        countdownAnim = 0;
                        countdownY = Screen.screenHeight - 66 - 40;
                        phase = 7000;
                        return;
                    }
                    setupCommand(GameScreen3.actionParams[0], GameScreen3.actionParams[2], enemyStats[currentActor - 4][24], 0);
                    startFadeFromFlags();
                    // Skill 36 plays on the target and on the caster at once, in two passes; phase
                    // 5000 swaps their frame sets. Skills 5 and 6 add effect 21 on the caster.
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
                            drawStatusTint(i, memberStats[i][37], memberStats[i][14]);
                            memberStats[i][38] = memberStats[i][37];
                            memberStats[i][39] |= memberStats[i][37];
                            memberStats[i][37] = 0;
                        }
                    }
                    countdownAnim = -1;
                    autoAdvance = true;
                    phase = 500;
                    return;
                }
                break;
            case 500:
                // For all-enemy effects each popup waits [29] more ticks, so the numbers appear
                // column by column.
                if (enemyStats[currentActor - 4][24] == 8192) {
                    for (int i = 0; i < damagePopups.length; i++) {
                        for (int k = 0; k < enemyCount; k++) {
                            damagePopups[i][enemyStats[k][0]][2] -= enemyStats[k][29];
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
                if (countdownAnim == 0) {
                    GameScreen3.playSound(1, 37);
                }
                countdownY -= 5;
                if (++countdownAnim >= 13) {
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
                for (int i = 0; i < damagePopups.length; i++) {
                    for (int k = 0; k < damagePopups[i].length; k++) {
                        damagePopups[i][k][0] = 5;
                    }
                }
                for (int i = 0; i < GameScreen3.party.memberCount; i++) {
                    if ((memberStats[i][15] & 0xc000) == 0) {
                        short before = memberStats[i][15];
                        // Bits 0x4 to 0x80 wear off at round end with chances of 70, 60, 50, 40,
                        // 30 and 20 percent. Example: bit 0x10 clears when randomRange(1, 100) is
                        // below 50.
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
                            setAnimState(i, 1);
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
                        // Status 0x4 costs 0-2 HP and 0x400 costs 2-4.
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
                            setDamagePopup(memberStats[i], 0, 4, (short) damage, 0);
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
                            setDamagePopup(enemyStats[i], 0, 0, (short) damage, enemyStats[i][29]);
                        }
                    }
                }
                // There is no break here, so the check below runs in the same tick.
                resetEffectFlags();
                phase++;
            case 1:
                if (allEffectsDone()) {
                    returnState = state;
                    state = 13;
                    updateUnits();
                }
                break;
            default:
                break;
        }
    }

    private void updateBattle() {
        if (!isQueueEmpty()) {
            return;
        }
        advance: {
            if (phase != 0) {
                if (phase != 1 || !animTimeReached(lastMember, 24)) {
                    break advance;
                }
                for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                    if ((memberStats[member][14] & 0xc000) == 0) {
                        setAnimState(member, 17);
                    }
                }
                frameCounter = 0;
                // Here cursorSpacing is the length of the exit walk in ticks. width / 8 ticks at 8
                // px each covers the screen width (320 gives 40 ticks). Under 0x2020 members move
                // 4 px a tick, so the time doubles.
                cursorSpacing = Screen.screenWidth / 8;
                int member = 0;
                while (true) {
                    if (member >= GameScreen3.party.memberCount) {
                        break;
                    }
                    if ((memberStats[member][14] & 0x2020) != 0 && (memberStats[member][14] & 0x8000) == 0) {
                        cursorSpacing = Screen.screenWidth / 4;
                        break;
                    }
                    member++;
                }
            } else {
                int flags = 0;
                int dropSlot = 0;
                int itemCount = 0;
                totalGain = 0;
                for (int slot = 0; slot < drops.length; slot++) {
                    drops[slot][0] = 0;
                    drops[slot][1] = 0;
                }
                // roll a drop for every defeated enemy: items are collected, values of 240 and up are gold
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    if (enemyStats[enemy][41] != 0) {
                        // The first chanceTable entry at or above the roll picks slot 7 - index.
                        // Example: a roll of 15 matches 20 and picks slot 5; 5 or less picks slot
                        // 7. Drop values of 240 and up index gainTable as gold.
                        int roll = GameScreen3.randomRange(0, 100);
                        for (int chance = 0; chance < chanceTable.length; chance++) {
                            if (roll <= chanceTable[chance]) {
                                dropSlot = 7 - chance;
                                break;
                            }
                        }
                        short drop;
                        if ((drop = GameScreen3.dropTable[(GameScreen3.enemyTable[enemyKinds[enemyStats[enemy][27]][0] * 25 + 20] << 3) + dropSlot]) != 0) {
                            if (drop < 240) {
                                flags |= 2;
                                boolean found = false;
                                for (int slot = 0; slot < drops.length; slot++) {
                                    if (drops[slot][0] == drop) {
                                        drops[slot][1]++;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    drops[itemCount][0] = drop;
                                    drops[itemCount][1] = 1;
                                    itemCount++;
                                }
                                continue;
                            }
                            flags |= 1;
                            totalGain += gainTable[drop - 240];
                        }
                    }
                }
                resultFlags = flags;
                int defeated = 0;
                int levelSum = 0;
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    // [41] = 1 is set only for enemies the party defeated, so fled enemies add no
                    // level share.
                    if (enemyStats[enemy][41] == 1) {
                        levelSum += GameScreen3.enemyTable[enemyKinds[enemyStats[enemy][27]][0] * 25 + 19];
                        defeated++;
                    }
                }
                averageLevel = 0;
                if (defeated > 0) {
                    averageLevel = levelSum / defeated;
                }
                for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                    actionFlags[member] = 0;
                }
                // work out the growth of every member still standing; each bit of gainFlags marks one gain
                for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                    if ((memberStats[member][14] & 0xc000) == 0) {
                        if (GameScreen3.party.members[member].attributes[8] < 10) {
                            GameScreen3.party.members[member].attributes[8]++;
                        }
                        for (int hand = 0; hand < 2; hand++) {
                            if (memberStats[member][44] > 0) {
                                // Weapon growth aims at average level + attacks + 10, and the
                                // weapon gains only when that is more than 10 above its level.
                                // Example: average 5 with 3 attacks gives 18; a level-4 weapon
                                // gets 14 progress.
                                int targetLevel = averageLevel + memberStats[member][44] + 10;
                                if (hand == 0) {
                                    // Bare hands use weaponLevels[0], and only once.
                                    if (GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], true) + GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], false) == 0) {
                                        int gain;
                                        if ((gain = targetLevel - (GameScreen3.party.members[member].weaponLevels[0] >> 8)) > 10
                                                && advanceCounter(GameScreen3.party.members[member].weaponLevels, 0, gain, GameScreen3.expTable[(GameScreen3.party.members[member].weaponLevels[0] >> 8) - 1], 16)) {
                                            actionFlags[member] |= 1;
                                        }
                                        break;
                                    }
                                    if (GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], true) > 0) {
                                        int slot = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], true);
                                        int gain;
                                        if ((gain = targetLevel - (GameScreen3.party.members[member].weaponLevels[slot] >> 8)) > 10
                                                && advanceCounter(GameScreen3.party.members[member].weaponLevels, slot, gain, GameScreen3.expTable[(GameScreen3.party.members[member].weaponLevels[slot] >> 8) - 1], 16)) {
                                            actionFlags[member] |= 1;
                                        }
                                    }
                                } else if (GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], false) > 0) {
                                    int slot = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], false);
                                    int gain;
                                    // The off hand reports (bit 2) only if its kind differs from
                                    // the main hand's or the main hand did not level.
                                    if ((gain = targetLevel - (GameScreen3.party.members[member].weaponLevels[slot] >> 8)) > 10
                                            && advanceCounter(GameScreen3.party.members[member].weaponLevels, slot, gain, GameScreen3.expTable[(GameScreen3.party.members[member].weaponLevels[slot] >> 8) - 1], 16) && (GameScreen3.equipmentAttribute(0,
                                            GameScreen3.party.members[member], true) != GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], false) || (actionFlags[member] & 1) == 0)) {
                                        actionFlags[member] |= 2;
                                    }
                                }
                            }
                        }
                        for (int spell = 0; spell < 16; spell++) {
                            int gain;
                            // Skill growth is uses + average + 12 - (level + 10), applied when
                            // above 0. Bits 2-17 mark skill slots 0-15.
                            if (memberStats[member][spell + 47] > 0
                                    && (gain = memberStats[member][spell + 47] + averageLevel + 12 - ((GameScreen3.party.members[member].skillLevels[spell] >> 8) + 10)) > 0
                                    && advanceCounter(GameScreen3.party.members[member].skillLevels, spell, gain, GameScreen3.expTable[(GameScreen3.party.members[member].skillLevels[spell] >> 8) - 1], 16)) {
                                actionFlags[member] |= 4 << spell;
                            }
                        }
                        int evadeGain;
                        // Bits 18-27 are evade, magic defence, max HP, max MP, then attributes 2,
                        // 5, 6, 3, 4 and 7. Their notices use text 1134 + bit - 18.
                        if (memberStats[member][45] > 0 && (evadeGain = memberStats[member][45] + averageLevel + 7 - (GameScreen3.party.members[member].defenceLevels[0] >> 8) - 10) >= 0
                                && advanceCounter(GameScreen3.party.members[member].defenceLevels, 0, evadeGain, 100, 15)) {
                            actionFlags[member] |= 0x40000;
                        }
                        int magicDefenceGain;
                        if (memberStats[member][46] > 0 && (magicDefenceGain = memberStats[member][46] + averageLevel + 14 - (GameScreen3.party.members[member].defenceLevels[1] >> 8) - 10) >= 0
                                && advanceCounter(GameScreen3.party.members[member].defenceLevels, 1, magicDefenceGain, 100, 15)) {
                            actionFlags[member] |= 0x80000;
                        }
                        // hpMp[0] still holds the HP at battle start, because results are written
                        // back only when the scene ends. Max HP grows when randomRange(0, 9)
                        // reaches max / HP lost; the < test keeps the divisor above zero. Example:
                        // max 200 with 50 lost gives 4, so rolls of 4-9 succeed.
                        if (memberStats[member][2] < GameScreen3.party.members[member].hpMp[0] && GameScreen3.party.members[member].hpMp[1] < 9999
                                && GameScreen3.randomRange(0, 9) >= GameScreen3.party.members[member].hpMp[1] / (GameScreen3.party.members[member].hpMp[0] - memberStats[member][2])) {
                            GameScreen3.party.members[member].hpMp[1] += GameScreen3.party.members[member].attributes[4];
                            if (GameScreen3.party.members[member].hpMp[1] > 9999) {
                                GameScreen3.party.members[member].hpMp[1] = 9999;
                            }
                            actionFlags[member] |= 0x100000;
                        }
                        // attributes[8] counts battles up to 10. After 10 battles without a gain,
                        // max HP grows anyway and the count restarts.
                        if ((actionFlags[member] & 0x100000) == 0 && GameScreen3.party.members[member].attributes[8] >= 10 && GameScreen3.party.members[member].hpMp[1] < 9999) {
                            GameScreen3.party.members[member].attributes[8] = 0;
                            GameScreen3.party.members[member].hpMp[1] += GameScreen3.party.members[member].attributes[4];
                            if (GameScreen3.party.members[member].hpMp[1] > 9999) {
                                GameScreen3.party.members[member].hpMp[1] = 9999;
                            }
                            actionFlags[member] |= 0x100000;
                        }
                        if (memberStats[member][3] < GameScreen3.party.members[member].hpMp[2] && GameScreen3.party.members[member].hpMp[3] < 999
                                && GameScreen3.randomRange(0, 9) >= GameScreen3.party.members[member].hpMp[3] / (GameScreen3.party.members[member].hpMp[2] - memberStats[member][3])) {
                            GameScreen3.party.members[member].hpMp[3] += GameScreen3.party.members[member].attributes[7];
                            if (GameScreen3.party.members[member].hpMp[3] > 999) {
                                GameScreen3.party.members[member].hpMp[3] = 999;
                            }
                            actionFlags[member] |= 0x200000;
                        }
                        if (memberStats[member][44] > 0 && GameScreen3.party.members[member].attributes[2] < 99 && memberStats[member][44] > GameScreen3.randomRange(0, 45)) {
                            GameScreen3.party.members[member].attributes[2]++;
                            actionFlags[member] |= 0x400000;
                        }
                        int lowSkillUse = 0;
                        for (int spell = 0; spell < 16; spell++) {
                            if (memberStats[member][spell + 47] > 0 && GameScreen3.party.members[member].skills[spell] <= 20) {
                                lowSkillUse += memberStats[member][spell + 47];
                            }
                        }
                        if (lowSkillUse > 0 && GameScreen3.party.members[member].attributes[5] < 99 && lowSkillUse > GameScreen3.randomRange(0, 25)) {
                            GameScreen3.party.members[member].attributes[5]++;
                            actionFlags[member] |= 0x800000;
                        }
                        int highSkillUse = 0;
                        for (int spell = 0; spell < 16; spell++) {
                            if (memberStats[member][spell + 47] > 0 && GameScreen3.party.members[member].skills[spell] >= 21 && GameScreen3.party.members[member].skills[spell] <= 40) {
                                highSkillUse += memberStats[member][spell + 47];
                            }
                        }
                        if (highSkillUse > 0 && GameScreen3.party.members[member].attributes[6] < 99 && highSkillUse > GameScreen3.randomRange(0, 15)) {
                            GameScreen3.party.members[member].attributes[6]++;
                            actionFlags[member] |= 0x1000000;
                        }
                        if (memberStats[member][10] / 4 != 0 && GameScreen3.party.members[member].attributes[3] < 99 && memberStats[member][10] / 4 > GameScreen3.randomRange(0, 255)) {
                            GameScreen3.party.members[member].attributes[3]++;
                            actionFlags[member] |= 0x2000000;
                        }
                        if (GameScreen3.party.members[member].hpMp[0] - memberStats[member][2] > 0 && GameScreen3.party.members[member].hpMp[1] / (GameScreen3.party.members[member].hpMp[0] - memberStats[member][2]) != 0
                                && GameScreen3.party.members[member].attributes[4] < 99 && GameScreen3.party.members[member].hpMp[1] / (GameScreen3.party.members[member].hpMp[0] - memberStats[member][2]) < GameScreen3.randomRange(0, 9)) {
                            GameScreen3.party.members[member].attributes[4]++;
                            actionFlags[member] |= 0x4000000;
                        }
                        if (GameScreen3.party.members[member].hpMp[2] - memberStats[member][3] > 0 && GameScreen3.party.members[member].hpMp[3] / (GameScreen3.party.members[member].hpMp[2] - memberStats[member][3]) != 0
                                && GameScreen3.party.members[member].attributes[7] < 99 && GameScreen3.party.members[member].hpMp[3] / (GameScreen3.party.members[member].hpMp[2] - memberStats[member][3]) < GameScreen3.randomRange(0, 9)) {
                            GameScreen3.party.members[member].attributes[7]++;
                            actionFlags[member] |= 0x8000000;
                        }
                    }
                }
                for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                    if ((memberStats[member][14] & 0xc000) == 0) {
                        setAnimState(member, 16);
                        lastMember = member;
                    }
                }
                autoAdvance = false;
            }
            phase++;
        }
        if (phase >= 2 && actionQueue[lastMember][0] == 17 && animTimeReached(lastMember, cursorSpacing)) {
            for (int member = 0; member < GameScreen3.party.memberCount; member++) {
                setAnimState(member, 1);
            }
        }
        if (phase == 2 && frameCounter >= 12) {
            phase++;
        }
        if (phase == 3) {
            if ((resultFlags & 1) != 0) {
                Screen.setTextArg(12, "" + totalGain);
                setTextResource(1145, 18, 1);
                GameScreen3.party.gold += totalGain;
                if (GameScreen3.party.gold > 99999999) {
                    GameScreen3.party.gold = 99999999;
                }
            }
            phase++;
            memberIndex = 0;
            bitIndex = 0;
        }
        // report the gains one notice at a time, member by member
        if (phase == 4) {
            // Proceeds when no message is up, or when a timed message has 2 ticks or fewer left.
            if (inputLock == 0 || inputLock == 1 && idleTimer <= 2) {
                for (int bit = bitIndex; bit < 28; bit++) {
                    // The loop tests bitIndex, which advances together with bit. One notice goes
                    // out per call, and phase 5 comes back here for the next.
                    if ((actionFlags[memberIndex] & 1 << bitIndex) != 0) {
                        if (1 << bitIndex == 1) {
                            Screen.setTextArg(14, GameScreen3.party.members[memberIndex].name);
                            Screen.setTextArg(13, 1126 + GameScreen3.equipmentAttribute(0, GameScreen3.party.members[memberIndex], true));
                            setTextResource(268, 18, 1);
                        } else if (1 << bitIndex == 2) {
                            Screen.setTextArg(14, GameScreen3.party.members[memberIndex].name);
                            Screen.setTextArg(13, 1126 + GameScreen3.equipmentAttribute(0, GameScreen3.party.members[memberIndex], false));
                            setTextResource(268, 18, 1);
                        } else if (1 << bitIndex >= 262144 && 1 << bitIndex <= 134217728) {
                            Screen.setTextArg(14, GameScreen3.party.members[memberIndex].name);
                            Screen.setTextArg(13, 1134 + bitIndex - 18);
                            setTextResource(267, 18, 1);
                        } else {
                            Screen.setTextArg(14, GameScreen3.party.members[memberIndex].name);
                            Screen.setTextArg(13, GameScreen3.skillTextId(GameScreen3.party.members[memberIndex].skills[bitIndex - 2]));
                            setTextResource(268, 18, 1);
                        }
                        bitIndex++;
                        phase++;
                        return;
                    }
                    bitIndex++;
                }
                memberIndex++;
                bitIndex = 0;
                if (memberIndex >= GameScreen3.party.memberCount) {
                    phase++;
                    return;
                }
            }
        } else if (phase == 5) {
            if (Screen.keyPressed(20512L, 20512L)) {
                inputLock = 0;
            }
            if (inputLock == 0 || inputLock == 1 && idleTimer <= 2) {
                if (memberIndex >= GameScreen3.party.memberCount) {
                    if (actionQueue[lastMember][0] == 1) {
                        if ((resultFlags & 2) != 0) {
                            buildScreens();
                            state = 17;
                            phase = 0;
                            return;
                        }
                        pendingAction = 0;
                        startFadeOut(GameScreen3.rgb(0, 0, 0));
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
            // Drop screen phases: 0 notice 274, 1 wait for a key, 2 take items, 3 bag-full notice
            // 273, 4 check what is left, 5 confirm leaving.
            case 0:
                selectedSlot = 274;
                GameScreen3.setSoftKey(0, 76);
                GameScreen3.setSoftKey(1, -1);
                phase++;
            case 1:
                if (!Screen.keyPressed(20512L, 20512L)) {
                    return;
                }
                selectedSlot = -1;
                GameScreen3.playSound(1, 1);
                phase++;
                GameScreen3.setSoftKeys(80, 293);
                break;
            case 2:
                {
                    int mainChoice = dropTabs.pollInput();
                    int slotChoice = dropList.pollInput();
                    if (dropList.focused && dropTabs.atBottom) {
                        dropTabs.atBottom = false;
                    }
                    if (dropList.atTop || mainChoice != -1) {
                        if (dropList.atTop) {
                            dropTabs.selectedIndex = 0;
                        }
                        dropTabs.touchMode = false;
                        dropList.touchMode = true;
                        dropTabs.focused = true;
                        dropList.focused = false;
                    }
                    if (dropTabs.focused && mainChoice >= 0) {
                        // Tab 0 takes every drop; any other tab leaves.
                        if (mainChoice == 0) {
                            boolean allFit = true;
                            for (int slot = 0; slot < drops.length; slot++) {
                                if (drops[slot][0] != 0 && !addToInventory(GameScreen3.party.items, drops[slot])) {
                                    allFit = false;
                                }
                            }
                            if (allFit) {
                                GameScreen3.playSound(1, 1);
                                phase = 4;
                            } else {
                                GameScreen3.playSound(1, 3);
                                phase = 3;
                                selectedSlot = 273;
                                GameScreen3.setSoftKey(0, 76);
                                GameScreen3.setSoftKey(1, -1);
                                dropList.touchMode = false;
                                dropList.focused = false;
                            }
                            GameScreen3.resetWidget(bagList);
                            refreshQueueList();
                            return;
                        }
                        GameScreen3.playSound(1, 2);
                        phase = 4;
                        return;
                    }
                    if (dropList.focused && slotChoice >= 0) {
                        if (drops[slotChoice][0] != 0) {
                            if (!addToInventory(GameScreen3.party.items, drops[slotChoice])) {
                                GameScreen3.playSound(1, 3);
                                phase = 3;
                                selectedSlot = 273;
                                GameScreen3.setSoftKey(0, 76);
                                GameScreen3.setSoftKey(1, -1);
                                dropList.touchMode = false;
                                dropList.focused = false;
                            }
                            refreshQueueList();
                            GameScreen3.resetWidget(bagList);
                        }
                        return;
                    }
                    if (!dropTabs.atBottom && slotChoice == -1) {
                        return;
                    }
                    dropTabs.focused = false;
                    dropList.focused = true;
                    dropTabs.touchMode = true;
                    dropList.touchMode = false;
                    if (dropTabs.atBottom) {
                        dropTabs.atBottom = false;
                        dropList.selectedIndex = dropList.scrollOffset;
                        return;
                    }
                    return;
                }
            case 3:
                if (Screen.keyPressed(8192L, 8192L)) {
                    GameScreen3.playSound(1, 1);
                    phase--;
                    selectedSlot = -1;
                    GameScreen3.setSoftKeys(80, 293);
                    if (!dropTabs.touchMode) {
                        dropList.touchMode = true;
                        dropList.focused = false;
                        return;
                    }
                    dropList.touchMode = false;
                    dropList.focused = true;
                    dropTabs.focused = false;
                    return;
                }
                return;
            case 4:
                pendingAction = 0;
                // If drops are left, the game asks before leaving and remembers the focused widget
                // so focus can return to it.
                for (int slot = 0; slot < drops.length; slot++) {
                    if (drops[slot][0] != 0) {
                        GameScreen3.setSoftKeys(80, 81);
                        // remember the focused visible widget so it can get the focus back
                        ComponentList list;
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
                        dropNotice.setSelectedIndex(1);
                        itemList.moveToEnd(dropNotice);
                        phase = 5;
                        dropTabs.touchMode = false;
                        dropTabs.focused = false;
                        pendingAction = -1;
                        break;
                    }
                }
                if (pendingAction == 0) {
                    GameScreen3.setSoftKeys(-1, -1);
                    startFadeOut(GameScreen3.rgb(0, 0, 0));
                    phase = -1;
                    return;
                }
                return;
            case 5:
                {
                    int result;
                    if ((result = itemList.getFirstId()) == 0) {
                        GameScreen3.setSoftKeys(-1, -1);
                        pendingAction = 0;
                        startFadeOut(GameScreen3.rgb(0, 0, 0));
                        phase = -1;
                        return;
                    }
                    if (result != 1 && result != -2) {
                        return;
                    }
                    phase = 2;
                    dropNotice.visible = false;
                    itemList.moveToEnd(spareWidget);
                    if (spareWidget == bagList) {
                        GameScreen3.setSoftKeys(-1, 293);
                    } else {
                        GameScreen3.setSoftKeys(80, 293);
                    }
                    spareWidget.focused = true;
                    if (dropTabs != spareWidget) {
                        dropTabs.touchMode = true;
                        return;
                    }
                    break;
                }
            default:
                return;
        }
        dropList.touchMode = true;
    }

    private static void setAnimState(int member, int state) {
        // actionQueue columns: [0] anim state, [1] frame set, [2] tick, [3] still frame, [4] 1
        // when [3] is drawn as a still image.
        actionQueue[member][0] = (short) state;
        actionQueue[member][2] = 0;
        switch (actionQueue[member][0]) {
            case 1:
                if ((memberStats[member][14] & 0x8000) != 0) {
                    actionQueue[member][1] = 12;
                } else if ((memberStats[member][14] & 0x4000) != 0) {
                    actionQueue[member][1] = 23;
                } else if ((memberStats[member][14] & 0x40) != 0) {
                    actionQueue[member][1] = 11;
                } else if ((memberStats[member][14] & 8) != 0) {
                    actionQueue[member][1] = 11;
                } else if ((memberStats[member][14] & 0x80) != 0) {
                    actionQueue[member][1] = 14;
                } else if (memberStats[member][21] == 254) {
                    actionQueue[member][1] = 15;
                } else if ((memberStats[member][14] & 0xdfdf) == 0 && memberStats[member][41] != 1) {
                    // 0xdfdf is every status bit except 0x2000 and 0x20.
                    if (memberStats[member][21] != 0 && memberStats[member][21] != 41) {
                        if (memberStats[member][21] <= 40) {
                            actionQueue[member][1] = 20;
                        } else {
                            actionQueue[member][1] = 10;
                        }
                    } else {
                        actionQueue[member][1] = 13;
                    }
                } else {
                    actionQueue[member][1] = 11;
                }
                actionQueue[member][4] = 0;
                return;
            case 2:
            case 3:
            case 5:
            case 17:
                actionQueue[member][1] = 14;
                actionQueue[member][4] = 0;
                return;
            case 4:
            case 6:
                actionQueue[member][1] = 15;
                actionQueue[member][4] = 0;
                return;
            case 7:
            case 8:
            case 9:
                switch (attackKind) {
                    case 0:
                        actionQueue[member][1] = 38;
                        actionQueue[member][1] += actionQueue[member][0] - 7;
                        break;
                    case 1:
                        actionQueue[member][1] = 44;
                        actionQueue[member][1] += actionQueue[member][0] - 7;
                        break;
                    case 2:
                        actionQueue[member][1] = 50;
                        break;
                    case 3:
                    case 5:
                        actionQueue[member][1] = 52;
                        break;
                    case 4:
                        actionQueue[member][1] = 18;
                        break;
                    default:
                        break;
                }
                actionQueue[member][4] = 0;
                return;
            case 10:
            case 11:
            case 12:
                switch (attackKind) {
                    case 0:
                        actionQueue[member][1] = 41;
                        actionQueue[member][1] += actionQueue[member][0] - 10;
                        break;
                    case 1:
                        actionQueue[member][1] = 47;
                        actionQueue[member][1] += actionQueue[member][0] - 10;
                        break;
                    case 2:
                        actionQueue[member][1] = 51;
                        break;
                    case 3:
                    case 5:
                        actionQueue[member][1] = 53;
                        break;
                    case 4:
                        actionQueue[member][1] = 19;
                        break;
                    default:
                        break;
                }
                actionQueue[member][4] = 0;
                return;
            case 13:
                if ((memberStats[member][14] & 0x2000) != 0) {
                    actionQueue[member][1] = 10;
                    actionQueue[member][4] = 0;
                    return;
                }
                actionQueue[member][3] = 19;
                actionQueue[member][4] = 1;
                return;
            case 14:
                if ((memberStats[member][14] & 0x2000) != 0) {
                    actionQueue[member][1] = 10;
                    actionQueue[member][4] = 0;
                    return;
                }
                actionQueue[member][3] = 21;
                actionQueue[member][4] = 1;
                return;
            case 15:
                actionQueue[member][1] = 17;
                actionQueue[member][4] = 0;
                return;
            case 16:
                actionQueue[member][1] = 22;
                actionQueue[member][4] = 0;
                return;
            case 19:
                actionQueue[member][1] = 21;
                actionQueue[member][4] = 0;
                break;
            default:
                break;
        }
    }

    private static boolean animTimeReached(int member, int ticks) {
        if (actionQueue[member][2] >= ticks) {
            return true;
        }
        return false;
    }

  private void setupCommand(int id, int rank, int mode, int slot) {
    // battleEffects columns: [0] sprite group, [1] frame set, [2] palette, [3] style, [4] spread
    // (0 one target, 1 each target in turn, 2 once over a side), [5] running rects, [6] mirror,
    // [7] flags, [8] target.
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
      // Phase 5000 is skill 36's second pass; its two slots swap frame sets and palettes.
      if (phase != 0x1388) {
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
    else if (phase == 0x1770 && actionParams[0] == 6) battleEffects[slot][2] = 1;
    else if (actionParams[0] == 0x0000000B) {
      playSound(1, 9);
    }
    // Whole-side targets get spread 2 for styles 0 and 1, and spread 1 otherwise.
    if (mode >= 0x1000) {
      if (battleEffects[slot][3] <= 1) battleEffects[slot][4] = 2;
      else battleEffects[slot][4] = 1;
    } else {
      battleEffects[slot][4] = 0;
    }
    // Styles 0 and 2 go up one frame set from rank 4 and two from rank 10. Spread 2 adds 3 more
    // for style 0 and 1 more for style 1.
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
    // costTable[group][frame set] flags: bit 0 mirrors the effect on members; 0x2, 0x4 and 0x8
    // flash black, white or magenta; 0x20 shakes; 0x40 draws the popups before the units.
    if (actionParams[0] == 0x43) {
      battleEffects[slot][7] = 1;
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
          commandRects[slot][0][2] = (short) (enemyStats[mode - 4][25] + spriteSizes[sprite] / 2);
          commandRects[slot][0][3]
              = (short) (enemyStats[mode - 4][26] + spriteSizes[sprite + 0x0006]);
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
              // Targets start 7 ticks apart: three members begin after 7, 14 and 21 ticks.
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
              commandRects[slot][count][2] = (short) (enemyStats[row][25] + spriteSizes[sprite] / 2);
              commandRects[slot][count][3]
                  = (short) (enemyStats[row][26] + spriteSizes[sprite + 0x0006]);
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
        commandRects[slot][0][3] = (short) (Screen.screenWidth < Screen.screenHeight
            ? (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20
            : (Screen.screenHeight - 66 - 46 - 23 - 160) / 2 + 40);
        if (mode == 0x00002000) {
          commandRects[slot][0][2] = (short) (Screen.screenWidth < Screen.screenHeight ? 16
              : 5 + ((40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2
              + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)));
        }
        else {
          if (battleEffects[slot][6] == 1)
            commandRects[slot][0][2] = (short) (100 + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenWidth - 50)
                : (Screen.screenWidth - (50 + (40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2
                + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0))
                - 14 * (Screen.leftIconCount + Screen.rightIconCount))));
            else if (battleEffects[slot][0] == 0x1B && battleEffects[slot][1] == 0x05)
              commandRects[slot][0][2] = (short) (90);
            else {
            commandRects[slot][0][2] = (short) ((Screen.screenWidth - (Screen.screenWidth < Screen.screenHeight ? 50
                    : 50 + (40 - 14 * (Screen.leftIconCount + Screen.rightIconCount)) / 2
                    + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)
                    + 14 * (Screen.leftIconCount + Screen.rightIconCount)))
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
    Screen.openResource("fx", Screen.resourceRoot);
    if (slot == 0) {
      short sprite = battleEffects[slot][0];
      // Only slot 0 loads a sprite; slot 1 draws with the same one.
      spellEffect = GameScreen3.createIconGrid(69, sprite << 1, (sprite << 1) + 1);
      spellEffect.update(this);
    }
    if (hitEffect == null) {
      hitEffect = GameScreen3.createIconGrid(63, 2, 3);
    }
    Screen.finishLoading();
  }

  private void aimHitEffect(boolean front, boolean force) {
    // Unless forced, a hand that landed no hits shows no effect.
    if (!force && ((front && actionData[2] == 0) || (!front && actionData[11] == 0))) {
      return;
    }
    // Position of the acting unit
    if (actionData[0] <= 3) {
      cursorData[0] = (short) (GameScreen3.equipmentAttribute(11, GameScreen3.party.members[actionData[0]], front)
          + baseX);
      cursorData[1] = (short) equipmentAttribute(12, GameScreen3.party.members[actionData[0]], front);
    }
    else {
      short sprite = enemyKinds[enemyStats[actionData[0] - 4][27]][0];
      cursorData[0] = enemyTable[sprite * 25 + 23];
      cursorData[1] = enemyTable[sprite * 25 + 24];
    }
    // Position of the target
    if (actionData[1] <= 3) {
      if (actionData[0] <= 3) {
        if (equipmentAttribute(0, GameScreen3.party.members[actionData[0]], front) == 7) cursorData[4]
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
        if (equipmentAttribute(0, GameScreen3.party.members[actionData[0]], front) == 7) cursorData[4]
            = (short) (enemyStats[actionData[1] - 4][25] + spriteSizes[sprite] - 5);
        else cursorData[4]
            = (short) (enemyStats[actionData[1] - 4][25] + spriteSizes[sprite] / 2);
      }
      else {
        cursorData[4] = (short) (enemyStats[actionData[1] - 4][25]
            + spriteSizes[sprite] / 2);
      }
      cursorData[5] = (short) (enemyStats[actionData[1] - 4][26]
          + spriteSizes[sprite + 6] / 2);
    }
    cursorData[2] = 1;
    cursorData[3] = 0;
    cursorData[6] = (short) actionData[1];
    // A strong hit flashes the battle area white for one frame.
    if ((front && actionData[10] == 1) || (!front && actionData[19] == 1)) {
      dirty = true;
    }
    hitEffect.update(this);
  }

  private static void initQueueEntry(int index) {
    overlays[index][0] = (short) index;
    overlays[index][1] = 1;
    overlays[index][2] = 0;
    overlays[index][3] = (short) spriteSizes[enemyKinds[enemyStats[index][27]][3] + 6];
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
    flashState[1] = 1;
    flashState[2] = 0;
  }

  private static int getRangeWeight(int id) {
    int weight = 0;
    // Ids 18-29 weigh 1 (own side); 22 and 24 weigh 3 (own side, fallen allowed); all others weigh
    // 4 (the enemy side).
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
    // Item type [6]: 0 or 3 means no battle use, 1 an effectTable row taken from [7], and anything
    // else a weapon row (id - 48). Fills skillRates 1-7; 255 marks no effect.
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
      short effectIndex = weaponTable[entryIndex * 13 + 8];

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
  private static int skillLevelOf(SpriteTables table, int key) {
    int index = 0;
    while (index < table.skills.length) {
      if (key == table.skills[index]) break;
      index++;
    }
    return table.skillLevels[index] >> 8;
  }

  private static int computeDamage() {
    int base = attackLevel() - defenseLevel();
    if (base < 0) base = 0;
    int damage = calcDamage(base + actionParams[2], actionParams[4], 0);
    // When the skill's [5] shares a bit with the target's [19] the damage doubles; when it shares
    // one with the target's [18] the damage halves.
    if ((actionParams[5] & actionParams[11]) != 0) damage <<= 1;
    if ((actionParams[5] & actionParams[10]) != 0) damage /= 2;
    return damage;
  }

  private static int computeRoll() {
    int roll = attackLevel();
    return calcDamage(roll + actionParams[2], actionParams[4], 0);
  }

  private static void clampHp(short[] stats) {
    if (stats[2] < 0) {
      stats[2] = 0;
      return;
    }
    if (stats[1] == 0) {
      if (stats[2] > party.members[stats[0]].hpMp[1]) stats[2] = party.members[stats[0]].hpMp[1];
    } else {
      if (stats[2] > enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 2]) stats[2]
          = enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 2];
    }
  }

  private static void clampMp(short[] stats) {
    if (stats[3] < 0) {
      stats[3] = 0;
      return;
    }
    if (stats[1] == 0) {
      if (stats[3] > party.members[stats[0]].hpMp[3]) stats[3] = party.members[stats[0]].hpMp[3];
    } else {
      if (stats[3] > enemyTable[enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 3]) stats[3] = enemyTable[
          enemyKinds[enemyStats[stats[0] - 4][27]][0] * 25 + 3];
    }
  }

  private static int attackingHands(SpriteTables table) {
    int hitA = equipmentAttribute(0, table, true);
    int hitB = equipmentAttribute(0, table, false);
    if (hitA == 7) return 1;
    if (hitB == 7) return 16;
    if (hitA + hitB == 0) return 1;
    if (hitA == 0) return 16;
    if (hitB == 0) return 1;
    return 17;
  }

  private static void loadActionParams(short[] stats) {
    int flag = 0;
    actionParams[7] = stats[14];
    if (stats[1] == 0) {
      short sprite;
      if ((sprite = stats[21]) <= 40) {
        loadStats(sprite);
        actionParams[0] = (short) sprite;
        actionParams[1] = skillTable[actionParams[0] * 12 + 3];
        actionParams[2] = (short) skillLevelOf(party.members[stats[0]], sprite);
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
      // Member skills 1-20 add [34] over the gear value [36] to the power, and half of [34] to the
      // range (max 255). Skills 21-40 use [35] the same way. Example: [34] 30, [36] 10 and base
      // power 5 give 25.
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
      // Items, and enemy rows up to 72, always count as two or more targets.
      if (flag != 0) amount = 2;
      // With two or more targets, power [3] is halved and range [4] quartered. Example: 40 / 20
      // becomes 20 / 5.
      if (amount >= 2) {
        actionParams[3] /= 2;
        actionParams[4] /= 4;
      }
    }
  }

  private static void loadTargetParams(short[] stats) {
    actionParams[8] = stats[11];
    actionParams[9] = stats[12];
    actionParams[10] = stats[18];
    actionParams[11] = stats[19];
    actionParams[12] = stats[14];
  }

    // Applies the current skill effect (type in skillParams[1]) from the caster to the target.
    private void applyEffect(short[] caster, short[] target) {
        // A [23] value set by case 22 stops skills 1-20 whose power is below it. A skill at or
        // above it removes the block along with bit 2 of [39].
        if (GameScreen3.actionParams[0] <= 20 && (target[39] & 2) == 2) {
            if (target[23] > GameScreen3.actionParams[2]) {
                setDamagePopup(target, 0, 3, 0, 0);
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

        // An enemy whose [30] shares a bit with the skill's [5] is healed by the skill instead.
        if (target[1] == 1 && (target[30] & GameScreen3.actionParams[5]) != 0) {
            int heal = computeRoll();
            target[2] += heal;
            clampHp(target);
            setDamagePopup(target, 0, 1, heal, 0);
        } else {
            switch (GameScreen3.actionParams[1]) {
                case 1:
                    dealDamage(target);
                    break;
                case 2: {
                    if (target[1] == 1 && (enemyKinds[target[27]][2] & 128) != 0) {
                        int damage = computeDamage();
                        target[2] -= damage;
                        clampHp(target);
                        setDamagePopup(target, 0, 0, damage, 0);
                        return;
                    }

                    int heal = computeRoll();
                    target[2] += heal;
                    clampHp(target);
                    setDamagePopup(target, 0, 1, heal, 0);
                    break;
                }
                case 3:
                    applyDeathStatus(target);
                    break;
                case 4:
                    if (GameScreen3.attackLevel() - GameScreen3.defenseLevel() > 0) {
                        target[15] |= GameScreen3.actionParams[6];
                        if (target[1] == 1 && (target[15] & 32) != 0) {
                            target[2] = 0;
                        }
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                case 5: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin > 0) {
                        int speed = 20 - margin;
                        if (speed < 1) {
                            speed = 1;
                        }

                        // Case 5 lowers speed [20] to 20 - margin (at least 1), and only if that
                        // is lower than now. This costs tries on every attack. Example: margin 5
                        // gives 15, which is 5 fewer tries.
                        if (speed >= target[20]) {
                            setDamagePopup(target, 0, 3, 0, 0);
                            return;
                        }

                        target[20] = (short) speed;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 16;
                        }
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 6: {
                    int power = GameScreen3.attackLevel();
                    if (power > 0) {
                        // Case 6 raises [20] to power + 20, and only if that is higher than now.
                        int speed = power + 20;
                        if (speed <= target[20]) {
                            setDamagePopup(target, 0, 3, 0, 0);
                            return;
                        }

                        target[20] = (short) speed;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 64;
                        }
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 7: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin > 0) {
                        // [22] feeds the flee chance in state 1, capped at 255.
                        target[22] += margin * GameScreen3.actionParams[4];
                        if (target[22] > 255) {
                            target[22] = 255;
                        }
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 8: {
                    int count = GameScreen3.skillLevel() + 1;
                    if (count > 8) {
                        count = 8;
                    }

                    // Case 8 clears up to level + 1 of the high status bits, lowest first, and
                    // writes the result to [15]. A fallen (0x8000) target raised this way gets 1
                    // HP.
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
                            setDamagePopup(target, 0, 3, 0, 0);
                        }
                    } else if ((target[14] & '\u8000') != 0) {
                        if ((remaining & '\u8000') == 0) {
                            target[2] = 1;
                            setDamagePopup(target, 0, 1, 1, 0);
                            target[21] = 255;
                        } else {
                            setDamagePopup(target, 0, 3, 0, 0);
                        }
                    }

                    int updated = remaining + (target[14] & 255);
                    if (target[14] == updated) {
                        setDamagePopup(target, 0, 3, 0, 0);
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

                        // 200 is 0xC8: curing 0x80, 0x40 or 0x08 also cancels the target's action.
                        if ((cured & 200) != 0) {
                            target[21] = 255;
                        }

                        if (cured == 0) {
                            setDamagePopup(target, 0, 3, 0, 0);
                            return;
                        }

                        target[15] = (short) ((target[14] & '\uff00') + (bits & 255));
                    }
                    break;
                }
                case 10: {
                    int level = GameScreen3.skillLevel();
                    if (level == 0) {
                        setDamagePopup(target, 0, 3, 0, 0);
                        return;
                    }

                    int amount = level * GameScreen3.actionParams[4];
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
                        setDamagePopup(target, 0, 3, 0, 0);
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

                    // attackingHands returns 1 for the main hand, 16 for the off hand and 17 for
                    // both. Enemies count as main hand only.
                    int flags = target[1] == 1 ? 1 : attackingHands(GameScreen3.party.members[target[0]]);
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
                        cancelled = true;
                        setDamagePopup(target, 0, 3, 0, 0);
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
                        if (target[1] == 0 && attackingHands(GameScreen3.party.members[target[0]]) == 17) {
                            level <<= 1;
                        }

                        int value = target[9] + level;
                        if (value > 255) {
                            value = 255;
                            setDamagePopup(target, 0, 3, 0, 0);
                        }

                        target[9] = (short) value;
                        if (target[1] == 0) {
                            target[40] = 0;
                            target[37] = 256;
                        }
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 15: {
                    int value = target[11] + GameScreen3.skillLevel();
                    if (value > 255) {
                        value = 255;
                        setDamagePopup(target, 0, 3, 0, 0);
                    } else if (target[1] == 0) {
                        target[40] = 0;
                        target[37] = 8;
                    }

                    target[11] = (short) value;
                    break;
                }
                case 16: {
                    if (target[1] == 1 && (enemyKinds[target[27]][2] & 128) != 0) {
                        applyDeathStatus(target);
                        return;
                    }

                    if ((target[14] & '\u8000') == 0) {
                        setDamagePopup(target, 0, 3, 0, 0);
                        return;
                    }

                    target[15] &= 32767;
                    target[21] = 255;
                    int shift = caster[24] >= 4096 ? 1 : 0;
                    short maxHp;
                    if (target[1] == 1) {
                        maxHp = GameScreen3.enemyTable[enemyKinds[enemyStats[target[0] - 4][27]][0] * 25 + 2];
                    } else {
                        maxHp = GameScreen3.party.members[target[0]].hpMp[1];
                    }

                    // Revived HP is max / (17 - power) plus a random part below max / 16 + 1; both
                    // are halved on whole-side casts. Example: max 160 and power 1 on one target
                    // give 10 to 20.
                    int base = maxHp / (17 - GameScreen3.actionParams[2]) >> shift;
                    int random = GameScreen3.randomRange(0, '\uffff');
                    int spread = (maxHp / 16 >> shift) + 1;
                    int revived = base + random % spread;
                    if (revived > maxHp) {
                        revived = maxHp;
                    } else if (revived == 0) {
                        revived = 1;
                    }

                    target[2] = (short) revived;
                    setDamagePopup(target, 0, 1, revived, 0);
                    break;
                }
                case 17: {
                    int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
                    if (margin < 0) {
                        margin = 0;
                    }

                    short previous = target[3];
                    // MP is divided by margin + 1, so a margin of 3 leaves a quarter.
                    target[3] = (short) (target[3] / (margin + 1));
                    setDamagePopup(target, 0, 4, previous - target[3], 0);
                    break;
                }
                case 18:
                    if (caster[0] != target[0]) {
                        if (GameScreen3.attackLevel() - GameScreen3.defenseLevel() > 0) {
                            short casterMaxHp = caster[1] == 1 ? GameScreen3.enemyTable[enemyKinds[enemyStats[caster[0] - 4][27]][0] * 25 + 2] : GameScreen3.party.members[caster[0]].hpMp[1];
                            short casterMaxMp = caster[1] == 1 ? GameScreen3.enemyTable[enemyKinds[enemyStats[caster[0] - 4][27]][0] * 25 + 3] : GameScreen3.party.members[caster[0]].hpMp[3];
                            short targetMaxHp = target[1] == 1 ? GameScreen3.enemyTable[enemyKinds[enemyStats[target[0] - 4][27]][0] * 25 + 2] : GameScreen3.party.members[target[0]].hpMp[1];
                            short targetMaxMp = target[1] == 1 ? GameScreen3.enemyTable[enemyKinds[enemyStats[target[0] - 4][27]][0] * 25 + 3] : GameScreen3.party.members[target[0]].hpMp[3];
                            // Case 18 swaps HP and MP between caster and target, each capped by
                            // its new owner's maximum.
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
                            setDamagePopup(caster, 0, 5, 0, 0);
                            return;
                        }

                        if (!swapDone) {
                            setDamagePopup(caster, 0, 3, 0, 0);
                        }

                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                case 19: {
                    int amount = computeDamage();
                    int reversed = 0;
                    if (target[1] == 1 && (enemyKinds[target[27]][2] & 128) != 0) {
                        reversed = 1;
                    }

                    if (reversed != 0) {
                        // Kind flag 128 reverses the drain: the target gains twice the amount,
                        // capped by the caster's own HP. applyDrainResult then takes absorbedTotal
                        // from the caster.
                        int gained = amount << 1;
                        if (caster[2] < gained) {
                            gained = caster[2];
                        }

                        absorbedTotal += gained;
                        target[2] += gained;
                        clampHp(target);
                        setDamagePopup(target, 0, 1, gained, 0);
                        return;
                    }

                    if (target[2] < amount) {
                        amount = target[2];
                    }

                    drainedTotal += amount;
                    target[2] -= amount;
                    clampHp(target);
                    setDamagePopup(target, 0, 0, amount, 0);
                    break;
                }
                case 20: {
                    int amount = computeDamage();
                    int reversed = 0;
                    if (target[1] == 1 && (enemyKinds[target[27]][2] & 128) != 0) {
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
                        setDamagePopup(target, 0, 2, gained, 0);
                        return;
                    }

                    if (target[3] < amount) {
                        amount = target[3];
                    }

                    drainedTotal += amount;
                    target[3] -= amount;
                    clampHp(target);
                    setDamagePopup(target, 0, 4, amount, 0);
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
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                }
                case 23:
                    if (GameScreen3.skillLevel() > 0) {
                        target[15] &= (GameScreen3.actionParams[6] << 8) + 255;
                    } else {
                        setDamagePopup(target, 0, 3, 0, 0);
                    }
                    break;
                case 24: {
                    int level = GameScreen3.skillLevel();
                    int power = GameScreen3.actionParams[2] + level;
                    if (target[1] == 1 && (GameScreen3.actionParams[5] & enemyKinds[target[27]][2]) != 0) {
                        power = 0;
                    }

                    int damage = GameScreen3.calcDamage(power, GameScreen3.actionParams[4], 0);
                    if (target[1] == 1 && (GameScreen3.actionParams[6] & enemyKinds[target[27]][2]) != 0) {
                        damage <<= 1;
                    }

                    target[2] -= damage;
                    clampHp(target);
                    setDamagePopup(target, 0, 0, damage, 0);
                    break;
                }
                case 25: {
                    int hit = 0;
                    if (target[1] == 1 && (enemyKinds[target[27]][2] & 128) != 0) {
                        int damage = computeDamage();
                        target[2] -= damage;
                        clampHp(target);
                        hit = 1;
                        setDamagePopup(target, 0, 0, damage, 0);
                    }

                    if (hit == 0) {
                        setDamagePopup(target, 0, 3, 0, 0);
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
                            maxHp = GameScreen3.enemyTable[enemyKinds[enemyStats[target[0] - 4][27]][0] * 25 + 2];
                            maxMp = GameScreen3.enemyTable[enemyKinds[enemyStats[target[0] - 4][27]][0] * 25 + 3];
                        } else {
                            maxHp = GameScreen3.party.members[target[0]].hpMp[1];
                            maxMp = GameScreen3.party.members[target[0]].hpMp[3];
                        }

                        int hpGain = maxHp - target[2];
                        int mpGain = maxMp - target[3];
                        target[2] = maxHp;
                        target[3] = maxMp;
                        setDamagePopup(target, 0, 1, hpGain, 0);
                        setDamagePopup(target, 1, 2, mpGain, 10);
                    }
                    break;
                case 28: {
                    int total = 0;
                    boolean weakened = false;
                    int memberIndex = caster[0];
                    if (caster[24] >= 4096) {
                        if (caster[24] == 4096) {
                            weakened = countMembersWithoutFlag(49152) >= 2;
                        } else if (caster[24] == 8192) {
                            weakened = countLivingEnemies() >= 2;
                        }

                        if (caster[21] == 41) {
                            weakened = true;
                        }
                    }

                    int index;
                    for (index = 0; index < GameScreen3.party.members[memberIndex].weaponLevels.length; ++index) {
                        total += GameScreen3.party.members[memberIndex].weaponLevels[index] >> 8;
                    }

                    for (index = 0; index < GameScreen3.party.members[memberIndex].skillLevels.length; ++index) {
                        if (GameScreen3.party.members[memberIndex].skills[index] != 0) {
                            total += GameScreen3.party.members[memberIndex].skillLevels[index] >> 8;
                        }
                    }

                    // Power comes from the mean of all weapon and skill levels (empty skill slots
                    // add 0 but still count), times 1.5, squared, times the skill power, plus 100.
                    // It is quartered when weakened. Example: mean 4 becomes 6, then 36; power 2
                    // gives 72 and a range of 172, or 43 when weakened.
                    int power = total / (GameScreen3.party.members[memberIndex].weaponLevels.length + GameScreen3.party.members[memberIndex].skillLevels.length);
                    power = power * 15 / 10;
                    power *= power;
                    if (power == 0) {
                        power = 1;
                    }

                    power *= GameScreen3.actionParams[2];
                    int range = power + 100;
                    if (weakened) {
                        range /= 4;
                    }

                    int damage = GameScreen3.calcDamage(1, range, 0);
                    target[2] -= damage;
                    clampHp(target);
                    setDamagePopup(target, 0, 0, damage, 0);
                    break;
                }
                case 29: {
                    int damage = GameScreen3.calcDamage(GameScreen3.actionParams[2], GameScreen3.actionParams[4], target[13]);
                    target[2] -= damage;
                    clampHp(target);
                    setDamagePopup(target, 0, 0, damage, 0);
                    // Case 29 leaves the caster at 0 HP.
                    caster[2] = 0;
                    break;
                }
                case 30: {
                    int heal = computeRoll();
                    target[3] += heal;
                    clampMp(target);
                    setDamagePopup(target, 0, 2, heal, 0);
                    break;
                }
                case 31:
                    if (target[1] == 1) {
                        setDamagePopup(target, 0, 3, 0, 0);
                        return;
                    }

                    if (GameScreen3.actionParams[6] == 0) {
                        target[34] = GameScreen3.actionParams[5];
                        if (target[1] == 0) {
                            target[37] = 512;
                        }
                    } else {
                        target[35] = GameScreen3.actionParams[5];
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
        int damage = computeDamage();
        battler[2] -= damage;
        clampHp(battler);
        setDamagePopup(battler, 0, 0, damage, 0);
    }

    private static void applyDeathStatus(short[] battler) {
        int margin = GameScreen3.attackLevel() - GameScreen3.defenseLevel();
        int mask;
        if (margin > 0) {
            battler[15] |= GameScreen3.actionParams[6] << 8;
            if (battler[1] == 0) {
                mask = 32768;
            } else {
                mask = 57344;
            }

            if ((battler[15] & mask) != 0) {
                battler[2] = 0;
            }
        } else {
            setDamagePopup(battler, 0, 3, 0, 0);
        }

    }

    private static void raiseGuard(short[] battler) {
        int level = GameScreen3.skillLevel();
        int amount;
        if ((amount = level * GameScreen3.actionParams[4]) == 0) {
            setDamagePopup(battler, 0, 3, 0, 0);
        } else {
            int flags = battler[1] == 1 ? 1 : attackingHands(GameScreen3.party.members[battler[0]]);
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
        // Example: value 0x0350 is level 3 with progress 80. Adding 25 with threshold 100 gives
        // 105, which reaches the threshold, and the value becomes 0x0400; the 5 over is dropped.
        if ((low = amount + (values[slot] & 0xff)) >= threshold) {
            int level;
            if ((level = (values[slot] >> 8) + 1) > maxLevel) {
                // At the level cap the progress is parked at 99 (0x63). levelledUp stays false, so
                // no notice is shown.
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
        if (GameScreen3.actionParams[1] == 19 || GameScreen3.actionParams[1] == 20) {
            boolean highlighted = false;
            if (battler[1] == 0 && battler[24] == 4096 || battler[0] == battler[24]) {
                highlighted = true;
            }

            // The caster gets drained minus absorbed; a negative net shows as damage. Example: 20
            // + 10 drained and 16 absorbed gives +14.
            int net = drainedTotal - absorbedTotal;
            int kind;
            if (GameScreen3.actionParams[1] == 19) {
                kind = net >= 0 ? 1 : 0;
                battler[2] += net;
                clampHp(battler);
                if (highlighted) {
                    setDamagePopup(battler, 1, kind, Math.abs(net), 10);
                } else {
                    setDamagePopup(battler, 0, kind, Math.abs(net), 0);
                }
            } else if (GameScreen3.actionParams[1] == 20) {
                kind = net >= 0 ? 2 : 0;
                battler[3] += net;
                clampMp(battler);
                if (highlighted) {
                    setDamagePopup(battler, 1, kind, Math.abs(net), 10);
                } else {
                    setDamagePopup(battler, 0, kind, Math.abs(net), 0);
                }
            }

        }
    }

	  private static boolean addToInventory(final short[][] table, final short[] stack) {
          // Merges into an existing row up to 99 minus the equipped count. Anything left stays in
          // stack and false is returned. A new id takes the first row whose id is 0. The stack is
          // zeroed once stored, so the drop list shows what is left.
          for (int index = 0; index < table.length; ++index) {
              if (table[index][0] == stack[0]) {
                  table[index][1] += stack[1];
                  final short limit = (short)(99 - GameScreen3.getEquippedCount(stack[0]));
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
          // Each tint flag has its own colour, the same table updateUnits uses. Flag 256 returns
          // without tinting.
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
          if (GameScreen3.actionParams[0] == 67) {
              return;
          }
          if ((BattleMenu.battleEffects[0][7] & 0x2) != 0x0) {
              BattleMenu.fadeColor = 0;
              BattleMenu.fadeMode = 1;
          }
          else if ((BattleMenu.battleEffects[0][7] & 0x4) != 0x0) {
              BattleMenu.fadeColor = 16777215;
              BattleMenu.fadeMode = 1;
          }
          else {
              if ((BattleMenu.battleEffects[0][7] & 0x8) == 0x0) {
                  return;
              }
              BattleMenu.fadeColor = 16711935;
              BattleMenu.fadeMode = 1;
          }
          BattleMenu.alpha = 255;
          BattleMenu.fadeDir = 1;
      }

      private static String removeFormatCodes(final String text) {
          final int indexOf;
          // Drops the first '%' and the character after it: "A%1B" becomes "AB". Only the first
          // one is removed.
          if ((indexOf = text.indexOf(37)) == -1) {
              return text;
          }
          return new StringBuffer().append(text.substring(0, indexOf)).append(text.substring(indexOf + 2, text.length())).toString();
      }

      private static void startFadeOut(final int color) {
          BattleMenu.fadeMode = 2;
          BattleMenu.alpha = 255;
          BattleMenu.fadeColor = color;
      }

      private static void clearEnemyTints() {
          if (BattleMenu.enemyList == null) {
              return;
          }
          for (int index = 0; index < BattleMenu.groupCount; ++index) {
              BattleMenu.enemyList.cellColors[index] = 0;
          }
      }

      private static void tintMemberList() {
          if (BattleMenu.memberList == null) {
              return;
          }
          for (int index = 0; index < GameScreen3.party.memberCount; ++index) {
              int tint = 0;
              // Cell colours: 1 fallen, 3 low HP, 5 any status, 0 normal.
              if ((BattleMenu.memberStats[index][14] & 0xC000) != 0x0) {
                  tint = 1;
              }
              else if (BattleMenu.memberStats[index][41] == 1) {
                  tint = 3;
              }
              else if (BattleMenu.memberStats[index][14] != 0) {
                  tint = 5;
              }
              BattleMenu.memberList.cellColors[index * 3] = tint;
              BattleMenu.memberList.cellColors[index * 3 + 1] = tint;
              BattleMenu.memberList.cellColors[index * 3 + 2] = tint;
          }
      }

      private static void refreshCommandMenu() {
          if (BattleMenu.commandMenu == null) {
              return;
          }
          if (BattleMenu.currentCommand <= 3) {
              clearEnemyTints();
              BattleMenu.commandMenu.moveToEnd(BattleMenu.memberList);
          }
          else {
              tintMemberList();
              BattleMenu.commandMenu.moveToEnd(BattleMenu.enemyList);
          }
      }

      public final void syncIndex() {
          if (prevState != state || ((state == 2 || state == 17) && prevPhase != phase)) {
              layoutForState(state);
          }
          super.syncIndex();
      }

      static void layoutForState(final int screen) {
          GameScreen3.hoverWidget = 0;
          GameScreen3.pressedWidget = 0;
          GameScreen3.clearSelectionFlags();
          switch (screen) {
              case 2: {
                  switch (phase) {
                      case 500: {
                          GameScreen3.setLayout(1);
                          GameScreen3.addWidget(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - ((Screen.screenHeight > 300) ? 40 : 37) - 10) : (Screen.screenWidth - 40 - 10), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 4) - (10 + ((Screen.screenHeight > 300) ? 40 : 37))) : (Screen.screenHeight - 130 - 50), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37)) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37)) : 50, 8192L, 8192L, 0);
                          return;
                      }
                      case 600: {
                          GameScreen3.setLayout(1);
                          GameScreen3.addWidget(0, (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenWidth - ((Screen.screenHeight > 300) ? 40 : 37) - 10) : (Screen.screenWidth - 40 - 10), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 4) - (10 + ((Screen.screenHeight > 300) ? 40 : 37))) : (Screen.screenHeight - 130 - 50), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37)) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37)) : 50, 8192L, 8192L, 0);
                          return;
                      }
                      default: {
                          if (BattleMenu.phase >= 2) {
                              GameScreen3.setLayout(1);
                              GameScreen3.addWidget(0, (Screen.screenWidth < Screen.screenHeight) ? (0 + (Screen.screenWidth - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1))) : (Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1)) : (Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                              GameScreen3.selectTouchArea(GameScreen3.findWidget(8192L, 8192L));
                          }
                      }
                  }
                  break;
              }
              case 16: {
                  GameScreen3.setLayout(1);
                  GameScreen3.addWidget(0, 0, Screen.screenHeight - 66 - ((Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 50), Screen.screenWidth, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37)) : 50, 20512L, 20512L, 83);
                  break;
              }
              case 3: {
                  switch (targetFlags) {
                      default: {
                          int index = 0;
                          BattleMenu.scratchIndex = 0;
                          BattleMenu.battleMode = 0;
                          if ((BattleMenu.targetFlags & 0x10) != 0x0) {
                              GameScreen3.setLayout(5);
                          }
                          else {
                              // Widget ids follow unit ids: 0-3 members, 4 + index for enemies,
                              // then the back button.
                              GameScreen3.setLayout(BattleMenu.enemyCount + 4 + 1);
                          }
                          // party member areas
                          while (index < 4) {
                              if ((BattleMenu.targetFlags & 0x1) != 0x0 || (BattleMenu.memberStats[index][14] & 0x8000) == 0x0) {
                                  if (index <= GameScreen3.party.memberCount - 1) {
                                      final int x = BattleMenu.memberStats[index][25] - (((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) - 17 >> 1);
                                      final int y = BattleMenu.memberStats[index][26] - (((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) - 23 >> 1);
                                      int extra = 0;
                                      GameScreen3.addWidget(index, x, y - ((Screen.screenWidth < Screen.screenHeight) ? 0 : 5), (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, 20512L, 20512L, 0);
                                  }
                              }
                              ++index;
                          }
                          if ((BattleMenu.targetFlags & 0x10) != 0x0) {
                              GameScreen3.addWidget(index, (Screen.screenWidth < Screen.screenHeight) ? (0 + (Screen.screenWidth - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1))) : (Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1)) : (Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                              break;
                          }
                          for (int enemyIndex = 0; enemyIndex < BattleMenu.enemyCount; ++enemyIndex) {
                              if ((BattleMenu.enemyStats[enemyIndex][14] & 0x8000) == 0x0 && BattleMenu.scratchIndex <= BattleMenu.enemyStats[enemyIndex][29]) {
                                  BattleMenu.scratchIndex = BattleMenu.enemyStats[enemyIndex][29];
                              }
                          }
                          // enemy areas, only the front rows unless all are targetable
                          for (int enemyIndex = 4; enemyIndex < 4 + BattleMenu.enemyCount; ++enemyIndex) {
                              final int slot = enemyIndex - 4;
                              // Unless bit 2 is set, only enemies at most one column behind the
                              // highest living column are touch targets.
                              if ((BattleMenu.enemyStats[slot][14] & 0x8000) == 0x0 && ((BattleMenu.targetFlags & 0x2) != 0x0 || BattleMenu.enemyStats[slot][29] >= BattleMenu.scratchIndex - 1)) {
                                  final short kind = BattleMenu.enemyKinds[BattleMenu.enemyStats[slot][27]][3];
                                  final int width = BattleMenu.spriteSizes[kind];
                                  final int height = BattleMenu.spriteSizes[kind + 6];
                                  GameScreen3.addWidget(enemyIndex, BattleMenu.enemyStats[slot][25], BattleMenu.enemyStats[slot][26], width, height, 20512L, 20512L, 0);
                              }
                          }
                          GameScreen3.addWidget(index + BattleMenu.enemyCount, (Screen.screenWidth < Screen.screenHeight) ? (0 + (Screen.screenWidth - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1))) : (Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1)) : (Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                          break;
                      }
                      case 8: {
                          int n = 0;
                          if (BattleMenu.battleMode == 2) {
                              GameScreen3.setLayout(4 + BattleMenu.enemyCount + 1 + 4);
                              for (n = 4; n < 4 + BattleMenu.enemyCount; ++n) {
                                  final int slot = n - 4;
                                  if ((BattleMenu.enemyStats[slot][14] & 0x8000) == 0x0) {
                                      final short kind = BattleMenu.enemyKinds[BattleMenu.enemyStats[slot][27]][3];
                                      final int width = BattleMenu.spriteSizes[kind];
                                      final int height = BattleMenu.spriteSizes[kind + 6];
                                      GameScreen3.addWidget(n, BattleMenu.enemyStats[slot][25], BattleMenu.enemyStats[slot][26], width, height, 20512L, 20512L, 0);
                                  }
                              }
                          }
                          else if (BattleMenu.battleMode == 1) {
                              GameScreen3.setLayout(5);
                              for (n = 0; n < 4; ++n) {
                                  if ((BattleMenu.memberStats[n][14] & 0x8000) == 0x0) {
                                      if (n <= GameScreen3.party.memberCount - 1) {
                                          final int x = BattleMenu.memberStats[n][25] - (((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) - 17 >> 1);
                                          final int y = BattleMenu.memberStats[n][26] - (((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) - 23 >> 1);
                                          int extra = 0;
                                          GameScreen3.addWidget(n, x, y - ((Screen.screenWidth < Screen.screenHeight) ? 0 : 5), (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, 20512L, 20512L, 0);
                                      }
                                  }
                              }
                          }
                          GameScreen3.addWidget(n, (Screen.screenWidth < Screen.screenHeight) ? (0 + (Screen.screenWidth - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1))) : (Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight) ? (Screen.screenHeight - 66 - (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1)) : (Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 50, (Screen.screenWidth < Screen.screenHeight) ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 1) : 66, 8192L, 8192L, 0);
                          break;
                      }
                  }
                  break;
              }
              case 17: {
                  switch (phase) {
                      case 1: {
                          GameScreen3.setLayout(1);
                          GameScreen3.addWidget(0, 5, 0 + (Screen.screenWidth < Screen.screenHeight ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 2) : 90) - 5 - (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight > 300) ? 40 : 37) : 40), Screen.screenWidth - 10, (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, 20512L, 20512L, -2147483565);
                          return;
                      }
                      case 2: {
                          // the drop screen's menus take the pointer themselves: the Next before it goes
                          GameScreen3.setLayout(0);
                          return;
                      }
                      default: {
                          break;
                      }
                      case 3: {
                          GameScreen3.setLayout(1);
                          GameScreen3.addWidget(0, Screen.screenWidth - ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) - 5, 0 + (Screen.screenWidth < Screen.screenHeight ? (10 + ((Screen.screenHeight > 300) ? 40 : 37) * 2) : 90) - 5 - (Screen.screenWidth < Screen.screenHeight ? ((Screen.screenHeight > 300) ? 40 : 37) : 40), (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, (Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40, 8192L, 8192L, Integer.MIN_VALUE);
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
                  if (Screen.pointerEvent == 3 && (BattleMenu.battleMode == 2 || BattleMenu.battleMode == 1) && GameScreen3.touchedWidget == -1 && (BattleMenu.targetFlags & 0x8) == 0x0) {
                      BattleMenu.battleMode = 0;
                  }
                  if (GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < 4) {
                      if (BattleMenu.battleMode == 2) {
                          BattleMenu.battleMode = 0;
                      }
                      BattleMenu.currentCommand = GameScreen3.touchedWidget;
                  }
                  else if (GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < 4 + BattleMenu.enemyCount) {
                      if (BattleMenu.battleMode == 1) {
                          BattleMenu.battleMode = 0;
                      }
                      if ((BattleMenu.targetFlags & 0x10) == 0x0) {
                          BattleMenu.currentCommand = GameScreen3.touchedWidget;
                      }
                      else if (GameScreen3.touchedWidget >= 0 && GameScreen3.touchedWidget < 4) {
                          BattleMenu.currentCommand = GameScreen3.touchedWidget;
                      }
                  }
                  // a long horizontal drag switches between enemy and party targets
                  final int dragDistance = GameScreen3.dragX * GameScreen3.dragX + GameScreen3.dragY * GameScreen3.dragY;
                  // A squared drag length over 2 × row² means a drag longer than about 1.41 rows,
                  // or 57 px with 40-px rows. A left drag selects all enemies and a right drag the
                  // whole party.
                  if ((BattleMenu.targetFlags & 0x2) != 0x0 && dragDistance > 2 * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) && GameScreen3.dragX < 0 && (BattleMenu.targetFlags & 0x8) == 0x0) {
                      if (BattleMenu.currentCommand < 4) {
                          BattleMenu.currentCommand = findFrontmostEnemy() + 4;
                      }
                      BattleMenu.battleMode = 2;
                  }
                  else if ((BattleMenu.targetFlags & 0x2) != 0x0 && dragDistance > 2 * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) * ((Screen.screenWidth < Screen.screenHeight) ? ((Screen.screenHeight > 300) ? 40 : 37) : 40) && GameScreen3.dragX > 0 && (BattleMenu.targetFlags & 0x8) == 0x0) {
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
              BattleMenu.groupSprites[index] = null;
              GameScreen3.releaseCache(index + 64);
          }
          BattleMenu.weaponSprites = null;
          GameScreen3.releaseCache(62);
          BattleMenu.hitEffect = null;
          GameScreen3.releaseCache(63);
          BattleMenu.spellBanner = null;
          GameScreen3.releaseCache(70);
          BattleMenu.spellEffect = null;
          GameScreen3.releaseCache(69);
          GameScreen3.releaseCache(9);
          GameScreen3.releaseCache(50);
          System.gc();
      }

      private static void drawStripes(final Graphics graphics, final int color) {
          graphics.setColor(color);
          // The spacing is screenHeight / 16 + 1, made odd: 320 gives 21, and 304 gives 20, which
          // becomes 21. Stripes start half a gap down and grow by 2 each paint. Once a stripe is
          // wider than the gap, the screen is covered.
          int stripeY = ((Screen.screenHeight / 16 + 1) % 2 == 0) ? (Screen.screenHeight / 16 + 2) : (Screen.screenHeight / 16 + 1);
          final int spacing = ((Screen.screenHeight / 16 + 1) % 2 == 0) ? (Screen.screenHeight / 16 + 2) : (Screen.screenHeight / 16 + 1);
          stripeY = stripeY / 2;
          while (stripeY <= Screen.screenHeight + spacing / 2) {
              graphics.fillRect(0, stripeY - GameScreen3.transitionStep / 2, Screen.screenWidth, GameScreen3.transitionStep + 1);
              stripeY += spacing;
          }
          GameScreen3.transitionStep += 2;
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
          GameScreen3.memberIcons = null;
          GameScreen3.releaseCache(54);
          GameScreen3.windowImage = null;
          GameScreen3.releaseCache(57);
          GameScreen3.iconImage = null;
          GameScreen3.releaseCache(58);
          System.gc();
      }

    public final void paint(Graphics gr)
    {
        if (state == 19)
            return;
        if (state == 17)
        {
            if (phase == 0)
                return;
            itemList.paint(gr);
            GameScreen3.drawPanel(gr, 0, (Screen.screenHeight - 38), Screen.screenWidth, 38);

            // The text id is 306 plus the item's description column; 306 alone means nothing is
            // shown.
            int textId = 306;
            if (dropList.focused)
                textId += GameScreen3.itemTable[(drops[dropList.selectedIndex][0] << 3) + 1];
            else if (bagList.focused)
                textId += GameScreen3.itemTable[(GameScreen3.party.items[bagList.selectedIndex][0] << 3) + 1];

            if (textId != 306)
                GameScreen3.drawTextBox(gr, Screen.getText(textId), 0, (Screen.screenHeight - 38), Screen.screenWidth, 38, 3);
            if (selectedSlot != -1)
            {
                GameScreen3.drawPanel(gr, 0, 0, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40)) : 90);
                GameScreen3.drawSprite(gr, selectedSlot, 0, 0, Screen.screenWidth, Screen.screenWidth < Screen.screenHeight ? (10 + 2 * (Screen.screenHeight <= 300 ? 37 : 40)) : 90, 17);
            }

            GameScreen3.drawOverlay(gr, true);
            if (fadeMode == 2)
                drawStripes(gr, fadeColor);
            return;
        }

        gr.setColor(0);
        gr.fillRect(0, Screen.screenHeight - 66, Screen.screenWidth, Screen.screenHeight - (Screen.screenHeight - 66));
        GameScreen3.drawImageRegion(gr, GameScreen3.backdrop, 0, 0, GameScreen3.backdrop.getWidth() - Screen.screenWidth >> 1, 0, Screen.screenWidth, Screen.screenHeight - 66);
        if (dirty)
        {
            gr.setColor(16777215);
            gr.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight - 66);
            dirty = false;
        }
        // Full-screen colour flash while an effect popup is running
        if ((battleEffects[0][7] & 14) != 0)
        {
            boolean popupShown = false;
            for (int slot = 0; slot < commandRects[0].length; slot++)
            {
                if (commandRects[0][slot][0] == 1)
                {
                    popupShown = true;
                    break;
                }
            }
            if (popupShown && fadeDir == 3)
            {
                if ((battleEffects[0][7] & 2) != 0)
                    gr.setColor(0);
                else if ((battleEffects[0][7] & 4) != 0)
                    gr.setColor(16777215);
                else
                    gr.setColor(16711935);
                gr.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight - 66);
            }
        }
        if ((battleEffects[0][7] & 64) != 0)
            drawPopups(gr);
        if (battleEffects[0][0] == 3 && (battleEffects[0][1] == 2 || battleEffects[0][1] == 5))
        {
            gr.setClip(0, 0, Screen.screenWidth, (Screen.screenHeight - 66));
            if (commandRects[0][0][0] != 0 && commandRects[0][0][1] >= 0)
            {
                spellEffect.setPalette(0);
                if (battleEffects[0][1] == 2)
                {
                    int targetX;
                    int targetY;
                    if (memberStats[currentActor][24] <= 3)
                    {
                        targetX = memberStats[memberStats[currentActor][24]][25] + 13;
                        targetY = memberStats[memberStats[currentActor][24]][26] + 23;
                    }
                    else
                    {
                        short size = enemyKinds[enemyStats[memberStats[currentActor][24] - 4][27]][3];
                        targetX = enemyStats[memberStats[currentActor][24] - 4][25] + spriteSizes[size] / 2;
                        targetY = enemyStats[memberStats[currentActor][24] - 4][26] + spriteSizes[size + 6];
                    }
                    spellEffect.drawFrame(gr, 16, commandRects[0][0][1], targetX, targetY);
                }
                else if (memberStats[currentActor][24] == 8192)
                {
                    spellEffect.drawFrame(gr, 17, commandRects[0][0][1], 0, 0);
                }
                else
                {
                    spellEffect.mirrorMode = 1;
                    spellEffect.drawFrame(gr, 17, commandRects[0][0][1],
                            Screen.screenWidth + (Screen.screenWidth < Screen.screenHeight ? 50
                            : 50 + ((40 - 14 * (Screen.rightIconCount + Screen.leftIconCount)) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0)) + 14 * (Screen.rightIconCount + Screen.leftIconCount)),
                            0);
                    spellEffect.mirrorMode = 0;
                }
            }
            gr.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        for (int unit = 0; unit < enemyCount; unit++)
            drawUnit(gr, unit, false);
        if (state == 18)
            if (phase == 0)
            {
                groupSprites[enemyStats[0][27]].setPalette(GameScreen3.enemyTable[enemyKinds[enemyStats[0][27]][0] * 25 + 22]);
                groupSprites[enemyStats[0][27]].draw(gr, 0, enemyStats[0][25], enemyStats[0][26]);
            }
            else if (phase == 1)
            {
                gr.setClip(enemyStats[0][25], enemyStats[0][26], 136, 80);
                groupSprites[enemyStats[0][27]].setPalette(GameScreen3.enemyTable[enemyKinds[enemyStats[0][27]][0] * 25 + 22]);
                groupSprites[enemyStats[0][27]].draw(gr, 0, portraitX + (frameCounter % 2 == 0 ? -2 : 2), portraitY);
                GameScreen3.restoreClip(gr);
            }
        for (int i = 0; i < GameScreen3.party.memberCount; i++)
        {
            GameScreen3.screenCache[GameScreen3.party.members[i].attributes[0] & 15].tick = 0;
            int drawX = memberStats[i][25];
            // Shake horizontally while a shaking effect is active
            if ((battleEffects[0][7] & 0x20) != 0 && commandRects[0][0][2] != 0 && (fadeDir == 3 || fadeDir == 0))
            {
                if (battleEffects[0][0] == 25 && battleEffects[0][1] == 5)
                {
                    if (commandRects[0][0][1] >= 15)
                    {
                        if (frameCounter % 2 == 0)
                            drawX += 2;
                        else
                            drawX -= 2;
                    }
                }
                else if (frameCounter % 2 == 0)
                    drawX += 2;
                else
                    drawX -= 2;
            }
            if ((memberStats[i][14] & 0x2000) != 0)
            {
                if (actionQueue[i][0] >= 7 && actionQueue[i][0] <= 12 && actionQueue[i][2] < 5)
                    weaponSprites.drawFrame(gr, 31, actionQueue[i][2], memberStats[i][25], memberStats[i][26]);
                GameScreen3.screenCache[9].setPalette(GameScreen3.party.members[i].attributes[0] & 15);
                if ((memberStats[i][14] & 0x4000) == 0)
                    if ((memberStats[i][39] & 0x100) == 256)
                        if (frameCounter % 4 < 2)
                            GameScreen3.screenCache[9].drawFrame(gr, actionQueue[i][1], actionQueue[i][2], drawX + 8, memberStats[i][26]);
                GameScreen3.screenCache[9].drawFrame(gr, actionQueue[i][1], actionQueue[i][2], drawX, memberStats[i][26]);
            }
            else
            {
                if (actionQueue[i][0] >= 7 && actionQueue[i][0] <= 9 && (memberStats[i][14] & 32) == 0)
                {
                    int weapon = GameScreen3.party.members[i].attributes[9] - '0';
                    weaponSprites.setPalette(GameScreen3.weaponTable[(weapon * 13 + 10)]);
                    if (GameScreen3.weaponTable[(weapon * 13)] == 7)
                        weaponSprites.drawFrame(gr, GameScreen3.weaponTable[(weapon * 13 + 9)], actionQueue[i][2], memberStats[i][25], memberStats[i][26]);
                    else
                        weaponSprites.drawFrame(gr, GameScreen3.weaponTable[(weapon * 13 + 9)] + baseX, actionQueue[i][2], memberStats[i][25], memberStats[i][26]);
                }
                else if (actionQueue[i][0] == 7)
                    weaponSprites.drawFrame(gr, 28, actionQueue[i][2], memberStats[i][25] + 4, memberStats[i][26] + 4);
                if ((memberStats[i][14] & 32) == 0)
                {
                    if (actionQueue[i][4] == 0)
                    {
                        if ((memberStats[i][14] & 0x4000) == 0)
                            if ((memberStats[i][39] & 0x100) == 256)
                                if (frameCounter % 4 < 2)
                                    GameScreen3.screenCache[GameScreen3.party.members[i].attributes[0] & 15].drawFrame(gr, 13 + actionQueue[i][1], actionQueue[i][2], drawX + 8, memberStats[i][26]);
                        GameScreen3.screenCache[GameScreen3.party.members[i].attributes[0] & 15].drawFrame(gr, 13 + actionQueue[i][1], actionQueue[i][2], drawX, memberStats[i][26]);
                    }
                    else
                    {
                        if ((memberStats[i][14] & 0x4000) == 0)
                            if ((memberStats[i][39] & 0x100) == 256)
                                if (frameCounter % 4 < 2)
                                    GameScreen3.screenCache[GameScreen3.party.members[i].attributes[0] & 15].draw(gr, actionQueue[i][3], memberStats[i][25] + 8, memberStats[i][26]);
                        GameScreen3.screenCache[GameScreen3.party.members[i].attributes[0] & 15].draw(gr, actionQueue[i][3], memberStats[i][25], memberStats[i][26]);
                    }
                }
                else
                {
                    GameScreen3.screenCache[50].setPalette(GameScreen3.party.members[i].attributes[0] & 15);
                    if (actionQueue[i][4] == 0)
                    {
                        if ((memberStats[i][14] & 0x4000) == 0)
                            if ((memberStats[i][39] & 0x100) == 256)
                                if (frameCounter % 4 < 2)
                                    GameScreen3.screenCache[50].drawFrame(gr, actionQueue[i][1], actionQueue[i][2], drawX + 4, memberStats[i][26]);
                        GameScreen3.screenCache[50].drawFrame(gr, actionQueue[i][1], actionQueue[i][2], drawX, memberStats[i][26]);
                    }
                    else
                    {
                        if ((memberStats[i][14] & 0x4000) == 0)
                            if ((memberStats[i][39] & 0x100) == 256)
                                if (frameCounter % 4 < 2)
                                    GameScreen3.screenCache[50].draw(gr, actionQueue[i][3], memberStats[i][25] + 4, memberStats[i][26]);
                        GameScreen3.screenCache[50].draw(gr, actionQueue[i][3], memberStats[i][25], memberStats[i][26]);
                    }
                }
                if (actionQueue[i][0] >= 10 && actionQueue[i][0] <= 12 && (memberStats[i][14] & 32) == 0)
                {
                    int weapon = GameScreen3.party.members[i].attributes[10] - '0';
                    weaponSprites.setPalette(GameScreen3.weaponTable[(weapon * 13 + 10)]);
                    if (GameScreen3.weaponTable[(weapon * 13)] == 7)
                        weaponSprites.drawFrame(gr, GameScreen3.weaponTable[(weapon * 13 + 9)], actionQueue[i][2], memberStats[i][25], memberStats[i][26]);
                    else
                        weaponSprites.drawFrame(gr, GameScreen3.weaponTable[(weapon * 13 + 9)] + baseX, actionQueue[i][2], memberStats[i][25], memberStats[i][26]);
                }
                else if (actionQueue[i][0] == 10)
                    weaponSprites.drawFrame(gr, 28, actionQueue[i][2], memberStats[i][25] + 4, memberStats[i][26] + 4);
            }
        }
        if (state == 5)
            if (phase >= 100 && phase <= 102)
                try
                {
                    hitEffect.setPalette(GameScreen3.equipmentAttribute(12, GameScreen3.party.members[currentActor], false));
                    hitEffect.drawFrame(gr, 24, 0, memberStats[currentActor][25] + 13, memberStats[currentActor][26] + 11);
                }
                catch (Exception ignored)
                {
                }
        if (bannerRect[1] != 0)
            spellBanner.drawFrame(gr, bannerRect[0], bannerRect[2], bannerRect[3], bannerRect[4]);
        if ((battleEffects[0][7] & 64) == 0)
            drawPopups(gr);
        if (cursorData[2] != 0)
        {
            hitEffect.setPalette(cursorData[1]);
            if (actionData[1] <= 3 && cursorData[0] != 24)
                hitEffect.drawFrameFlipped(gr, cursorData[0], cursorData[3], cursorData[4], cursorData[5], true);
            else
                hitEffect.drawFrame(gr, cursorData[0], cursorData[3], cursorData[4], cursorData[5]);
        }
        if (flashState[1] != 0)
        {
            short sprite = enemyStats[flashState[0]][27];
            if (flashState[2] % 2 == 0)
                groupSprites[sprite].setPalette(0);
            else
                groupSprites[sprite].setPalette(1);
            if (enemyStats[flashState[0]][40] != 0)
            {
                groupSprites[enemyStats[flashState[0]][27]].mirrorMode = 1;
                groupSprites[enemyStats[flashState[0]][27]].mirrorAxis = enemyStats[flashState[0]][40];
            }
            else
                groupSprites[enemyStats[flashState[0]][27]].mirrorMode = 0;
            groupSprites[sprite].draw(gr, 0, enemyStats[flashState[0]][25], enemyStats[flashState[0]][26]);
        }
        // Status icons: slots 0-3 are party members, 4-11 are enemies
        if (autoAdvance)
            for (int i = 0; i < 12; i++)
            {
                if (i <= 3)
                {
                    if (memberStats[i][17] != -1)
                    {
                        if (i < GameScreen3.party.memberCount)
                        {
                            int iconY;
                            if (actionQueue[i][1] == 11)
                                iconY = memberStats[i][26];
                            else
                                iconY = memberStats[i][26] - 4;
                            GameScreen3.statusSprite.drawFrame(gr, 9 + memberStats[i][17], animTick % 8, memberStats[i][25], iconY);
                        }
                    }
                }
                else if (enemyStats[i - 4][17] != -1)
                    GameScreen3.statusSprite.drawFrame(gr, enemyStats[i - 4][17], animTick % 8, enemyStats[i - 4][25], enemyStats[i - 4][26]);
            }

        for (int i = 1; i >= 0; i--)
            for (int popup = 0; popup < damagePopups[i].length; popup++)
                if (damagePopups[i][popup][1] != 0 && damagePopups[i][popup][2] >= 0)
                {
                    short[] text;
                    if (damagePopups[i][popup][0] != 3)
                        text = Screen.encodeText("" + damagePopups[i][popup][3]);
                    else
                        text = Screen.loadTextData(282);
                    short textX = damagePopups[i][popup][4];
                    if (damagePopups[i][popup][0] == 1)
                        Screen.setColor(2);
                    else if (damagePopups[i][popup][0] == 2)
                        Screen.setColor(4);
                    else if (damagePopups[i][popup][0] > 2)
                        Screen.setColor(5);
                    else
                        Screen.setColor(0);
                    Screen.drawText(gr, text, textX, damagePopups[i][popup][5], 33);
                }

        if (hitCountPopup[0] != 0)
        {
            Screen.setColor(5);
            short textX = hitCountPopup[3];
            if (hitCountPopup[2] == 1)
                GameScreen3.drawSpriteAt(gr, 283, textX, hitCountPopup[4], 33);
            else
            {
                Screen.setTextArg(23, "" + hitCountPopup[2]);
                GameScreen3.drawSpriteAt(gr, 284, textX, hitCountPopup[4], 33);
            }
        }
        // In landscape the message is hidden while a target is being chosen.
        if ((inputLock & 3) != 0 && (state != 3 || Screen.screenWidth <= Screen.screenHeight))
        {
            GameScreen3.drawPanel(gr, 0, 0, Screen.screenWidth, (10 + messageRows * 14));
            Screen.drawWrapped(gr, messageText, 5, 0, (Screen.screenWidth - 10), (10 + messageRows * 14), 0, 3);
        }
        drawOverlays(gr);
        if (state == 18)
            if (phase == 1)
                if (flashIndex < flashTimes.length)
                    if (flashTimes[flashIndex] == fadeLevel)
                    {
                        gr.setColor(16777215);
                        gr.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        flashIndex++;
                    }
        if (battleItems.visible)
        {
            GameScreen3.drawPanel(gr, 0, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - (10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40)) - 24) : (Screen.screenHeight - 130 - 24)), (Screen.screenWidth / 3), 24);
            GameScreen3.drawSprite(gr, 151, 0, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - (10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40)) - 24) : (Screen.screenHeight - 130 - 24)), (Screen.screenWidth / 3), 24, 3);
        }
        if (spellMenu.visible)
        {
            GameScreen3.drawPanel(gr, 0, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - (10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40)) - 24) : (Screen.screenHeight - 130 - 24)), (Screen.screenWidth / 3), 24);
            GameScreen3.drawSprite(gr, 152, 0, (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - (10 + 4 * (Screen.screenHeight <= 300 ? 37 : 40)) - 24) : (Screen.screenHeight - 130 - 24)), (Screen.screenWidth / 3), 24, 3);
        }
        if (Screen.screenWidth > Screen.screenHeight)
            if (GameScreen3.hintMode == 0 || state == 16)
                GameScreen3.drawPanel(gr, (Screen.screenWidth < Screen.screenHeight ? 0 + (Screen.screenWidth - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 50), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 66));
        if (Screen.screenWidth > Screen.screenHeight)
            GameScreen3.drawPanel(gr, (Screen.screenWidth < Screen.screenHeight ? 0 + (Screen.screenWidth - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 50), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 66));
        if (state == 2)
            if (phase >= 2)
                if (commandPanel.visible)
                    if (GameScreen3.softKeyFlags[GameScreen3.findWidget(8192L, 8192L)] != 1)
                        GameScreen3.drawPanel(gr, (Screen.screenWidth < Screen.screenHeight ? 0 + (Screen.screenWidth - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenWidth - 160 - 50 + 160), (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight - 66 - (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40))) : Screen.screenHeight - 66), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 50), (Screen.screenWidth < Screen.screenHeight ? (10 + 1 * (Screen.screenHeight <= 300 ? 37 : 40)) : 66));
        GameScreen3.drawOverlay(gr, true);
        // Target selection cursors
        if (menuMode == 2)
        {
            if (battleMode == 1)
            {
                if (frameCounter % 2 == 0)
                {
                    for (int member = 0; member < GameScreen3.party.memberCount; member++)
                        GameScreen3.cursorIcons.draw(gr, 6, memberStats[member][25] - 12, memberStats[member][26] + 3);
                }
                refreshStatsText();
                for (int member = 0; member < GameScreen3.party.memberCount; member++)
                    memberList.cellColors[member * 3] = 2;
            }
            else if (battleMode == 2)
            {
                clearEnemyTints();
                if (frameCounter % 2 == 0)
                {
                    for (int unit = 0; unit < enemyCount; unit++)
                    {
                        short size = enemyKinds[enemyStats[unit][27]][3];
                        if ((enemyStats[unit][14] & 0x8000) == 0)
                        {
                            GameScreen3.cursorIcons.draw(gr, 7, enemyStats[unit][25] + spriteSizes[size] - 5, enemyStats[unit][26] + (spriteSizes[size + 6] - 16 >> 1));
                        }
                    }
                }
                for (int group = 0; group < groupCount; group++)
                    if (enemyKinds[group][1] > 0)
                        markSlot(group, 2);
            }
            else if (currentCommand <= 3)
            {
                GameScreen3.cursorIcons.draw(gr, 6, memberStats[currentCommand][25] - 12, memberStats[currentCommand][26] + 3);
                tintMemberList();
                memberList.cellColors[3 * currentCommand] = 2;
            }
            else
            {
                clearEnemyTints();
                short size = enemyKinds[enemyStats[currentCommand - 4][27]][3];
                GameScreen3.cursorIcons.draw(gr, 7, enemyStats[currentCommand - 4][25] + spriteSizes[size] - 5, enemyStats[currentCommand - 4][26] + (spriteSizes[size + 6] - 16 >> 1));
                markSlot(enemyStats[currentCommand - 4][27], 2);
            }
        }
        commandMenu.paint(gr);
        if ((fadeMode == 2) || (state == 18 && phase == 1 && fadeStep <= 0))
            drawStripes(gr, fadeColor);
    }

    // Highlights the enemy menu row of the given sprite group; rows count only groups still alive
    private static void markSlot(int targ, int mark)
    {
        if (enemyList == null)
            return;
        int idx = 0;
        for (int i = 0; i < groupCount; i++)
            if (i == targ)
                break;
            else if (enemyKinds[i][1] > 0)
                idx++;
        enemyList.cellColors[idx] = 2;
    }

    private static void drawPopups(Graphics gr)
    {
        gr.setClip(0, 0, Screen.screenWidth, (Screen.screenHeight - 66));
        if (GameScreen3.actionParams[0] == 16 && countdownAnim != -1 && (phase != 7000 || phase == 7000 && frameCounter % 2 == 0))
        {
            if (countdownTarget <= 3 || countdownTarget == 4096)
            {
                spellEffect.mirrorMode = 1;
                spellEffect.mirrorAxis = Screen.screenWidth / 2 + 32 + 19;
            }
            try
            {
                spellEffect.setPalette(1);
                spellEffect.draw(gr, 17, Screen.screenWidth / 2 + 32, countdownY);
                spellEffect.mirrorMode = 0;
            }
            catch (Exception ignored)
            {
            }
        }
        if (battleEffects[0][5] != 0 || battleEffects[1][5] != 0)
        {
            for (int side = 0; side < commandRects.length; side++)
            {
                for (int slot = 0; slot < commandRects[side].length; slot++)
                {
                    if (commandRects[side][slot][0] != 0 && commandRects[side][slot][1] >= 0)
                    {
                        spellEffect.setPalette(battleEffects[side][2]);
                        spellEffect.mirrorMode = battleEffects[side][6];
                        spellEffect.drawFrame(gr, battleEffects[side][1], commandRects[side][slot][1], commandRects[side][slot][2], commandRects[side][slot][3]);
                        spellEffect.mirrorMode = 0;
                    }
                }

            }
            gr.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        else
        {
            gr.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    // Redraws dying enemies and wipes them line by line with the background
    private static void drawOverlays(Graphics gr)
    {
        for (int row = 0; row < overlays.length; row++)
        {
            if (overlays[row][1] != 0)
            {
                drawUnit(gr, overlays[row][0], true);
                short unitX = enemyStats[overlays[row][0]][25];
                short unitY = enemyStats[overlays[row][0]][26];
                int unitWidth = spriteSizes[enemyKinds[enemyStats[overlays[row][0]][27]][3]];
                if (overlays[row][1] == 1)
                {
                    for (int line = 0; line < overlays[row][3] / 2; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.backdrop, unitX, unitY + (line << 1), unitX + (GameScreen3.backdrop.getWidth() - Screen.screenWidth >> 1), unitY + (line << 1), unitWidth, 1);
                    }
                }
                else if (overlays[row][1] == 2)
                {
                    int line;
                    for (line = 0; line < overlays[row][3] / 2; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.backdrop, unitX, unitY + (line << 1), unitX + (GameScreen3.backdrop.getWidth() - Screen.screenWidth >> 1), unitY + (line << 1), unitWidth, 1);
                    }

                    for (line = 0; line < overlays[row][2]; line++)
                    {
                        GameScreen3.drawImageRegion(gr, GameScreen3.backdrop, unitX, unitY + line * overlays[row][4], unitX + (GameScreen3.backdrop.getWidth() - Screen.screenWidth >> 1), unitY + line * overlays[row][4], unitWidth, overlays[row][4]);
                    }
                }
            }
        }
    }

    private static void drawUnit(Graphics gr, int unit, boolean includeHidden)
    {
        if (!includeHidden)
            if ((enemyStats[unit][14] & 0x8000) != 0)
                return;
        if ((enemyStats[unit][14] & 0x80) != 0)
        {
            groupSprites[enemyStats[unit][27]].mirrorMode = 1;
            groupSprites[enemyStats[unit][27]].mirrorAxis = enemyStats[unit][40];
        }
        else
        {
            groupSprites[enemyStats[unit][27]].mirrorMode = 0;
        }
        int drawX = enemyStats[unit][25];
        if ((battleEffects[0][7] & 0x20) != 0 && commandRects[0][0][2] != 0 && (fadeDir == 3 || fadeDir == 0))
            if (battleEffects[0][0] == 25 && battleEffects[0][1] == 5)
            {
                if (commandRects[0][0][1] >= 15)
                    if (frameCounter % 2 == 0)
                        drawX += 2;
                    else
                        drawX -= 2;
            }
            else if (frameCounter % 2 == 0)
                drawX += 2;
            else
                drawX -= 2;
        groupSprites[enemyStats[unit][27]].setPalette(GameScreen3.enemyTable[enemyKinds[enemyStats[unit][27]][0] * 25 + 22]);
        groupSprites[enemyStats[unit][27]].draw(gr, 0, drawX, enemyStats[unit][26]);
    }

	public final int runStateMachine() {
		int startState = state;
		updateBattleInput();
		// move the party members along their current animation paths
		for (int pendingSlot = 0; pendingSlot < party.memberCount; pendingSlot++) {
			switch (actionQueue[pendingSlot][0]) {
				// Moves per tick: anim 2 -7 px, 3 -4, 4 +4, 6 +5, 17 -8 (-4 under 0x2020). They
				// pair up: a command turn steps 3 ticks at -4 and back 3 at +4, and an attack
				// steps 4 × -5 (anim 5) and back 4 × +5 (anim 6).
				case 17:
					if ((memberStats[pendingSlot][14]&0x2020) != 0) {
						memberStats[pendingSlot][25] -= 4;
					}
					else {
						memberStats[pendingSlot][25] -= 8;
					}
					actionQueue[pendingSlot][2]++;
					continue;

				case 3:
					memberStats[pendingSlot][25] -= 4;
					break;

				case 2:
					memberStats[pendingSlot][25] -= 7;
					break;

				case 4:
					memberStats[pendingSlot][25] += 4;
					break;

				case 6:
					memberStats[currentActor][25] += 5;
					break;

				case 5:
					// attackTiming holds four x steps followed by four y steps, summing to -20 and
					// 0. State 5 leaves anim 5 once these four ticks are done.
					memberStats[currentActor][25] += attackTiming[actionQueue[pendingSlot][2]];
					memberStats[currentActor][26] += attackTiming[actionQueue[pendingSlot][2] + (attackTiming.length/2)];
					break;

				case 15: {
					int frameSet = strikeIndex == 0 ? actionData[10] : actionData[19];
					// Each attackFrames row sums to 0, so the recoil ends where it began. Row 1,
					// picked after a strong hit, is the longer one.
					memberStats[pendingSlot][25] += attackFrames[frameSet][actionQueue[pendingSlot][2]];
					actionQueue[pendingSlot][2]++;
					if (actionQueue[pendingSlot][2] == attackFrames[frameSet].length) {
						setAnimState(pendingSlot, 1);
					}
					continue;
				}
			}
			actionQueue[pendingSlot][2]++;
		}

		if (actionParams[0] != 67) {
			// fadeDir 1 darkens, 3 holds, 2 brightens back and 0 is idle. fadeMode 0 dims in steps
			// of 27 and stops at 180 (255, 228, 201, 174 clamps to 180 after 3 ticks). fadeMode 1
			// steps by 85 down to 0, also in 3 ticks. Skill 67 skips the fade.
			if (fadeDir == 1) {
				if (fadeMode == 0) {
					alpha -= 27;
				}
				else {
					alpha -= 85;
				}
				if ((fadeMode == 0 && alpha <= 180)
				||  (fadeMode == 1 && alpha <= 0)) {
					if (fadeMode == 0) {
						alpha = 180;
					}
					else {
						alpha = 0;
					}
					fadeDir = 3;
				}
			}
			else if (fadeDir == 2) {
				if (fadeMode == 0) {
					alpha += 27;
				}
				else {
					alpha += 85;
				}
				if (alpha >= 255) {
					alpha = 255;
					fadeDir = 0;
				}
			}
		}
		for (int group = 0; group < commandRects.length; group++) {
			for (int slot = 0; slot < commandRects[group].length; slot++) {
				if (commandRects[group][slot][0] != 0) {
					// A command rect with a negative tick is still waiting and counts up to 0
					// before its frames play. When its frames end the rect goes off and
					// battleEffects[group][5], the count of running rects, drops by one.
					if (commandRects[group][slot][1] >= 0 && spellEffect.advance(battleEffects[group][1], commandRects[group][slot][1])) {
						commandRects[group][slot][0] = 0;
						battleEffects[group][5]--;
					}
					else {
						commandRects[group][slot][1]++;
					}
				}
			}
		}
		if (bannerRect[1] != 0) {
			if (spellBanner.advance(bannerRect[0], bannerRect[2])) {
				bannerRect[1] = 0;
			}
			else {
				bannerRect[2]++;
			}
		}
		if (cursorData[2] != 0) {
			if (hitEffect.advance(cursorData[0], cursorData[3])) {
				cursorData[2] = 0;
			}
			else {
				cursorData[3]++;
			}
		}
		try {
			for (int side = 0; side < 2; side++) {
				for (int slot = 0; slot < damagePopups[side].length; slot++) {
					// Popup columns: [0] kind (0 damage, 1 HP gain, 2 MP gain, 3 miss text, 4
					// other loss, 5 idle), [1] running, [2] tick (negative while delayed), [3]
					// amount, [4]/[5] position, [6] side. The slot is the unit id. animTiming bobs
					// the popup, its 13 entries set the lifetime, and they sum to 0.
					if (damagePopups[side][slot][1] != 0) {
						if (side == 0 && slot < 4 && damagePopups[side][slot][0] == 0) {
							int hand = 0;
							if (equipmentAttribute(0, party.members[slot], true) == 1) {
								hand = 1;
							}
							else if (equipmentAttribute(0, party.members[slot], false) == 1) {
								hand = 2;
							}
							// A member holding a kind-1 item in either hand who takes 0 damage
							// plays that hand's effect on himself at tick 2. Any other damage
							// popup on a member starts recoil animation 15 at tick 0.
							if (damagePopups[side][slot][3] == 0 && hand != 0 && (memberStats[slot][14]&0x48) == 0) {
								if (damagePopups[side][slot][2] == 2) {
									if (hand == 1) {
										baseX = 0;
										actionData[0] = slot;
										actionData[1] = slot;
										GameScreen2.battle.aimHitEffect(true, true);
									}
									else {
										baseX = 0;
										actionData[0] = slot;
										actionData[1] = slot;
										GameScreen2.battle.aimHitEffect(false, true);
									}
								}
							}
							else if (damagePopups[side][slot][2] == 0) {
								setAnimState(slot, 15);
							}
						}
						if (side == 0 && slot < 4 && damagePopups[side][slot][0] == 4 && damagePopups[side][slot][3] != 0 && damagePopups[side][slot][2] == 0) {
							setAnimState(slot, 15);
						}
						if (damagePopups[side][slot][2] >= 0) {
							damagePopups[side][slot][5] += animTiming[damagePopups[side][slot][2]];
						}
						damagePopups[side][slot][2]++;
						if (damagePopups[side][slot][2] == animTiming.length) {
							damagePopups[side][slot][1] = 0;
							damagePopups[side][slot][0] = 5;
						}
					}
				}
			}
		}
		catch (Exception e) {}
		if (hitCountPopup[0] != 0) {
			hitCountPopup[1]++;
			if (hitCountPopup[1] == animTiming.length) {
				hitCountPopup[0] = 0;
			}
		}
		if (flashState[1] != 0) {
			flashState[2]++;
			if (flashState[2] == 5) {
				flashState[1] = 0;
			}
		}
		// inputLock bit 0 is a timed message that clears when idleTimer runs out. Bit 1 holds the
		// message until code clears it.
		if ((inputLock&1) != 0 && (inputLock&2) == 0) {
			if (--idleTimer <= 0) {
				inputLock = 0;
			}
		}
		// Dying enemies are wiped in two stages. Stage 1 blanks every other line for 2 ticks.
		// Stage 2 blanks bands a sixth of the height tall, one more band per tick for 7 ticks.
		// Example: height 40 gives 20 lines, then 6-px bands; 7 × 6 = 42 covers it.
		for (int slot = 0; slot < overlays.length; slot++) {
			switch (overlays[slot][1]) {
				case 2:
					overlays[slot][2]++;
					if (overlays[slot][2] == 7) {
						overlays[slot][1] = 0;
					}
					break;

				case 1:
					overlays[slot][2]++;
					if (overlays[slot][2] == 2) {
						overlays[slot][1] = 2;
						overlays[slot][2] = 0;
						overlays[slot][4] = (short)(overlays[slot][3]/6);
					}
					break;
			}
		}
		// cycle the status icons shown for each unit
		if (autoAdvance && ++animTick == 24) {
			animTick = 0;
			// Every 24 ticks each unit's icon moves to the next flagMasks bit set in [14],
			// wrapping around. A member with no such bit drops its icon. An enemy keeps its icon
			// while its pending status [15] still has one of the same nine bits.
			for (int unit = 0; unit < 12; unit++) {
				int m;
				for (m = 0; m < flagMasks.length; m++) {
					if (unit <= 3) {
						if (memberStats[unit][17] == -1) {
							break;
						}
						memberStats[unit][17]++;
						if (memberStats[unit][17] >= flagMasks.length) {
							memberStats[unit][17] = 0;
						}
						if ((memberStats[unit][14]&flagMasks[memberStats[unit][17]]) != 0) {
							break;
						}
					}
					else {
						if (enemyStats[unit-4][17] == -1) {
							break;
						}
						enemyStats[unit-4][17]++;
						if (enemyStats[unit-4][17] >= flagMasks.length) {
							enemyStats[unit-4][17] = 0;
						}
						if ((enemyStats[unit-4][14]&flagMasks[enemyStats[unit-4][17]]) != 0) {
							break;
						}
					}
				}
				if (m == flagMasks.length) {
					if (unit <= 3) {
						memberStats[unit][17] = -1;
					}
					else {
						int bit2 = ((enemyStats[unit-4][15]&0x4) != 0) ? 1 : 0;
						int bit10 = ((enemyStats[unit-4][15]&0x400) != 0) ? 1 : 0;
						int bit3 = ((enemyStats[unit-4][15]&0x8) != 0) ? 1 : 0;
						int bit7 = ((enemyStats[unit-4][15]&0x80) != 0) ? 1 : 0;
						int bit6 = ((enemyStats[unit-4][15]&0x40) != 0) ? 1 : 0;
						int bit4 = ((enemyStats[unit-4][15]&0x10) != 0) ? 1 : 0;
						int bit9 = ((enemyStats[unit-4][15]&0x200) != 0) ? 1 : 0;
						int bit11 = ((enemyStats[unit-4][15]&0x800) != 0) ? 1 : 0;
						int bit12 = ((enemyStats[unit-4][15]&0x1000) != 0) ? 1 : 0;
						if (bit2 == 0 && bit10 == 0 && bit3 == 0 && bit7 == 0 && bit6 == 0 && bit4 == 0 && bit9 == 0 && bit11 == 0 && bit12 == 0) {
							enemyStats[unit-4][17] = -1;
						}
					}
				}
			}
		}
		// The stripe spacing is odd (see drawStripes). Once a stripe is wider than the gap the
		// screen is covered, and the chosen scene follows.
		if (fadeMode == 2 && transitionStep > (((Screen.screenHeight/16+1)%2 == 0) ? Screen.screenHeight/16+2 : Screen.screenHeight/16+1)) {
			nextScene = pendingAction;
		}
		prevState = state;
		stateSwitch:
		switch (state) {
			case 0:
				if (animTimeReached(lastMember, 6)) {
					for (int member = 0; member < party.memberCount; member++) {
						setAnimState(member, 1);
					}
					state = 1;
				}
				break;

			case 1:
				// enemies pick their actions for this turn
				if ((inputLock&1) == 0) {
					for (int n = 0; n < enemyCount; n++) {
						short[] enemy = enemyStats[n];
						// 0xe068 covers fallen units and the statuses that skip a turn; such
						// enemies do nothing.
						if ((enemy[14]&0xe068) != 0) {
							enemy[21] = 255;
						}
						else {
							int flee;
							if (!noEscape) {
								int partyHp = 0;
								for (int m = 0; m < party.memberCount; m++) {
									if ((memberStats[m][14]&0xc000) == 0) {
										partyHp += memberStats[m][2];
									}
								}
								int enemyHp = 0;
								for (int m = 0; m < enemyCount; m++) {
									if ((enemyStats[m][14]&0x8000) == 0) {
										enemyHp += enemyStats[m][2];
									}
								}
								int hpLead;
								if ((hpLead = partyHp-enemyHp) < 0) {
									hpLead = 0;
								}
								int chance;
								// Flee chance is [22] plus a 32nd of the party's HP lead, minus
								// 170. It is tested against roll % (364 - chance) + 1. Example:
								// [22] = 200 with a lead of 640 gives 50, so 49 of the 314 values
								// flee. With [22] below 170 and no lead, the enemy never flees.
								if ((chance = enemy[22]+hpLead/32-170) < 0) {
									chance = 0;
								}
								int range;
								if ((range = 364-chance) == 0) {
									range = 1;
								}
								int roll = randomRange(0, 65535);
								flee = chance > roll%range+1 ? 1 : 0;
							}
							else {
								flee = 0;
							}
							if (flee != 0) {
								enemy[21] = 254;
							}
							else {
								if (enemy[3] == 0) {
									enemy[21] = 0;
								}
								else if (enemy[31] != 255) {
									int tableIndex = 0;
									int roll = randomRange(0, 99);
									short skill = -1;
									// The first hitChanceTable entry at or below the roll picks a
									// slot in the enemy's 8-entry action row. Example: roll 45
									// matches 40 and picks slot 2. A roll of 80 or more picks slot
									// 0, and entry 0 catches everything else at slot 7.
									for (int m = 0; m < 8; m++) {
										if (hitChanceTable[tableIndex] <= roll) {
											skill = enemyActionTable[(enemy[31]<<3)+m];
											break;
										}
										tableIndex++;
									}
									// Value 0 means attack. 116-119 are not used at full HP. Other
									// values are an effectTable row + 1.
									if (skill == -1) {
										skill = 0;
									}
									if (skill >= 116 && skill <= 119 && enemy[2] == enemyTable[enemyKinds[enemy[27]][0]*25+2]) {
										skill = 0;
									}
									int skillIndex = skill;
									if (skill == 0) {
										enemy[21] = 0;
									}
									else if ((enemy[14]&0x1010) != 0) {
										enemy[21] = 0;
									}
									else {
										skillIndex--;
										enemy[21] = 1;
										enemy[32] = (short)skillIndex;
										// The skill's figures are copied into the row. [33] is the
										// MP cost, which updateTarget checks again, and [35] is
										// the target kind.
										enemy[33] = effectTable[skillIndex*5+1];
										enemy[34] = effectTable[skillIndex*5+2];
										enemy[35] = effectTable[skillIndex*5+3];
										enemy[36] = skillTable[effectTable[skillIndex*5]*12+5];
										enemy[37] = skillTable[effectTable[skillIndex*5]*12+6];
										enemy[38] = skillTable[effectTable[skillIndex*5]*12+7];
									}
								}
								else {
									enemy[21] = 0;
								}
								int target = -1;
								// Under 0x80 an enemy attacks one of its own side. Of seven random
								// picks from 0-7, the last one that hits a living enemy is kept;
								// if none does, it attacks itself.
								if ((enemy[14]&0x80) != 0) {
									enemy[21] = 0;
									for (int m = 0; m < 7; m++) {
										int pick;
										if ((pick = randomRange(0, 7)) <= enemyCount-1 && (enemyStats[pick][14]&0x8000) == 0) {
											target = pick+4;
										}
									}
									if (target == -1) {
										target = enemy[0];
									}
									enemy[24] = (short)target;
								}
								else {
									if (enemy[21] == 0) {
										int memberTarget;
										// An attack needs the enemy in the front columns and a
										// reachable member; otherwise it ends with no action.
										// pickRandomTarget(true) leaves out members with
										// attributes bit 0x40.
										if (isInFrontRow(enemy[0]-4) && (memberTarget = pickRandomTarget(true)) != -1) {
											enemy[24] = (short)memberTarget;
											if (memberStats[memberTarget][45] < 100) {
												memberStats[memberTarget][45]++;
											}
											continue;
										}
									}
									else {
										// Target kinds: 1 the whole party, 2 a random member, 5
										// and 7 itself, 6 all enemies. Any other kind leaves no
										// action.
										switch (enemy[35]) {
											case 1:
												enemy[24] = 4096;
												for (int m = 0; m < party.memberCount; m++) {
													// [45] and [46] count, up to 100, how often a member
													// was aimed at. Growth after the battle reads them.
													if ((memberStats[m][14]&0xc000) == 0 && memberStats[m][46] < 100) {
														memberStats[m][46]++;
													}
												}
												continue;

											case 2:
												enemy[24] = (short)pickRandomTarget(false);
												if ((memberStats[enemy[24]][14]&0xc000) == 0 && memberStats[enemy[24]][46] < 100) {
													memberStats[enemy[24]][46]++;
												}
												continue;

											case 5:
											case 7:
												enemy[24] = enemy[0];
												continue;

											case 6:
												enemy[24] = 8192;
												continue;

											default:
												break;
										}
									}
									enemy[21] = 255;
								}
							}
						}
					}
					if (partyMode == 1) {
						state = 4;
					}
					else {
						state = 2;
					}
					phase = 0;
				}
				break;

			case 2:
				prevPhase = phase;
				switch (phase) {
					case 0:
						activeMember = -1;
						phase++;
						break stateSwitch;

					case 1:
						targetFlags = 4;
						// When no member is left to command, bag items ([43] = 0) are handed back.
						// The count taken at selection only reserves the item; state 6 removes one
						// after use if the consume roll passes.
						if ((activeMember = findNextSelectable(activeMember)) == -1) {
							for (int member = 0; member < party.memberCount; member++) {
								if (memberStats[member][21] == 41 && memberStats[member][43] == 0) {
									addItem(memberStats[member][42], 1);
								}
							}
							state = 4;
							phase = 0;
							setSoftKey(1, -1);
							break stateSwitch;
						}
						// A member under 0x80 gets no command; updateTarget picks the target when
						// its turn comes.
						if ((memberStats[activeMember][14]&0x80) != 0) {
							memberStats[activeMember][21] = 0;
							break stateSwitch;
						}
						phase++;
						break;

					case 2:
						break;

					case 3:
						if (animTimeReached(activeMember, 3)) {
							setAnimState(activeMember, 1);
							phase++;
						}
						break stateSwitch;

					case 4:
						if (activeMember > 0 && findPrevSelectable(activeMember) != -1) {
							setSoftKey(1, 81);
							highlightSoftKey(Screen.keyDown((long)8192, (long)8192));
						}
						else {
							setSoftKey(1, -1);
						}
						if (forceCancel) {
							forceCancel = false;
						}
						else {
							currentCommand = commandMenu.getFirstId();
						}
						if (currentCommand >= 0) {
							if (currentCommand < 3) {
								setSoftKey(1, 81);
							}
							playSound(1, 1);
							pushCommand();
							switch (currentCommand) {
								case 0: {
									commandPanel.locked = true;
									lastCommand = currentCommand;
									loadCommand();
									int blocked = 0;
									if (currentCommand >= 0 && currentCommand <= 3) {
										if ((memberStats[currentCommand][14]&0xc000) != 0) {
											blocked = 1;
										}
									}
									else if (currentCommand > 3 && (enemyStats[currentCommand-4][14]&32768) != 0) {
										blocked = 1;
									}
									if (currentCommand == -1 || blocked == 1) {
										currentCommand = findFrontmostEnemy()+4;
									}
									targetFlags = 0;
									memberStats[activeMember][21] = 0;
									setMenuMode(2);
									state = 3;
									break;
								}

								case 1: {
									commandPanel.locked = true;
									lastCommand = currentCommand;
									loadCommand();
									if (currentCommand == -1) {
										currentCommand = 0;
									}
									setMenuMode(5);
									spellMenu.setSelectedIndex(currentCommand);
									if (!spellMenu.keepAnchor) {
										spellMenu.anchorIndex = -1;
									}
									refreshDetailLevel();
									phase = 500;
									break;
								}

								case 2: {
									commandPanel.locked = true;
									lastCommand = currentCommand;
									loadCommand();
									if (currentCommand >= 1000) {
										setMenuMode(7);
										actionPanel.setSelectedIndex(currentCommand-1000);
										if (!actionPanel.keepAnchor) {
											actionPanel.anchorIndex = -1;
										}
									}
									else {
										if (currentCommand == -1) {
											currentCommand = 0;
										}
										setMenuMode(6);
										battleItems.setSelectedIndex(currentCommand);
										if (!battleItems.keepAnchor) {
											battleItems.anchorIndex = -1;
										}
									}
									phase = 600;
									break;
								}

								case 3: {
									memberStats[activeMember][21] = 254;
									setAnimState(activeMember, 4);
									phase = 800;
									break;
								}

								default:
									break;
							}
							break stateSwitch;
						}
						if (Screen.keyPressed((long)8192, (long)8192) && findPrevSelectable(activeMember) >= 0) {
							playSound(1, 2);
							setAnimState(activeMember, 4);
							phase = 5000;
						}
						break stateSwitch;

					case 500: {
						int choice = commandMenu.getFirstId();
						if (spellMenu.selectionChanged) {
							refreshDetailLevel();
						}
						int textId;
						if ((textId = skillTextId(party.members[activeMember].skills[spellMenu.selectedIndex])) == 0) {
							inputLock = 0;
						}
						else {
							setTextResource(textId, 255, 2);
						}
						if (choice >= 0) {
							currentCommand = choice;
							int skillSlot = choice;
							// A skill's MP cost is its level, the high byte of skillLevels, and
							// state 6 deducts the same value. Statuses 0x3010 block skills.
							if (party.members[activeMember].skills[skillSlot] != 0 && memberStats[activeMember][3] >= party.members[activeMember].skillLevels[skillSlot]>>8 && (memberStats[activeMember][14]&0x3010) == 0) {
								playSound(1, 1);
								currentCommand = skillSlot;
								pushCommand();
								// Range weight bit 0 starts the cursor on the party. Bit 1 lets
								// fallen members be chosen (targetFlags 1).
								int range = getRangeWeight(party.members[activeMember].skills[skillSlot]);
								memberStats[activeMember][21] = party.members[activeMember].skills[skillSlot];
								loadCommand();
								targetFlags = 2;
								if ((range&2) != 0) {
									targetFlags |= 1;
								}
								if ((range&3) == 3) {
									if (currentCommand > 3 && (enemyStats[currentCommand-4][14]&32768) != 0) {
										range = 1;
									}
									if (currentCommand == -1 || range == 1) {
										currentCommand = findFirstSelectable();
									}
								}
								else if ((range&1) != 0) {
									int blocked = 0;
									if (currentCommand >= 0 && currentCommand <= 3) {
										if ((memberStats[currentCommand][14]&0xc000) != 0) {
											blocked = 1;
										}
									}
									else if (currentCommand > 3 && (enemyStats[currentCommand-4][14]&32768) != 0) {
										blocked = 1;
									}
									if (currentCommand == -1 || blocked == 1) {
										currentCommand = findFirstSelectable();
									}
								}
								else {
									int blocked = 0;
									if (currentCommand >= 0 && currentCommand <= 3) {
										if ((memberStats[currentCommand][14]&0xc000) != 0) {
											blocked = 1;
										}
									}
									else if (currentCommand > 3 && (enemyStats[currentCommand-4][14]&32768) != 0) {
										blocked = 1;
									}
									if (currentCommand == -1 || blocked == 1) {
										currentCommand = findFrontmostEnemy()+4;
									}
								}
								setMenuMode(2);
								state = 3;
								spellMenu.visible = false;
								break stateSwitch;
							}
							playSound(1, 3);
							break stateSwitch;
						}
						if (choice == -2) {
							commandPanel.locked = false;
							commandPanel.highlightIndex = -1;
							spellMenu.visible = false;
							refreshCommandMenu();
							playSound(1, 2);
							inputLock = 0;
							setMenuMode(3);
							commandIndex = 0;
							loadCommand();
							if (currentCommand == -1) {
								currentCommand = 0;
							}
							phase = 4;
						}
						break stateSwitch;
					}

					case 600: {
						int choice;
						if ((choice = commandMenu.getFirstId()) == -2) {
							commandPanel.locked = false;
							commandPanel.highlightIndex = -1;
							playSound(1, 2);
							if (actionPanel.visible && actionPanel.highlightIndex != -1) {
								actionPanel.highlightIndex = -1;
							}
							else {
								if (battleItems.highlightIndex == -1) {
									inputLock = 0;
									setMenuMode(3);
									commandIndex = 0;
									loadCommand();
									if (currentCommand == -1) {
										currentCommand = 0;
									}
									commandPanel.setSelectedIndex(currentCommand);
									phase = 4;
									break stateSwitch;
								}
								battleItems.highlightIndex = -1;
							}
						}
						inputLock = 0;
						if (battleItems.visible) {
							if ((battleItems.atTop && battleItems.arrowPressed != -2) || battleItems.scrollingUp) {
								battleItems.visible = false;
								commandMenu.moveToEnd(actionPanel);
								actionPanel.setSelectedIndex(1);
								if (!actionPanel.keepAnchor) {
									actionPanel.anchorIndex = -1;
								}
							}
							else if (party.items[battleItems.selectedIndex][0] != 0 && party.items[battleItems.selectedIndex][1] > 0) {
								setTextResource(306+itemTable[(party.items[battleItems.selectedIndex][0]<<3)+1], 255, 2);
							}
						}
						else if ((actionPanel.scrollingDown && actionPanel.arrowPressed != -3) || actionPanel.atBottom) {
							actionPanel.visible = false;
							commandMenu.moveToEnd(battleItems);
							battleItems.setSelectedIndex(0);
							if (!battleItems.keepAnchor) {
								battleItems.anchorIndex = -1;
							}
						}
						else {
							setTextResource(306+itemTable[(party.members[activeMember].attributes[9+actionPanel.selectedIndex]<<3)+1], 255, 2);
						}
						// A pick from the hand list is stored as 1000 + hand. [43] records where
						// the item came from: 0 the bag, 1 or 2 a hand.
						if (choice >= 0) {
							if (battleItems.visible) {
								memberStats[activeMember][43] = 0;
								currentCommand = choice;
							}
							else {
								currentCommand = choice+1000;
								memberStats[activeMember][43] = (short)(1+(currentCommand-1000));
							}
							// An item with no battle use (resolveSprite -1) can only be moved. The
							// first tap highlights it, a tap on the other hand swaps the two, and
							// a tap across the two lists equips.
							if (resolveSprite(currentCommand < 1000 ? (int)party.items[currentCommand][0] : (int)party.members[activeMember].attributes[9+currentCommand-1000]) == -1) {
								if (currentCommand >= 1000) {
									if (actionPanel.highlightIndex == -1 && battleItems.highlightIndex == -1) {
										actionPanel.highlightIndex = currentCommand-1000;
									}
									else if (actionPanel.highlightIndex == currentCommand-1000) {
										playSound(1, 3);
										actionPanel.highlightIndex = -1;
									}
									else if (battleItems.highlightIndex == -1) {
										short swap = party.members[activeMember].attributes[9+actionPanel.highlightIndex];
										party.members[activeMember].attributes[9+actionPanel.highlightIndex] = party.members[activeMember].attributes[9+(currentCommand-1000)];
										party.members[activeMember].attributes[9+(currentCommand-1000)] = swap;
										refreshActionList();
										actionPanel.highlightIndex = -1;
									}
									else {
										boolean equipped = false;
										if (itemTable[(party.items[battleItems.highlightIndex][0]<<3)+6] == 2 || party.items[battleItems.highlightIndex][0] == 0) {
											equipped = GameScreen2.battle.equipItem(activeMember, currentCommand-1000, party.items[battleItems.highlightIndex][0], true);
										}
										if (equipped) {
											fillItemMenu(battleItems, false, true);
											playSound(1, 6);
											refreshActionList();
										}
										else {
											playSound(1, 3);
										}
										battleItems.highlightIndex = -1;
									}
								}
								else if (actionPanel.highlightIndex == -1) {
									if (battleItems.highlightIndex == -1) {
										battleItems.highlightIndex = currentCommand;
									}
									else if (battleItems.highlightIndex == currentCommand) {
										playSound(1, 3);
										battleItems.highlightIndex = -1;
									}
								}
								else {
									boolean equipped = false;
									if (itemTable[(party.items[currentCommand][0]<<3)+6] == 2 || party.items[currentCommand][0] == 0) {
										equipped = GameScreen2.battle.equipItem(activeMember, actionPanel.highlightIndex, party.items[currentCommand][0], true);
									}
									if (equipped) {
										fillItemMenu(battleItems, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									actionPanel.highlightIndex = -1;
								}
							}
							else if ((currentCommand < 1000 && battleItems.highlightIndex == currentCommand) || (currentCommand >= 1000 && actionPanel.highlightIndex == currentCommand-1000)) {
								// A second tap on a highlighted usable item selects it. A bag
								// item's count drops at once; a hand item stays where it is.
								if (currentCommand < 1000) {
									battleItems.highlightIndex = -1;
								}
								else {
									actionPanel.highlightIndex = -1;
								}
								if (memberStats[activeMember][43] == 0 && party.items[currentCommand][1] <= 0) {
									playSound(1, 3);
								}
								else {
									playSound(1, 1);
									if (memberStats[activeMember][43] == 0) {
										memberStats[activeMember][42] = party.items[currentCommand][0];
										party.items[currentCommand][1]--;
									}
									else {
										memberStats[activeMember][42] = party.members[activeMember].attributes[9+currentCommand-1000];
									}
									pushCommand();
									memberStats[activeMember][21] = 41;
									// skillRates[6] is the item's target kind: 1 all enemies, 2 a
									// random enemy chosen at once, 5 the user, 6 the whole party,
									// 7 any member including fallen ones (targetFlags 17).
									switch (skillRates[6]) {
										case 1:
											battleMode = 2;
											targetFlags = 8;
											currentCommand = findFrontmostEnemy();
											break;

										case 2:
											memberStats[activeMember][24] = (short)(pickRandomEnemy(false)+4);
											inputLock = 0;
											setMenuMode(1);
											setAnimState(activeMember, 4);
											phase = 1000;
											break stateSwitch;

										case 5:
											currentCommand = activeMember;
											battleMode = 0;
											break;

										case 6:
											battleMode = 1;
											targetFlags = 8;
											currentCommand = findFirstSelectable();
											break;

										case 7:
											targetFlags = 17;
											battleMode = 0;
											currentCommand = findFirstSelectable();
											loadCommand();
											if (currentCommand == -1) {
												currentCommand = 0;
											}
											break;

										default:
											break;
									}
									setMenuMode(2);
									state = 3;
								}
							}
							else if (currentCommand >= 1000) {
								if (battleItems.highlightIndex != -1) {
									boolean equipped = false;
									if (itemTable[(party.items[battleItems.highlightIndex][0]<<3)+6] == 2 || party.items[battleItems.highlightIndex][0] == 0) {
										equipped = GameScreen2.battle.equipItem(activeMember, currentCommand-1000, party.items[battleItems.highlightIndex][0], true);
									}
									if (equipped) {
										fillItemMenu(battleItems, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									battleItems.highlightIndex = -1;
								}
								else if (actionPanel.highlightIndex == -1) {
									actionPanel.highlightIndex = currentCommand-1000;
								}
								else {
									short swap = party.members[activeMember].attributes[9+actionPanel.highlightIndex];
									party.members[activeMember].attributes[9+actionPanel.highlightIndex] = party.members[activeMember].attributes[9+(currentCommand-1000)];
									party.members[activeMember].attributes[9+(currentCommand-1000)] = swap;
									refreshActionList();
									actionPanel.highlightIndex = -1;
								}
							}
							else if (currentCommand < 1000) {
								if (actionPanel.highlightIndex != -1) {
									boolean equipped = false;
									if (itemTable[(party.items[currentCommand][0]<<3)+6] == 2) {
										equipped = GameScreen2.battle.equipItem(activeMember, actionPanel.highlightIndex, party.items[currentCommand][0], true);
									}
									if (equipped) {
										fillItemMenu(battleItems, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									actionPanel.highlightIndex = -1;
								}
								else if (battleItems.highlightIndex == -1) {
									battleItems.highlightIndex = currentCommand;
								}
								else {
									battleItems.highlightIndex = -1;
								}
							}
						}
						break stateSwitch;
					}

					case 800:
						commandPanel.visible = false;
						if (animTimeReached(activeMember, 3)) {
							setAnimState(activeMember, 1);
							state = 2;
							setMenuMode(1);
							phase = 1;
						}
						break stateSwitch;

					case 1000:
						commandPanel.visible = false;
						if (animTimeReached(activeMember, 3)) {
							setAnimState(activeMember, 1);
							phase = 1;
						}
						break stateSwitch;

					case 5000:
						if (animTimeReached(activeMember, 3)) {
							memberStats[activeMember][21] = 255;
							setAnimState(activeMember, 1);
							// targetFlags 36 is 4 | 32: stepping back skips members under 0x48 and
							// 0x80, who took no command.
							targetFlags = 36;
							if ((activeMember = findPrevSelectable(activeMember)) == -1) {
								activeMember = findFirstSelectable();
							}
							if (memberStats[activeMember][21] == 41 && memberStats[activeMember][43] == 0) {
								addItem(memberStats[activeMember][42], 1);
							}
							memberStats[activeMember][21] = 255;
							phase = 2;
						}
						break stateSwitch;

					default:
						break stateSwitch;
				}
				// Reached from phases 1 and 2. This restores the member's last path through the
				// menu. If the path starts with attack or is empty, forceCancel opens the attack
				// target at once with the panel locked.
				commandMenu.moveToEnd(commandPanel);
				inputLock = 0;
				commandIndex = 0;
				loadCommand();
				if (currentCommand == -1) {
					currentCommand = 0;
				}
				forceCancel = true;
				if (currentCommand != 0) {
					forceCancel = false;
				}
				commandPanel.highlightIndex = -1;
				commandPanel.locked = false;
				if (forceCancel) {
					currentCommand = 0;
					commandPanel.locked = true;
					lastCommand = 0;
				}
				commandPanel.setSelectedIndex(currentCommand);
				setAnimState(activeMember, 3);
				phase++;
				break;

			case 3:
				if (commandPanel.locked) {
					int choice = commandPanel.pollInput();
					commandPanel.highlightIndex = commandPanel.selectedIndex;
					if (Screen.pointerEvent == 3 && commandPanel.selectedIndex != lastCommand && choice == -1) {
						commandPanel.locked = false;
						commandPanel.highlightIndex = -1;
						setMenuMode(3);
						state = 2;
						phase = 4;
						commandIndex = 0;
						break;
					}
					if (choice >= 0) {
						playSound(1, 1);
						if (memberStats[activeMember][21] == 41 && memberStats[activeMember][43] == 0) {
							addItem(memberStats[activeMember][42], 1);
						}
						switch (choice) {
							case 0: {
								if (lastCommand == commandPanel.selectedIndex) {
									commandPanel.locked = false;
									commandPanel.highlightIndex = -1;
									inputLock = 0;
									if (battleMode == 1) {
										memberStats[activeMember][24] = 4096;
									}
									else if (battleMode == 2) {
										memberStats[activeMember][24] = 8192;
									}
									else {
										memberStats[activeMember][24] = (short)currentCommand;
									}
									if (memberStats[activeMember][21] != 41 || (targetFlags&0x11) != 0) {
										pushCommand();
									}
									inputLock = 0;
									setMenuMode(1);
									setAnimState(activeMember, 4);
									state = 2;
									phase = 1000;
									break;
								}
								loadCommand();
								int blocked = 0;
								if (currentCommand >= 0 && currentCommand <= 3) {
									if ((memberStats[currentCommand][14]&0xc000) != 0) {
										blocked = 1;
									}
								}
								else if (currentCommand > 3 && (enemyStats[currentCommand-4][14]&32768) != 0) {
									blocked = 1;
								}
								if (currentCommand == -1 || blocked == 1) {
									currentCommand = findFrontmostEnemy()+4;
								}
								targetFlags = 0;
								memberStats[activeMember][21] = 0;
								setMenuMode(2);
								layoutForState(3);
								lastCommand = choice;
								break;
							}

							case 1: {
								commandIndex = 0;
								currentCommand = choice;
								pushCommand();
								loadCommand();
								if (currentCommand == -1) {
									currentCommand = 0;
								}
								state = 2;
								phase = 500;
								setMenuMode(5);
								spellMenu.setSelectedIndex(currentCommand);
								if (!spellMenu.keepAnchor) {
									spellMenu.anchorIndex = -1;
								}
								refreshDetailLevel();
								lastCommand = choice;
								break;
							}

							case 2: {
								state = 2;
								phase = 600;
								commandIndex = 0;
								currentCommand = choice;
								pushCommand();
								loadCommand();
								if (currentCommand == -1) {
									currentCommand = 0;
								}
								if (currentCommand >= 1000) {
									setMenuMode(7);
									actionPanel.setSelectedIndex(currentCommand-1000);
									if (!actionPanel.keepAnchor) {
										actionPanel.anchorIndex = -1;
									}
								}
								else {
									if (currentCommand == -1) {
										currentCommand = 0;
									}
									setMenuMode(6);
									battleItems.setSelectedIndex(currentCommand);
									if (!battleItems.keepAnchor) {
										battleItems.anchorIndex = -1;
									}
								}
								lastCommand = choice;
								break;
							}

							case 3: {
								setMenuMode(1);
								commandIndex = 0;
								currentCommand = choice;
								pushCommand();
								state = 2;
								phase = 800;
								memberStats[activeMember][21] = 254;
								setAnimState(activeMember, 4);
								break;
							}

							default:
								break;
						}
					}
				}
				// Keys move the cursor over the enemy grid, using [29] for columns and [28] for
				// the slot in a column. With targetFlags bit 2 the cursor can also pass to the
				// party or to the whole-side modes (battleMode 1 party, 2 enemies). Bit 8 locks
				// the cursor.
				if (Screen.keyPressed((long)32784, (long)32772)) {
					playSound(1, 0);
					if ((targetFlags&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((targetFlags&16) != 0) {
							break;
						}
						battleMode = 0;
						currentCommand = findFrontmostEnemy()+4;
					}
					else if (battleMode == 2) {
						battleMode = 0;
						currentCommand = findFirstSelectable();
					}
					else {
						int enemy = currentCommand-4;
						int row = enemyStats[enemy][29]-1;
						short column;
						short startColumn = column = enemyStats[enemy][28];
						int found;
						if (row >= 0) {
							searchLoop:
							while (true) {
								for (int m = 0; m < enemyCount; m++) {
									if ((enemyStats[m][14]&32768) == 0 && enemyStats[m][29] == row && (enemyStats[m][28] == column || enemyKinds[enemyStats[m][27]][3] >= 3)) {
										found = m;
										break searchLoop;
									}
								}
								if ((targetFlags&2) == 0) {
									row--;
								}
								else if (startColumn == column) {
									column = column == 0 ? (short)1 : (short)0;
								}
								else {
									row--;
									column = startColumn;
								}
								if (row < 0) {
									found = -1;
									break;
								}
							}
						}
						else {
							found = -1;
						}
						int next = found;
						if (found != -1) {
							if (!isInFrontRow(next) && (targetFlags&2) == 0) {
								next = -1;
							}
							else {
								currentCommand = next+4;
							}
						}
						if (next == -1) {
							currentCommand = findFirstSelectable();
							if ((targetFlags&2) != 0) {
								battleMode = 1;
							}
						}
					}
					refreshCommandMenu();
				}
				if (Screen.keyPressed((long)65600, (long)65792)) {
					playSound(1, 0);
					if ((targetFlags&8) != 0) {
						break;
					}
					targetSearch:
					{
						if (currentCommand <= 3) {
							if ((targetFlags&16) != 0) {
								break;
							}
							if (battleMode == 1 || (targetFlags&2) == 0) {
								battleMode = 0;
								int best = -1;
								int row = 0;
								int column = 0;
								int step = 0;
								int found;
								scanLoop:
								while (true) {
									frontFound:
									{
										if (step < 8) {
											for (int m = 0; m < enemyCount; m++) {
												if ((enemyStats[m][14]&32768) == 0 && enemyStats[m][29] == row && enemyStats[m][28] == column) {
													if ((targetFlags&2) != 0) {
														found = m;
														break scanLoop;
													}
													if (isInFrontRow(m)) {
														best = m;
														if (column == 0) {
															break frontFound;
														}
													}
												}
											}
											if (++column > 1) {
												column = 0;
												row++;
											}
											step++;
											continue;
										}
									}
									found = best;
									break;
								}
								currentCommand = found+4;
							}
							else {
								battleMode = 1;
							}
						}
						else {
							if (battleMode != 2) {
								int enemy = currentCommand-4;
								int row = enemyStats[enemy][29]+1;
								short column;
								short startColumn = column = enemyStats[enemy][28];
								rowLoop:
								while (true) {
									int m = 0;
									while (true) {
										int found;
										if (m < enemyCount) {
											if ((enemyStats[m][14]&32768) != 0 || enemyStats[m][29] != row
													|| enemyStats[m][28] != column && enemyKinds[enemyStats[m][27]][3] < 3) {
												m++;
												continue;
											}
											found = m;
										}
										else {
											if ((targetFlags&2) == 0) {
												row++;
											}
											else if (startColumn == column) {
												column = column == 0 ? (short)1 : (short)0;
											}
											else {
												row++;
												column = startColumn;
											}
											if (row <= 3) {
												break;
											}
											found = -1;
										}
										if (found != -1) {
											currentCommand = found+4;
											break targetSearch;
										}
										break rowLoop;
									}
								}
							}
							else {
								battleMode = 0;
							}
							currentCommand = findFirstSelectable();
						}
					}
					refreshCommandMenu();
				}
				if (Screen.keyPressed((long)262400, (long)262160)) {
					playSound(1, 0);
					if ((targetFlags&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((targetFlags&2) != 0) {
							if (battleMode == 1) {
								battleMode = 0;
								currentCommand = findFirstSelectable();
							}
							else {
								int next;
								if ((next = findNextSelectable(currentCommand)) == -1) {
									battleMode = 1;
								}
								else {
									currentCommand = next;
								}
							}
						}
						else {
							int next;
							if ((next = findNextSelectable(currentCommand)) == -1) {
								next = findFirstSelectable();
							}
							currentCommand = next;
						}
					}
					else {
						int target;
						if ((targetFlags&2) == 0) {
							int enemy = currentCommand-4;
							int column = enemyStats[enemy][28];
							int row = enemyStats[enemy][29];
							rightSearch:
							while (true) {
								if (++column > 1) {
									column = 0;
									if (--row < 0) {
										column = 0;
										row = 3;
									}
								}
								for (int m = 0; m < enemyCount; m++) {
									if ((enemyStats[m][14]&32768) == 0 && ((enemyStats[m][28] == column && enemyStats[m][29] == row)
											|| (enemyStats[m][29] == row && enemyKinds[enemyStats[m][27]][3] >= 3))) {
										if (!isInFrontRow(m)) {
											column = -1;
											row = 3;
											break;
										}
										target = m;
										break rightSearch;
									}
								}
							}
							currentCommand = target+4;
						}
						else if (battleMode == 2) {
							battleMode = 0;
							int other;
							if ((other = findSameRowIndex(currentCommand-4, false)) == -1) {
								other = findOtherRowIndex(currentCommand-4, false);
							}
							target = other;
							currentCommand = target+4;
						}
						else {
							int other;
							if ((other = findOtherRowIndex(currentCommand-4, true)) == -1) {
								battleMode = 2;
							}
							else {
								target = other;
								currentCommand = target+4;
							}
						}
					}
				}
				if (Screen.keyPressed((long)131076, (long)131136)) {
					playSound(1, 0);
					if ((targetFlags&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((targetFlags&2) != 0) {
							if (battleMode == 1) {
								battleMode = 0;
								currentCommand = findLastSelectable();
							}
							else {
								int prev;
								if ((prev = findPrevSelectable(currentCommand)) == -1) {
									battleMode = 1;
								}
								else {
									currentCommand = prev;
								}
							}
						}
						else {
							int prev;
							if ((prev = findPrevSelectable(currentCommand)) == -1) {
								prev = findLastSelectable();
							}
							currentCommand = prev;
						}
					}
					else {
						int target;
						if ((targetFlags&2) == 0) {
							int enemy = currentCommand-4;
							int column = enemyStats[enemy][28];
							int row = enemyStats[enemy][29];
							leftSearch:
							while (true) {
								if (--column < 0) {
									column = 1;
									if (++row > 3) {
										column = 1;
										row = 0;
									}
								}
								for (int m = 0; m < enemyCount; m++) {
									if ((enemyStats[m][14]&32768) == 0 && enemyStats[m][28] == column && enemyStats[m][29] == row) {
										if (isInFrontRow(m)) {
											target = m;
											break leftSearch;
										}
										break;
									}
								}
							}
							currentCommand = target+4;
						}
						else if (battleMode == 2) {
							battleMode = 0;
							int other;
							if ((other = findOtherRowIndex(currentCommand-4, false)) == -1) {
								other = findSameRowIndex(currentCommand-4, false);
							}
							target = other;
							currentCommand = target+4;
						}
						else {
							int other;
							if ((other = findSameRowIndex(currentCommand-4, true)) == -1) {
								battleMode = 2;
							}
							else {
								target = other;
								currentCommand = target+4;
							}
						}
					}
				}
				// The target goes into [24] as a unit id, 4096 or 8192. Items push it only with
				// targetFlags 1 or 16 set; other item picks keep the path pushed when the item was
				// chosen.
				if (Screen.wasReleased((long)20512, (long)20512)) {
					playSound(1, 1);
					inputLock = 0;
					if (battleMode == 1) {
						memberStats[activeMember][24] = 4096;
					}
					else if (battleMode == 2) {
						memberStats[activeMember][24] = 8192;
					}
					else {
						memberStats[activeMember][24] = (short)currentCommand;
					}
					if (memberStats[activeMember][21] != 41 || (targetFlags&0x11) != 0) {
						pushCommand();
					}
					inputLock = 0;
					setMenuMode(1);
					setAnimState(activeMember, 4);
					state = 2;
					phase = 1000;
					break;
				}
				// Going back from an attack returns to the command panel, from a skill to the
				// skill list, and from an item to its list. A bag item's count is given back.
				if (Screen.keyPressed((long)8192, (long)8192)) {
					playSound(1, 2);
					inputLock = 0;
					if (memberStats[activeMember][21] == 0) {
						if (commandPanel.locked) {
							commandPanel.locked = false;
							commandPanel.highlightIndex = -1;
						}
						setMenuMode(3);
						commandIndex = 0;
						loadCommand();
						if (currentCommand == -1) {
							currentCommand = 0;
						}
						state = 2;
						commandPanel.setSelectedIndex(currentCommand);
						phase = 4;
						break;
					}
					if (memberStats[activeMember][21] <= 40) {
						battleMode = 0;
						undoCommand();
						if (currentCommand == -1) {
							currentCommand = 0;
						}
						setMenuMode(5);
						spellMenu.setSelectedIndex(currentCommand);
						if (!spellMenu.keepAnchor) {
							spellMenu.anchorIndex = -1;
						}
						refreshDetailLevel();
						state = 2;
						phase = 500;
						break;
					}
					if (memberStats[activeMember][21] == 41) {
						String text = "";
						undoCommand();
						battleMode = 0;
						if (currentCommand >= 1000) {
							setMenuMode(7);
							actionPanel.setSelectedIndex(currentCommand-1000);
							if (!actionPanel.keepAnchor) {
								actionPanel.anchorIndex = -1;
							}
							text = removeFormatCodes(Screen.getText(306+itemTable[(party.members[activeMember].attributes[9+currentCommand-1000]<<3)+1]));
						}
						else {
							if (memberStats[activeMember][43] == 0) {
								addItem(memberStats[activeMember][42], 1);
							}
							if (currentCommand == -1) {
								currentCommand = 0;
							}
							setMenuMode(6);
							battleItems.setSelectedIndex(currentCommand);
							if (!battleItems.keepAnchor) {
								battleItems.anchorIndex = -1;
							}
							if (party.items[currentCommand][0] != 0 && party.items[currentCommand][1] != 0) {
								text = removeFormatCodes(Screen.getText(306+itemTable[(party.items[currentCommand][0]<<3)+1]));
							}
						}
						setTextBuffer(text);
						state = 2;
						phase = 600;
					}
				}
				break;

			case 4:
				switch (phase) {
					case 0: {
						int mode = partyMode;
						int count = 0;
						// Mode 3, where both bits were set, plays as a normal round.
						if (mode == 3) {
							mode = 0;
						}
						for (int n = 0; n < actionOrder.length; n++) {
							actionOrder[n] = -1;
							actionPriority[n] = -1;
						}
						// turn order: speed plus a random bonus
						if (mode <= 1) {
							for (int n = 0; n < enemyCount; n++) {
								if ((enemyStats[n][14]&0xc000) == 0) {
									actionOrder[count] = (byte)(n+4);
									// Turn priority is evade percent [10] plus 1-40, sorted
									// highest first. Slots left at -1 end the round. Example: 30 +
									// 25 = 55 acts before 40 + 10 = 50.
									actionPriority[count] = (short)(enemyStats[n][10]+randomRange(1, 40));
									count++;
								}
							}
						}
						if (mode != 1) {
							for (int n = 0; n < party.memberCount; n++) {
								if ((memberStats[n][14]&0xc000) == 0) {
									actionOrder[count] = (byte)n;
									actionPriority[count] = (short)(memberStats[n][10]+randomRange(1, 40));
									count++;
								}
							}
						}
						for (int n = 0; n < count-1; n++) {
							for (int k = count-1; k > n; --k) {
								if (actionPriority[k] > actionPriority[k-1]) {
									short priority = actionPriority[k-1];
									actionPriority[k-1] = actionPriority[k];
									actionPriority[k] = priority;
									priority = actionOrder[k-1];
									actionOrder[k-1] = actionOrder[k];
									actionOrder[k] = (byte)priority;
								}
							}
						}
						partyMode = 0;
						actionIndex = 0;
						break;
					}

					case 1:
						break;

					default:
						break stateSwitch;
				}
				for (int side = 0; side < damagePopups.length; side++) {
					for (int slot = 0; slot < damagePopups[side].length; slot++) {
						damagePopups[side][slot][0] = 5;
					}
				}
				cancelled = false;
				if ((currentActor = actionOrder[actionIndex]) <= 3) {
					GameScreen2.battle.updateTarget(memberStats[currentActor]);
					// Member actions in [21]: 0 attack, 1-40 a skill id, 41 an item, 254 flee, 255
					// none.
					if (memberStats[currentActor][21] == 0) {
						// [44] counts attacks for weapon growth, but not under 0x80; [47 + slot]
						// counts skill uses. Both stop at 100.
						if ((memberStats[currentActor][14]&128) == 0 && memberStats[currentActor][44] < 100) {
							memberStats[currentActor][44]++;
						}
						state = 5;
						phase = 0;
					}
					else if (memberStats[currentActor][21] <= 41) {
						if (memberStats[currentActor][21] <= 40) {
							int skillSlot = 0;
							for (int n = 0; n < party.members[currentActor].skills.length; n++) {
								if (memberStats[currentActor][21] == party.members[currentActor].skills[n]) {
									skillSlot = n;
									break;
								}
							}
							if (memberStats[currentActor][skillSlot+47] < 100) {
								memberStats[currentActor][skillSlot+47]++;
							}
						}
						state = 6;
						phase = 0;
					}
					else if (memberStats[currentActor][21] == 254) {
						state = 7;
						phase = 0;
					}
					else {
						actionIndex++;
						state = 12;
					}
				}
				else {
					GameScreen2.battle.updateTarget(enemyStats[currentActor-4]);
					// Enemy actions in [21]: 0 attack, 1 skill, 254 flee, 255 none.
					if (enemyStats[currentActor-4][21] == 0) {
						state = 9;
						phase = 0;
					}
					else if (enemyStats[currentActor-4][21] == 1) {
						state = 10;
						phase = 0;
					}
					else if (enemyStats[currentActor-4][21] == 254) {
						state = 11;
						phase = 0;
					}
					else if (enemyStats[currentActor-4][21] == 255) {
						actionIndex++;
						state = 12;
					}
				}
				break;

			case 5:
				switch (phase) {
					case 0:
						setAnimState(currentActor, 5);
						phase++;
						break stateSwitch;

					case 1:
						if (animTimeReached(currentActor, attackTiming.length/2)) {
							int target;
							if ((target = memberStats[currentActor][24]) >= 4) {
								target -= 4;
							}
							actionData[0] = currentActor;
							actionData[1] = memberStats[currentActor][24];
							if (actionData[1] >= 4) {
								setupAttack(memberStats[currentActor], enemyStats[target]);
							}
							else {
								setupAttack(memberStats[currentActor], memberStats[target]);
							}
							strikeIndex = 0;
							phase++;
							break;
						}
						break stateSwitch;

					case 2:
						break;

					case 3:
						// The swing lasts 5 ticks under 0x2000. Otherwise it lasts 4, 7 or 10
						// ticks for baseX 0, 1 or 2.
						if ((memberStats[currentActor][14]&0x2000) != 0 ? animTimeReached(currentActor, 5) : animTimeReached(currentActor, 5+baseX*3-1)) {
							autoAdvance = true;
							if ((party.members[currentActor].attributes[0]&128) == 0) {
								if (strikeIndex != 0) {
									setAnimState(currentActor, 14);
								}
								else {
									setAnimState(currentActor, 13);
								}
							}
							else if (strikeIndex == 0) {
								setAnimState(currentActor, 14);
							}
							else {
								setAnimState(currentActor, 13);
							}
							if (actionData[1] == actionData[0]) {
								resetEffectFlags();
							}
							phase++;
						}
						break stateSwitch;

					case 4:
						// Once every popup has ended, the tick is forced to 255 so the wait below
						// passes at once.
						if (allEffectsDone()) {
							actionQueue[currentActor][2] = 255;
						}
						if (animTimeReached(currentActor, 255)) {
							// A second strike follows unless the member is under 0x2020.
							if (strikeIndex == 0 && (memberStats[currentActor][14]&0x2020) == 0) {
								strikeIndex++;
								phase = 2;
							}
							else {
								setAnimState(currentActor, 6);
								phase = 10;
							}
						}
						break stateSwitch;

					case 10:
						if (animTimeReached(currentActor, 4)) {
							setAnimState(currentActor, 1);
							actionIndex++;
							state = 12;
						}
						break stateSwitch;

					case 100:
						phase++;
						break stateSwitch;

					case 101:
						phase++;
						break stateSwitch;

					case 102:
						setAnimState(currentActor, 6);
						phase = 10;
						break stateSwitch;

					default:
						break stateSwitch;
				}
				actionData[0] = currentActor;
				if (strikeIndex == 0) {
					// The main hand is skipped when it has the no-strike marker (0xFFFF, 0 hits),
					// unless the member is under 0x2020.
					if (actionData[3] == 65535 && actionData[2] == 0 && (memberStats[currentActor][14]&0x2020) == 0) {
						strikeIndex++;
					}
					else {
						autoAdvance = false;
						if ((memberStats[currentActor][14]&0x2000) != 0) {
							attackKind = 4;
						}
						else if ((memberStats[currentActor][14]&0x20) != 0) {
							attackKind = 5;
						}
						else {
							switch (equipmentAttribute(0, party.members[currentActor], true)) {
								case 0:
									attackKind = 3;
									break;

								case 2:
								case 3:
								case 5:
								case 6:
									attackKind = 0;
									break;

								case 4:
									attackKind = 1;
									break;

								case 7:
									attackKind = 2;
									break;

								default:
									break;
							}
						}
						int animBase;
						if ((party.members[currentActor].attributes[0]&128) == 0) {
							animBase = 7;
						}
						else {
							animBase = 10;
						}
						// baseX picks the swing variant from the hit count: 10 or more gives 2,
						// 2-9 gives 1, fewer gives 0. Main-hand swings are anims 7-9 and off-hand
						// swings 10-12; attribute bit 128 swaps the two ranges.
						if (actionData[2] >= 10) {
							baseX = 2;
						}
						else if (actionData[2] >= 2) {
							baseX = 1;
						}
						else {
							baseX = 0;
						}
						setAnimState(currentActor, animBase+baseX);
						if (actionData[1] <= 3) {
							setDamagePopup(memberStats[actionData[1]], 0, actionData[4], actionData[3], 0);
							if (actionData[6] != 5) {
								setDamagePopup(memberStats[actionData[1]], 1, actionData[6], actionData[5], 10);
							}
						}
						else {
							setDamagePopup(enemyStats[actionData[1]-4], 0, actionData[4], actionData[3], 0);
							if (actionData[6] != 5) {
								setDamagePopup(enemyStats[actionData[1]-4], 1, actionData[6], actionData[5], 10);
							}
						}
						if (actionData[8] != 5) {
							setDamagePopup(memberStats[currentActor], 1, actionData[8], actionData[7], actionData[9]);
						}
						if (actionData[1] != actionData[0]) {
							resetEffectFlags();
						}
						setHitCount(memberStats[currentActor], true);
						GameScreen2.battle.aimHitEffect(true, false);
					}
				}
				if (strikeIndex == 1) {
					// With no off-hand strike, a member with kind 1 in both hands plays the short
					// hand effect (phases 100-102); anyone else walks back.
					if (actionData[12] == 65535 && actionData[11] == 0) {
						strikeIndex++;
						if (equipmentAttribute(0, party.members[currentActor], true) == 1 && equipmentAttribute(0, party.members[currentActor], false) == 1) {
							setAnimState(currentActor, 1);
							phase = 100;
							break;
						}
						setAnimState(currentActor, 6);
						phase = 10;
						break;
					}
					autoAdvance = false;
					switch (equipmentAttribute(0, party.members[currentActor], false)) {
						case 0:
							attackKind = 3;
							break;

						case 2:
						case 3:
						case 5:
						case 6:
							attackKind = 0;
							break;

						case 4:
							attackKind = 1;
							break;

						case 7:
							attackKind = 2;
							break;

						default:
							break;
					}
					int animBase;
					if ((party.members[currentActor].attributes[0]&128) == 0) {
						animBase = 10;
					}
					else {
						animBase = 7;
					}
					if (actionData[11] >= 10) {
						baseX = 2;
					}
					else if (actionData[11] >= 2) {
						baseX = 1;
					}
					else {
						baseX = 0;
					}
					setAnimState(currentActor, animBase+baseX);
					if (actionData[1] <= 3) {
						setDamagePopup(memberStats[actionData[1]], 0, actionData[13], actionData[12], 0);
						if (actionData[15] != 5) {
							setDamagePopup(memberStats[actionData[1]], 1, actionData[15], actionData[14], 10);
						}
					}
					else {
						setDamagePopup(enemyStats[actionData[1]-4], 0, actionData[13], actionData[12], 0);
						if (actionData[15] != 5) {
							setDamagePopup(enemyStats[actionData[1]-4], 1, actionData[15], actionData[14], 10);
						}
					}
					if (actionData[17] != 5) {
						setDamagePopup(memberStats[currentActor], 1, actionData[17], actionData[16], actionData[18]);
					}
					if (actionData[1] != actionData[0]) {
						resetEffectFlags();
					}
					setHitCount(memberStats[currentActor], false);
					GameScreen2.battle.aimHitEffect(false, false);
				}
				phase++;
				break;

			case 6:
				switch (phase) {
					case 0:
						actionData[0] = currentActor;
						actionData[1] = memberStats[currentActor][24];
						actionData[2] = 0;
						actionData[11] = 0;
						loadActionParams(memberStats[currentActor]);
						setAnimState(currentActor, 3);
						// Skills 48, 51, 52 and 73-76 are announced by name only; the others by
						// name and power.
						if (actionParams[0] != 51 && actionParams[0] != 52 && actionParams[0] != 48 && (actionParams[0] < 73 || actionParams[0] > 76)) {
							setTextBuffer(new StringBuffer().append(getSkillName(actionParams[0])).append(actionParams[2]).toString());
						}
						else {
							setTextBuffer(getSkillName(actionParams[0]));
						}
						countdownAnim = -1;
						countdownTarget = memberStats[currentActor][24];
						phase++;
						break;

					case 1:
						if (animTimeReached(currentActor, 3)) {
							setAnimState(currentActor, 1);
							phase++;
						}
						break;

					case 2:
						setAnimState(currentActor, 19);
						fadeDir = 0;
						fadeColor = rgb(0, 0, 0);
						fadeMode = 0;
						fadeDir = 1;
						phase++;
						break;

					case 3:
						if (memberStats[currentActor][21] <= 40) {
							int actor = currentActor;
							bannerActor = actor;
							int skillType = skillLevelOf(party.members[actor], memberStats[actor][21]);
							bannerRect[2] = 0;
							bannerRect[1] = 1;
							bannerRect[3] = (short)(memberStats[actor][25]+13);
							bannerRect[4] = (short)(memberStats[actor][26]+25);
							if (memberStats[actor][21] >= 1 && memberStats[actor][21] <= 20) {
								if (skillType == 16) {
									bannerRect[0] = 2;
								}
								else {
									bannerRect[0] = 0;
								}
							}
							else if (memberStats[actor][21] >= 21 && memberStats[actor][21] <= 40) {
								if (skillType == 16) {
									bannerRect[0] = 3;
								}
								else {
									bannerRect[0] = 1;
								}
							}
							spellBanner.update(this);
							// With too little MP or a blocking status, the banner still plays and
							// the turn ends without effect (phase 900).
							if (memberStats[currentActor][3] < actionParams[2] || (memberStats[currentActor][14]&0x3010) != 0) {
								phase = 900;
								break;
							}
							memberStats[currentActor][3] -= actionParams[2];
							prepareSkill();
							drainedTotal = 0;
							absorbedTotal = 0;
							swapDone = false;
							if (memberStats[currentActor][24] <= 3) {
								loadTargetParams(memberStats[memberStats[currentActor][24]]);
								applyEffect(memberStats[currentActor], memberStats[memberStats[currentActor][24]]);
							}
							else if (memberStats[currentActor][24] <= 11) {
								loadTargetParams(enemyStats[memberStats[currentActor][24]-4]);
								applyEffect(memberStats[currentActor], enemyStats[memberStats[currentActor][24]-4]);
							}
							else if (memberStats[currentActor][24] == 4096) {
								for (int n = 0; n < party.memberCount; n++) {
									if ((memberStats[n][14]&0xc000) == 0 || (getRangeWeight(actionParams[0])&2) != 0) {
										loadTargetParams(memberStats[n]);
										applyEffect(memberStats[currentActor], memberStats[n]);
									}
								}
							}
							else {
								for (int n = 0; n < enemyCount; n++) {
									if ((enemyStats[n][14]&0x8000) == 0) {
										loadTargetParams(enemyStats[n]);
										applyEffect(memberStats[currentActor], enemyStats[n]);
									}
								}
							}
							applyDrainResult(memberStats[currentActor]);
						}
						else {
							drainedTotal = 0;
							absorbedTotal = 0;
							if (memberStats[currentActor][24] <= 3) {
								loadTargetParams(memberStats[memberStats[currentActor][24]]);
								applyEffect(memberStats[currentActor], memberStats[memberStats[currentActor][24]]);
							}
							else if (memberStats[currentActor][24] <= 11) {
								loadTargetParams(enemyStats[memberStats[currentActor][24]-4]);
								applyEffect(memberStats[currentActor], enemyStats[memberStats[currentActor][24]-4]);
							}
							else if (memberStats[currentActor][24] == 4096) {
								for (int n = 0; n < party.memberCount; n++) {
									if ((memberStats[n][14]&0xc000) == 0 || (getRangeWeight(actionParams[0])&2) != 0) {
										loadTargetParams(memberStats[n]);
										applyEffect(memberStats[currentActor], memberStats[n]);
									}
								}
							}
							else {
								for (int n = 0; n < enemyCount; n++) {
									if ((enemyStats[n][14]&0x8000) == 0) {
										loadTargetParams(enemyStats[n]);
										applyEffect(memberStats[currentActor], enemyStats[n]);
									}
								}
							}
							applyDrainResult(memberStats[currentActor]);
							// skillRates[7] is the percent chance that the item is used up. A bag
							// item leaves the inventory; a held item leaves the hand as id 48
							// (weapon row 0), and the stats are refreshed.
							if (skillRates[7] > randomRange(0, 99)) {
								if (memberStats[currentActor][43] == 0) {
									removeItem(memberStats[currentActor][42], 1);
								}
								else {
									if (memberStats[currentActor][43] == 1) {
										party.members[currentActor].attributes[9] = 48;
									}
									else if (memberStats[currentActor][43] == 2) {
										party.members[currentActor].attributes[10] = 48;
									}
									fillMemberStats(currentActor);
								}
							}
						}
						autoAdvance = false;
						phase++;
						break;

					case 4:
						if (animTimeReached(currentActor, 16)) {
							inputLock = 0;
							memberStats[currentActor][21] = 255;
							setAnimState(currentActor, 1);
							phase = 100;
						}
						break;

					case 100:
						if (actionParams[0] == 16) {
							Screen.openResource("fx", Screen.resourceRoot);
							spellEffect = createIconGrid(69, 50, 51);
							Screen.finishLoading();
							battleEffects[0][7] = 1;
							startFadeFromFlags();
							countdownAnim = 0;
							countdownY = Screen.screenHeight-66-40;
							phase = 7000;
							break;
						}
						setupCommand(actionParams[0], actionParams[2], memberStats[currentActor][24], 0);
						startFadeFromFlags();
						if (actionParams[0] == 36) {
							setupCommand(actionParams[0], actionParams[2], memberStats[currentActor][0], 1);
							phase = 5000;
							break;
						}
						if (actionParams[0] != 5 && actionParams[0] != 6) {
							phase = 200;
							break;
						}
						phase = 6000;
						break;

					case 200:
						if (battleEffects[0][5] == 0) {
							battleEffects[0][7] = 0;
							if (battleEffects[0][0] == 24) {
								playSound(1, 27);
							}
							fadeDir = 2;
							phase = 300;
						}
						break;

					case 300:
						if (fadeDir == 0) {
							for (int n = 0; n < party.memberCount; n++) {
								if (memberStats[n][37] != 0) {
									drawStatusTint(n, memberStats[n][37], memberStats[n][14]);
									memberStats[n][38] = memberStats[n][37];
									memberStats[n][39] |= memberStats[n][37];
									memberStats[n][37] = 0;
								}
							}
							countdownAnim = -1;
							autoAdvance = true;
							phase = 500;
							spellEffect = null;
						}
						break;

					case 500:
						if (memberStats[currentActor][24] == 8192) {
							for (int side = 0; side < damagePopups.length; side++) {
								for (int n = 0; n < enemyCount; n++) {
									damagePopups[side][enemyStats[n][0]][2] -= enemyStats[n][29];
								}
							}
						}
						resetEffectFlags();
						phase = 800;
						break;

					case 800:
						if (allEffectsDone()) {
							setAnimState(currentActor, 4);
							phase = 1000;
						}
						break;

					case 900:
						if (animTimeReached(currentActor, 15)) {
							inputLock = 0;
							memberStats[currentActor][21] = 255;
							setAnimState(currentActor, 1);
							phase = 950;
						}
						break;

					case 950:
						if (animTimeReached(currentActor, 2)) {
							setAnimState(currentActor, 4);
							phase = 1000;
						}
						break;

					case 1000:
						if (animTimeReached(currentActor, 3)) {
							setAnimState(currentActor, 1);
							actionIndex++;
							state = 12;
						}
						break;

					case 5000:
						if (battleEffects[0][5] == 0) {
							setupCommand(actionParams[0], actionParams[2], memberStats[currentActor][24], 0);
							setupCommand(actionParams[0], actionParams[2], memberStats[currentActor][0], 1);
							battleEffects[0][7] = 0;
							phase = 200;
						}
						break;

					case 6000:
						if (battleEffects[0][5] == 0) {
							setupCommand(21, 4, memberStats[currentActor][0], 0);
							phase = 200;
						}
						break;

					case 7000:
						if (countdownAnim == 0) {
							playSound(1, 37);
						}
						countdownY -= 5;
						if (++countdownAnim >= 13) {
							setupCommand(actionParams[0], actionParams[2], memberStats[currentActor][24], 0);
							phase = 200;
						}
						break;

					default:
						break;
				}
				break;

			case 7:
				runEscape();
				break;

			case 8:
				runPartyRetreat();
				break;

			case 9:
				switch (phase) {
					case 0: {
						int target;
						if ((target = enemyStats[currentActor-4][24]) >= 4) {
							target -= 4;
						}
						actionData[0] = currentActor;
						actionData[1] = enemyStats[currentActor-4][24];
						actionData[10] = 0;
						if (actionData[1] >= 4) {
							resolveAttack(enemyStats[currentActor-4], enemyStats[target], true);
						}
						else {
							resolveAttack(enemyStats[currentActor-4], memberStats[target], true);
						}
						initPending(currentActor-4);
						phase++;
						break;
					}

					case 1:
						if (flashState[1] == 0) {
							setHitCount(enemyStats[currentActor-4], true);
							aimHitEffect(true, false);
							if (actionData[1] <= 3) {
								setDamagePopup(memberStats[actionData[1]], 0, actionData[4], actionData[3], 0);
								if (actionData[6] != 5) {
									setDamagePopup(memberStats[actionData[1]], 1, actionData[6], actionData[5], 10);
								}
							}
							else {
								setDamagePopup(enemyStats[actionData[1]-4], 0, actionData[4], actionData[3], 0);
								if (actionData[6] != 5) {
									setDamagePopup(enemyStats[actionData[1]-4], 1, actionData[6], actionData[5], 10);
								}
							}
							if (actionData[8] != 5) {
								setDamagePopup(enemyStats[currentActor-4], 1, actionData[8], actionData[7], actionData[9]);
							}
							resetEffectFlags();
							phase++;
						}
						break;

					case 2:
						if (allEffectsDone()) {
							actionIndex++;
							state = 12;
						}
						break;

					default:
						break;
				}
				break;

			case 10:
				runEnemyAction();
				break;

			case 11:
				switch (phase) {
					case 0:
						initPending(currentActor-4);
						phase++;
						break;

					case 1:
						if (flashState[1] == 0) {
							setTextBuffer(Screen.getText(841));
							// A fleeing enemy is removed like a fallen one, but [41] stays 0, so
							// it gives no drop and no level share. [39] = 1 stops updateUnits from
							// handling it again.
							initQueueEntry(currentActor-4);
							enemyStats[currentActor-4][15] |= 32768;
							enemyStats[currentActor-4][14] |= 32768;
							enemyStats[currentActor-4][39] = 1;
							enemyStats[currentActor-4][17] = -1;
							enemyKinds[enemyStats[currentActor-4][27]][1]--;
							refreshItemList();
							phase++;
						}
						break;

					case 2:
						if (isQueueEmpty()) {
							inputLock = 0;
							actionIndex++;
							state = 12;
						}
						break;

					default:
						break;
				}
				break;

			case 12:
				if (currentActor < 4) {
					memberStats[currentActor][21] = 255;
				}
				updateUnits();
				spellEffect = null;
				System.gc();
				actionData[10] = 0;
				actionData[19] = 0;
				// State 18, set by updateUnits, is kept.
				if (state != 18) {
					returnState = state;
					state = 13;
				}
				break;

			case 13:
				if (isQueueEmpty()) {
					int outcome;
					// 57344 is 0xE000: the battle is lost when no member is free of 0x8000, 0x4000
					// and 0x2000.
					if ((outcome = countMembersWithoutFlag(57344) == 0 ? 2 : countLivingEnemies() == 0 ? 1 : 0) == 1) {
						playSound(0, 16);
						GameScreen2.loaded = false;
						GameScreen2.active = false;
						endMusic = 16;
						state = 15;
						phase = 0;
					}
					else if (outcome == 2) {
						playSound(0, 20);
						endMusic = 20;
						setTextBuffer(Screen.getText(840));
						state = 16;
						setSoftKeys(83, -1);
						phase = 0;
					}
					else if (returnState == 14) {
						// At round end, if every standing member has attribute bit 0x40, state 8
						// brings them forward before the next round.
						if (pickRandomTarget(true) == -1) {
							state = 8;
							phase = 0;
						}
						else {
							state = 1;
						}
					}
					else {
						boolean roundOver = false;
						if (actionIndex >= actionOrder.length) {
							roundOver = true;
						}
						else if (actionOrder[actionIndex] == -1) {
							roundOver = true;
						}
						if (roundOver) {
							state = 14;
							phase = 0;
						}
						else {
							state = 4;
							phase = 1;
						}
					}
					spellEffect = null;
					System.gc();
				}
				break;

			case 14:
				clearCommandSlots();
				runStatusTick();
				break;

			case 15:
				updateBattle();
				break;

			case 16:
				if (phase == 0) {
					if (Screen.keyPressed((long)20512, (long)20512)) {
						inputLock = 0;
					}
					if (inputLock == 0) {
						if (party.mapId == 12) {
							pendingAction = 0;
						}
						else {
							pendingAction = 1;
						}
						startFadeOut(rgb(255, 255, 255));
						phase = -1;
						setSoftKeys(-1, -1);
					}
				}
				break;

			case 17:
				runMenu();
				break;

			case 18: {
				switch (phase) {
					case 0:
						if ((alpha -= 15) < 0) {
							alpha = 0;
						}
						// fadeStep climbs 3 a tick up to 133 (45 ticks). Phase 1 then counts it
						// down from 80 by 2 every 4 ticks (160 ticks) while the portrait sinks 2
						// px each time.
						if ((fadeStep += 3) >= 133) {
							portraitX = enemyStats[0][25];
							portraitY = enemyStats[0][26];
							fadeStep = 5*16;
							copyRegion(buffer, (backdrop.getWidth()-Screen.screenWidth)>>1, 0, Screen.screenWidth, Screen.screenHeight-66, 4, 64);
							alpha = 255;
							fadeColor = rgb(255, 255, 255);
							playSound(1, 46);
							phase++;
						}
						break;

					case 1:
						fadeLevel++;
						if (frameCounter%4 == 0) {
							portraitY += 2;
							fadeStep -= 2;
						}
						if (fadeStep <= 0) {
							if (alpha > 0) {
								alpha -= 5;
							}
							else {
								alpha = 0;
							}
						}
						if (transitionStep > (((Screen.screenHeight/16+1)%2 == 0) ? Screen.screenHeight/16+2 : Screen.screenHeight/16+1)) {
							stopChannel(0);
							stopChannel(1);
							nextScene = 0;
						}
						break;
				}
				break;
			}

			default:
				break;
		}
		// frameCounter wraps at 300.
		frameCounter = ++frameCounter%300;
		if (nextScene != -1) {
			state = 19;
			for (int slot = 0; slot < groupCount; slot++) {
				groupSprites[slot] = null;
			}
			spellBanner = null;
			spellEffect = null;
			System.gc();
			// write the battle results back to the party
			for (int member = 0; member < party.memberCount; member++) {
				party.members[member].hpMp[0] = memberStats[member][2];
				party.members[member].hpMp[2] = memberStats[member][3];
				// Only the high status byte outlives the battle; low-byte statuses end with it.
				party.members[member].attributes[1] = (short)(memberStats[member][14]&0xff00);
				if ((memberStats[member][14]&8192) != 0) {
					tintImage(9, party.members[member].attributes[0]&15, 0);
				}
				else if ((memberStats[member][14]&32) != 0) {
					tintImage(50, party.members[member].attributes[0]&15, 0);
				}
				else {
					tintImage(party.members[member].attributes[0]&15, 0, 0);
				}
			}
		}
		if (state != startState) {
			if (state == 2) {
				setSoftKey(0, 80);
			}
			if (state == 4) {
				setSoftKey(0, -1);
			}
		}
		if (nextScene == 0) {
			releaseImages();
		}
		if (nextScene == 1) {
			releaseImages();
		}
		return nextScene;
	}

	// Moves every battle element by the change of the party and enemy anchors,
	// which follow the screen size and orientation.
	public final void update() {
		boolean portrait = Screen.screenWidth < Screen.screenHeight;
		int insetWidth = 14 * (Screen.leftIconCount + Screen.rightIconCount);
		int sideMargin = (40 - insetWidth) / 2 + (Screen.screenWidth > 320 ? (Screen.screenWidth - 320) / 2 : 0);
		int listTop = (Screen.screenHeight - 66 - 46 - 23 - 4 * (Screen.screenHeight <= 300 ? 37 : 40)) / 2 + 20 + 46;
		int partyX = portrait ? Screen.screenWidth - 50 : Screen.screenWidth - (50 + sideMargin + insetWidth);
		int partyY = portrait ? listTop - 30 : 26;
		int enemyX = portrait ? 16 : 5 + sideMargin;
		int enemyY = portrait ? listTop - 16 : 46;
		int rowSpacing = portrait ? (Screen.screenHeight <= 300 ? 37 : 40) : 40;
		int dx = partyX - partyOriginX;
		int dy = partyY - partyOriginY;
		int enemyDx = enemyX - enemyOriginX;
		int enemyDy = enemyY - enemyOriginY;
		int spacingDelta = 0;
		// Member i sits i rows below the first, so a spacing change moves it by i × delta.
		// Example: 40 to 37 moves member 2 up 6 px.
		if (lastRowSpacing != rowSpacing) {
			spacingDelta = Math.abs(lastRowSpacing - rowSpacing);
			if (lastRowSpacing > rowSpacing) spacingDelta = -spacingDelta;
			lastRowSpacing = rowSpacing;
		}
		partyOriginX = partyX;
		partyOriginY = partyY;
		enemyOriginX = enemyX;
		enemyOriginY = enemyY;
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			memberStats[i][25] += dx;
			memberStats[i][26] += dy;
			if (spacingDelta != 0 && i > 0) memberStats[i][26] += (i - 1) * spacingDelta + spacingDelta;
		}
		bannerRect[3] += dx;
		bannerRect[4] += dy;
		if (spacingDelta != 0 && bannerActor > 0 && bannerRect[1] == 1) bannerRect[4] += (bannerActor - 1) * spacingDelta + spacingDelta;
		for (int i = 0; i < enemyCount; i++) {
			enemyStats[i][25] += enemyDx;
			enemyStats[i][26] += enemyDy;
		}
		for (int i = 0; i < commandRects.length; i++) {
			int offsetX = enemyDx;
			int offsetY = enemyDy;
			if (battleEffects[i][8] <= 3 || battleEffects[i][8] == 4096) { offsetX = dx; offsetY = dy; }
			for (int k = 0; k < commandRects[i].length; k++) {
				commandRects[i][k][2] += offsetX;
				commandRects[i][k][3] += offsetY;
				if (spacingDelta != 0 && battleEffects[i][8] > 0 && battleEffects[i][8] <= 3) {
					commandRects[i][k][3] += (battleEffects[i][8] - 1) * spacingDelta + spacingDelta;
				}
			}
		}
		for (int i = 1; i >= 0; i--) {
			for (int k = 0; k < damagePopups[i].length; k++) {
				int offsetX = dx;
				int offsetY = dy;
				if (damagePopups[i][k][6] == 1) { offsetX = enemyDx; offsetY = enemyDy; }
				damagePopups[i][k][4] += offsetX;
				damagePopups[i][k][5] += offsetY;
				if (spacingDelta != 0 && damagePopups[i][k][6] == 0 && popupMember > 0 && popupMember <= 3) {
					damagePopups[i][k][5] += (popupMember - 1) * spacingDelta + spacingDelta;
				}
			}
		}
		int cursorDx = dx;
		int cursorDy = dy;
		if (cursorData[6] > 3) { cursorDx = enemyDx; cursorDy = enemyDy; }
		cursorData[4] += cursorDx;
		cursorData[5] += cursorDy;
		if (spacingDelta != 0 && actionData[1] > 0 && actionData[1] <= 3) {
			cursorData[5] += (actionData[1] - 1) * spacingDelta + spacingDelta;
		}
		int teamDx = dx;
		int teamDy = dy;
		if (hitCountPopup[5] == 1) { teamDx = enemyDx; teamDy = enemyDy; }
		hitCountPopup[3] += teamDx;
		hitCountPopup[4] += teamDy;
		if (spacingDelta != 0 && hitCountMember > 0 && hitCountMember <= 3) {
			hitCountPopup[4] += (hitCountMember - 1) * spacingDelta + spacingDelta;
		}
		if (messageText != null) messageRows = Screen.fitWidth(messageText, Screen.screenWidth - 10);
		if (state == 15) {
			cursorSpacing = Screen.screenWidth / 8;
			for (int i = 0; i < GameScreen3.party.memberCount; i++) {
				if ((memberStats[i][14] & 0x2020) != 0 && (memberStats[i][14] & 0x8000) == 0) cursorSpacing = Screen.screenWidth / 4;
			}
		}
		if (state == 18) {
			phase = 1;
			alpha = 0;
			fadeLevel = 255;
			fadeStep = 0;
			// always an odd count
			GameScreen3.transitionStep = (Screen.screenHeight / 16 + 1) % 2 == 0 ? Screen.screenHeight / 16 + 2 : Screen.screenHeight / 16 + 1;
		}
	}

        public final void onUpdate() {
    }

	private static int findFirstSelectable() {
		// targetFlags: 1 allows fallen members, 4 skips members under 0x48, 32 skips members under
		// 0x80.
		if ((targetFlags & 1) != 0) { return 0; }
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			if ((memberStats[i][14] & 0xC000) != 0) continue;
			if ((targetFlags & 4) != 0 && (memberStats[i][14] & 72) != 0) continue;
			if ((targetFlags & 32) != 0 && (memberStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}

	private static int findLastSelectable() {
		if ((targetFlags & 1) != 0) { return GameScreen3.party.memberCount - 1; }
		for (int i = GameScreen3.party.memberCount - 1; i >= 0; i--) {
			if ((memberStats[i][14] & 0xC000) != 0) continue;
			if ((targetFlags & 4) != 0 && (memberStats[i][14] & 72) != 0) continue;
			if ((targetFlags & 32) != 0 && (memberStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}

	private static int findNextSelectable(int index) {
		for (int i = index + 1; i < GameScreen3.party.memberCount; i++) {
			if (i > 3) { return -1; }
			if ((memberStats[i][14] & 0xC000) != 0 && (targetFlags & 1) == 0) continue;
			if ((targetFlags & 4) != 0 && (memberStats[i][14] & 72) != 0) continue;
			return i;
		}
		return -1;
	}

	private static int findPrevSelectable(int index) {
		for (int i = index - 1; i >= 0; i--) {
			if (i < 0) { return -1; }
			if ((memberStats[i][14] & 0xC000) != 0 && (targetFlags & 1) == 0) continue;
			if ((targetFlags & 4) != 0 && (memberStats[i][14] & 72) != 0) continue;
			if ((targetFlags & 32) != 0 && (memberStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}

	private static int pickRandomTarget(boolean skipFront) {
		int maxPick = 0;
		byte[] candidates = new byte[GameScreen3.party.memberCount];
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			if ((memberStats[i][14] & 0xC000) != 0) continue;
			// skipFront leaves out members with attributes bit 0x40.
			if (skipFront && (GameScreen3.party.members[i].attributes[0] & 64) != 0) continue;
			candidates[maxPick++] = (byte)i;
		}
		if (maxPick == 0) return -1;
		return candidates[GameScreen3.randomRange(0, maxPick - 1)];
	}

	private static int pickRandomEnemy(boolean skipBack) {
		int maxPick = 0;
		byte[] candidates = new byte[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			if ((enemyStats[i][14] & 0x8000) != 0) continue;
			if (skipBack && !isInFrontRow(i)) continue;
			candidates[maxPick++] = (byte)i;
		}
		if (maxPick == 0) return -1;
		return candidates[GameScreen3.randomRange(0, maxPick - 1)];
	}

	private static boolean isInFrontRow(int index) {
		int farRow = -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((enemyStats[i][14] & 0x8000) != 0) continue;
			if (enemyStats[i][29] > farRow) farRow = enemyStats[i][29];
		}
		// Example: with living columns 0-3, columns 2 and 3 count as front and columns 0 and 1 do
		// not.
		if (farRow - enemyStats[index][29] >= 2) return false;
		return true;
	}

	private static int findFrontmostEnemy() {
		int farRow = -1;
		int farCol = -1;
		int farCol2 = 9999;
		for (int i = 0; i < enemyCount; i++) {
			if ((enemyStats[i][14] & 0x8000) != 0) continue;
			if (enemyStats[i][29] >= farRow) {
				farRow = enemyStats[i][29];
				if (farCol != farRow) {
					farCol = farRow;
					farCol2 = 9999;
				}
			}
			if (i < farCol2) farCol2 = i;
		}
		return farCol2;
	}

	private static int findSameRowIndex(int index, boolean flagFloor) {
		int col = enemyStats[index][29];
		if (flagFloor && enemyStats[index][28] == 0) return -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((enemyStats[i][14] & 0x8000) != 0) continue;
			if (enemyStats[i][28] == 0 && enemyStats[i][29] == col) return i;
		}
		return -1;
	}

	private static int findOtherRowIndex(int index, boolean flagFloor) {
		int col = enemyStats[index][29];
		if (flagFloor && enemyStats[index][28] == 1) return -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((enemyStats[i][14] & 0x8000) != 0) continue;
			if (enemyStats[i][28] == 1 && enemyStats[i][29] == col) return i;
		}
		return -1;
	}

	// Chooses which hands strike from the item types held and fills the attack result slots.
	private static void setupAttack(short[] attacker, short[] defender) {
		int member = attacker[0];
		int mainKind = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], true);
		int offKind = GameScreen3.equipmentAttribute(0, GameScreen3.party.members[member], false);
		// hands is a bit set: 0x1 means the main hand strikes and 0x10 means the off hand strikes.
		// 273 (0x111) marks a main hand of kind 1 and 4113 (0x1011) an off hand of kind 1; in both
		// cases the two results are merged below. 0 means neither hand strikes, which happens when
		// both items are of kind 1 (1 + (1 << 8) = 257).
		int hands;
		if (mainKind == 7) { hands = 1; }
		else if (offKind == 7) { hands = 16; }
		else if (mainKind + offKind == 0) { hands = 1; }
		else if (offKind == 0) { if (mainKind == 1) { hands = 273; } else { hands = 1; } }
		else if (mainKind == 0) { if (offKind == 1) { hands = 4113; } else { hands = 16; } }
		else if (mainKind + (offKind << 8) == 257) { hands = 0; }
		else if (offKind == 1) { hands = 4113; }
		else if (mainKind == 1) { hands = 273; }
		else { hands = 17; }
		int mainRow;
		int offRow;
		// Bit 128 of attributes[0] swaps which of attributes[9] and [10] counts as the main hand.
		// Subtracting '0' (48) turns an item id into its weaponTable row. resolveSprite uses the
		// same offset for ids from 48 on.
		if ((GameScreen3.party.members[member].attributes[0] & 128) == 0) { mainRow = GameScreen3.party.members[member].attributes[9] - '0'; }
		else { mainRow = GameScreen3.party.members[member].attributes[10] - '0'; }
		if ((GameScreen3.party.members[member].attributes[0] & 128) == 0) { offRow = GameScreen3.party.members[member].attributes[10] - '0'; }
		else { offRow = GameScreen3.party.members[member].attributes[9] - '0'; }
		// A damage slot of 0xFFFF with 0 hits marks a hand that does not strike. State 5 checks
		// for exactly this pair and skips that hand's swing.
		actionData[3] = 0xFFFF;
		actionData[2] = 0;
		actionData[12] = 0xFFFF;
		actionData[11] = 0;
		// Without status 0x2000 or 0x20, a merged pair falls back to the single other hand when
		// that hand's row is 24 or 41. With either status set, the extra popups are switched off
		// by giving them kind 5.
		if ((attacker[14] & (0x2000 | 0x20)) == 0) {
			if (hands == 273) { if (offRow == 24 || offRow == 41) hands = 16; }
			else if (hands == 4113 && (mainRow == 24 || mainRow == 41)) { hands = 1; }
		}
		else { actionData[15] = 5; actionData[6] = 5; actionData[8] = 5; }
		actionData[10] = 0;
		actionData[19] = 0;
		// A member with attribute bit 0x40 strikes only when one hand holds a weapon of kind 7.
		// Otherwise no attack is rolled: each striking hand whose weapon kind is not 1 shows a
		// miss (kind 3, 0 damage), and a kind-1 hand keeps its no-strike marker.
		if ((GameScreen3.party.members[member].attributes[0] & 64) == 64) {
			if ((attacker[14] & (0x2000 | 0x20)) != 0) {
				if (hands != 0) { actionData[2] = 0; actionData[3] = 0; actionData[4] = 3; actionData[5] = 0; actionData[6] = 5; actionData[7] = 0; actionData[8] = 5; return; }
				actionData[2] = 0; actionData[3] = 0xFFFF; actionData[4] = 5; actionData[5] = 0; actionData[6] = 5; actionData[7] = 0; actionData[8] = 5;
				return;
			}
			if (GameScreen3.weaponTable[mainRow * 13] != 7 && GameScreen3.weaponTable[offRow * 13] != 7) {
				if ((hands & 1) != 0 && GameScreen3.weaponTable[mainRow * 13] != 1) {
					actionData[2] = 0; actionData[3] = 0; actionData[4] = 3; actionData[5] = 0; actionData[6] = 5; actionData[7] = 0; actionData[8] = 5;
				}
				if ((hands & 0x10) != 0 && GameScreen3.weaponTable[offRow * 13] != 1) {
					actionData[11] = 0; actionData[12] = 0; actionData[13] = 3; actionData[14] = 0; actionData[15] = 5; actionData[16] = 0; actionData[17] = 5;
				}
				return;
			}
		}
		if ((hands & 1) != 0) { resolveAttack(attacker, defender, true); }
		if ((hands & 0x10) != 0) { resolveAttack(attacker, defender, false); }
		// The kind-1 hand's result is folded into the other hand's slots. If the other hand landed
		// no hits, its slots show a miss, and the defender gets back what the kind-1 hand already
		// took, so neither hand counts. Example: the main hand deals 12 and the off hand lands 0
		// hits; the defender regains 12 and the pair shows one miss.
		if (hands == 273) {
			if (0 < actionData[11]) {
				actionData[12] += actionData[3];
				actionData[11] += actionData[2];
			} else {
				actionData[11] = 0;
				actionData[12] = 0;
				actionData[13] = 3;
				if (0 < mainHandDamage) { defender[2] += mainHandDamage; }
			}
			actionData[3] = 0xFFFF;
			actionData[2] = 0;
		} else if (hands == 4113) {
			if (0 < actionData[2]) {
				actionData[3] += actionData[12];
				actionData[2] += actionData[11];
			} else {
				actionData[2] = 0;
				actionData[3] = 0;
				actionData[4] = 3;
				if (0 < offHandDamage) { defender[2] += offHandDamage; }
			}
			actionData[12] = 0xFFFF;
			actionData[11] = 0;
		} else if (hands == 0) {
			actionData[3] = 0xFFFF; /* -1 stored unsigned */
			actionData[2] = 0;
			actionData[12] = 0xFFFF;
			actionData[11] = 0;
		}
		// Under status 0x2000 or 0x20 the shown figures are zeroed. A no-strike pair also marks
		// the main slot with kind 5.
		if ((attacker[14] & (0x2000 | 0x20)) != 0) {
			if (hands != 0) { actionData[3] = 0; actionData[2] = 0; actionData[12] = 0; actionData[11] = 0; }
			else { actionData[3] = 0xFFFF; actionData[2] = 0; actionData[12] = 0xFFFF; actionData[11] = 0; actionData[4] = 5; }
		}
		// Hit counts are capped at 64 (40 + 24).
		if (actionData[2] > 40 + 24) { actionData[2] = 40 + 24;  }
		if (actionData[11] > 40 + 24) { actionData[11] = 40 + 24;  }
	}

	/**
	 * Resolves one attack of attacker on defender. The mainHand flag picks the
	 * attacker's main-hand or off-hand values and the result slots in
	 * actionData. After the damage, the attacker's special effect is applied.
	 */
	private static void resolveAttack(short[] attacker, short[] defender, boolean mainHand) {
		int restrictFlag = 0;
		short resistMask = 0;
		int unit = attacker[0];
		if (unit > 3) {
			unit -= 4;
		}
		if (attacker[1] == 0) {
			if (mainHand) {
				restrictFlag = GameScreen3.equipmentAttribute(5, GameScreen3.party.members[unit], true);
				resistMask = memberStats[unit][7];
			} else {
				restrictFlag = GameScreen3.equipmentAttribute(5, GameScreen3.party.members[unit], false);
				resistMask = memberStats[unit][32];
			}
		}
		int hitRate = 0;
		int dodgeRate = 0;
		// The number of tries is the weapon level ([4] main, [28] off) plus the speed offset [20]
		// - 20, and is at least 1. [20] starts at 20, so only applyEffect cases 5 and 6 change the
		// count. Example: level 6 with [20] = 15 gives 1 try; with [20] = 30 it gives 16.
		int startVal = mainHand ? attacker[4] : attacker[28];
		int agiBase = mainHand ? attacker[5] : attacker[29];
		startVal += attacker[20] - 20;
		if (startVal < 1) {
			startVal = 1;
		}
		// Status 0x200 halves the success percent, for the attacker here and for the defender just
		// below.
		if ((attacker[14] & 0x200) != 0) {
			agiBase /= 2;
		}
		hitRate = countHits(attacker, startVal, agiBase);
		startVal = defender[9];
		agiBase = defender[10];
		if ((defender[14] & 0x200) != 0) {
			agiBase /= 2;
		}
		dodgeRate = countHits(defender, startVal, agiBase);
		// Hits landed are the attacker's successes minus the defender's successful evasions, never
		// below 0.
		int numAttacks = hitRate - dodgeRate;
		int atkDamage = 0;
		if (numAttacks <= 0) {
			numAttacks = 0;
		} else {
			// Under these conditions every try counts as a hit, whatever was rolled.
			atkDamage = mainHand ? attacker[4] : attacker[28];
			// Once at least one hit lands, the count becomes the full weapon level in these cases.
			// Enemies, and members whose [34] is 0, get it on any enemy id, but on a party target
			// only when the defender has a 0x48 status bit. Members with a nonzero [34] get it on
			// any party target, but on an enemy only when the defender has 0x48.
			if (attacker[1] != 0) {
				if (attacker[24] < 4) {
					if ((defender[14] & 72) != 0) {
						numAttacks = atkDamage;
					}
				} else {
					numAttacks = atkDamage;
				}
			} else if (attacker[34] == 0) {
				if (attacker[24] < 4) {
					if ((defender[14] & 72) != 0) {
						numAttacks = atkDamage;
					}
				} else {
					numAttacks = atkDamage;
				}
			} else if (attacker[24] < 4) {
				numAttacks = atkDamage;
			} else if ((defender[14] & 72) != 0) {
				numAttacks = atkDamage;
			}
		}
		// A defender already at 0 HP takes no hits when the attacker's [33] is 4, the value that
		// selects the HP-drain branch below.
		if (defender[2] <= 0 && attacker[33] == 4) {
			numAttacks = 0;
		}
		if (mainHand) {
			actionData[2] = numAttacks;
			if (numAttacks >= 1) {
				actionData[4] = 0;
			} else {
				actionData[4] = 3;
			}
		} else {
			actionData[11] = numAttacks;
			if (numAttacks >= 1) {
				actionData[13] = 0;
			} else {
				actionData[13] = 3;
			}
		}
		// Against an enemy defender, power rises by 20 when the weapon value ([7] main, [32] off)
		// shares a bit with the kind flags. Failing that, it also rises by 20 when restrictFlag
		// shares a bit with the defender's [19]. Both values stay 0 for enemy attackers, so
		// enemies never get this bonus.
		atkDamage = mainHand ? attacker[6] : attacker[30];
		agiBase = defender[13];
		if (defender[1] == 1) {
			if ((resistMask & enemyKinds[defender[27]][2]) > 0) {
				atkDamage += 20;
			} else if ((restrictFlag & defender[19]) > 0) {
				atkDamage += 20;
			}
		}
		hitRate = numAttacks;
		dodgeRate = agiBase;
		int atkAccum = 0;
		if (hitRate == 0) {
			atkAccum = 0;
		} else {
			if ((attacker[14] & 0x800) != 0) {
				atkDamage /= 2;
			}
			if ((defender[14] & 0x800) != 0) {
				dodgeRate /= 2;
			}
			// Each hit deals power + randomRange(0, power) minus defence [13], never below 0;
			// 0x800 halves power on the attacker and defence on the defender. A roll under 5 adds
			// the power once more and sets actionData[10] or [19]. That flag later causes the
			// white flash and selects the longer recoil row of attackFrames. Example: power 30,
			// defence 20 and a roll of 12 give 22.
			for (startVal = 0; startVal < hitRate; startVal++) {
				int max = atkDamage;
				int repVal = max + GameScreen3.randomRange(0, max);
				repVal -= dodgeRate;
				if (repVal < 0) {
					repVal = 0;
				}
				atkAccum += repVal;
				int specRate = GameScreen3.randomRange(0, 100);
				if (specRate < 5) {
					if (mainHand) {
						actionData[10] = 1;
					} else {
						actionData[19] = 1;
					}
					atkAccum += max;
				}
			}
			// The total is kept within 32767 because it is stored in short fields.
			if (atkAccum > 32767) {
				atkAccum = 32767;
			}
		}
		if (mainHand) {
			actionData[3] = atkAccum;
			mainHandDamage = atkAccum;
		} else {
			actionData[12] = atkAccum;
			offHandDamage = atkAccum;
		}
		// If the hand in use has an effect value of exactly 32, HP is not touched here. The heal
		// branch at the end handles those hits instead.
		startVal = 0;
		if (!mainHand || attacker[8] != 32) {
			if (mainHand || attacker[33] != 32) {
				startVal = 1;
			}
		}
		if (startVal != 0) {
			// When the damage exceeds the HP left, the recorded damage is cut to the HP the
			// defender had. setupAttack can then hand back exactly that amount.
			dodgeRate = defender[2];
			defender[2] -= atkAccum;
			if (defender[2] < 0) {
				if (mainHand) {
					mainHandDamage = dodgeRate;
				} else {
					offHandDamage = dodgeRate;
				}
				defender[2] = 0;
			}
		}
		// Apply the attacker's special effect, chosen by the bits of its effect value.
		agiBase = mainHand ? attacker[8] : attacker[33];
		if (mainHand) {
			actionData[5] = 0;
			actionData[6] = 5;
			actionData[7] = 0;
			actionData[8] = 5;
		} else {
			actionData[14] = 0;
			actionData[15] = 5;
			actionData[16] = 0;
			actionData[17] = 5;
		}
		// Bits of the effect value are checked in this order: 0x3 inflicts a status, 0x4 drains
		// HP, 0x8 drains MP, 0x10 adds flat damage, 0x20 heals. Only the first matching branch
		// runs.
		if (agiBase != 0) {
			if ((agiBase & 3) != 0) {
				// A status needs one of three things: the defender is an enemy, it lost HP this
				// hit, or it holds no kind-1 item in either hand. It then lands when the hits
				// outnumber the attacker's successes against the defender's magic-defence values
				// [11] and [12].
				if (defender[1] != 0 || atkAccum != 0 || (GameScreen3.equipmentAttribute(0, GameScreen3.party.members[defender[0]], true) != 1 && GameScreen3.equipmentAttribute(0, GameScreen3.party.members[defender[0]], false) != 1)) {
					startVal = defender[11];
					dodgeRate = defender[12];
					if ((defender[14] & 0x200) != 0) {
						dodgeRate /= 2;
					}
					dodgeRate = countHits(attacker, startVal, dodgeRate);
					if (hitRate > dodgeRate) {
						// With bit 0 set, that bit is dropped and the two bytes are swapped, so
						// 0x0401 sets 0x0004. With bit 1, the value is used as it stands minus
						// that bit, so 0x0402 sets 0x0400. The result is ORed into the pending
						// status [15].
						if ((agiBase & 1) != 0) {
							agiBase &= 254;
							agiBase = (agiBase >> 8 & 255) + ((agiBase & 255) << 8);
						} else {
							agiBase &= 253;
						}
						int status = defender[15];
						status |= agiBase;
						defender[15] = (short) status;
					}
					return;
				}
			} else if ((agiBase & 4) != 0) {
				if (hitRate != 0) {
					if (defender[1] != 1 || (enemyKinds[defender[27]][2] & 128) == 0) {
						if (defender[1] == 1) {
							// HP drained is max HP × hits / 16, capped at 22768 and at least 1.
							// Example: max HP 200 with 3 hits gives 600 / 16 = 37.
							startVal = GameScreen3.enemyTable[enemyKinds[defender[27]][0] * 25 + 2] * hitRate / 16;
						} else {
							startVal = GameScreen3.party.members[defender[0]].hpMp[1] * hitRate / 16;
						}
						if (startVal > 22768) {
							startVal = 22768;
						}
						if (startVal == 0) {
							startVal = 1;
						}
						defender[2] -= startVal;
						// The defender is clamped here unless a member aims at the whole party or
						// at itself. In the self case the same row is clamped as the attacker just
						// below.
						if (attacker[1] != 0 || attacker[24] != 4096) {
							if (attacker[0] != attacker[24]) {
								clampHp(defender);
							}
						}
						attacker[2] += startVal;
						clampHp(attacker);
						if (mainHand) {
							actionData[3] += startVal;
							actionData[4] = 0;
							actionData[7] = startVal;
							actionData[8] = 1;
							// A delay of 10 on the attacker's popup keeps it from showing at the
							// same moment as the target's when both are on the party side.
							if (attacker[1] == 0 && attacker[24] == 4096 || attacker[0] == attacker[24]) {
								actionData[9] = 10;
							} else {
								actionData[9] = 0;
							}
						} else {
							actionData[12] += startVal;
							actionData[13] = 0;
							actionData[16] = startVal;
							actionData[17] = 1;
							if (attacker[1] == 0 && attacker[24] == 4096 || attacker[0] == attacker[24]) {
								actionData[18] = 10;
							} else {
								actionData[18] = 0;
							}
						}
						return;
					}
					// Kind flag 128 reverses the drain: the defender gains and the attacker loses.
					// Here the division comes before the multiplication, so max 200 with 3 hits
					// gives 12 × 3 = 36.
					if (attacker[1] == 1) {
						startVal = GameScreen3.enemyTable[enemyKinds[defender[27]][0] * 25 + 2] / 16 * hitRate;
					} else {
						startVal = GameScreen3.party.members[attacker[0]].hpMp[1] / 16 * hitRate;
					}
					if (startVal > 22768) {
						startVal = 22768;
					}
					if (startVal == 0) {
						startVal = 1;
					}
					defender[2] += startVal;
					clampHp(defender);
					attacker[2] -= startVal;
					clampHp(attacker);
					if (mainHand) {
						actionData[3] = startVal;
						actionData[4] = 1;
						actionData[7] = startVal;
						actionData[8] = 0;
						actionData[9] = 0;
					} else {
						actionData[12] = startVal;
						actionData[13] = 1;
						actionData[16] = startVal;
						actionData[17] = 0;
						actionData[18] = 0;
					}
					return;
				}
			} else if ((agiBase & 8) != 0) {
				if (hitRate != 0) {
					if (defender[1] != 1 || (enemyKinds[defender[27]][2] & 128) == 0) {
						if (defender[1] == 1) {
							// MP drained is max MP / 16 × hits, with no cap and no minimum.
							// Example: max MP 50 with 2 hits gives 3 × 2 = 6.
							startVal = GameScreen3.enemyTable[enemyKinds[defender[27]][0] * 25 + 3] / 16 * hitRate;
						} else {
							startVal = GameScreen3.party.members[defender[0]].hpMp[3] / 16 * hitRate;
						}
						defender[3] -= startVal;
						clampMp(defender);
						attacker[3] += startVal;
						clampMp(attacker);
						if (mainHand) {
							actionData[5] = startVal;
							actionData[6] = 0;
							actionData[7] = startVal;
							actionData[8] = 2;
							actionData[9] = 10;
						} else {
							actionData[14] = startVal;
							actionData[15] = 0;
							actionData[16] = startVal;
							actionData[17] = 2;
							actionData[18] = 10;
						}
						return;
					}
					if (attacker[1] == 1) {
						startVal = GameScreen3.enemyTable[enemyKinds[defender[27]][0] * 25 + 3] / 16 * hitRate;
					} else {
						startVal = GameScreen3.party.members[attacker[0]].hpMp[3] / 16 * hitRate;
					}
					defender[3] += startVal;
					clampMp(defender);
					attacker[3] -= startVal;
					clampMp(attacker);
					if (mainHand) {
						actionData[5] = startVal;
						actionData[6] = 2;
						actionData[7] = startVal;
						actionData[8] = 0;
						actionData[9] = 10;
					} else {
						actionData[14] = startVal;
						actionData[15] = 2;
						actionData[16] = startVal;
						actionData[17] = 0;
						actionData[18] = 10;
					}
					return;
				}
			} else if ((agiBase & 16) != 0) {
				if (hitRate != 0) {
					// Bit 0x10 adds 20 damage per landed hit, shown on the second popup line.
					defender[2] -= hitRate * 20;
					if (defender[2] < 0) {
						defender[2] = 0;
					}
					if (mainHand) {
						actionData[5] = hitRate * 20;
						actionData[6] = 0;
						return;
					} else {
						actionData[14] = hitRate * 20;
						actionData[15] = 0;
						return;
					}
				}
			} else {
				if ((agiBase & 32) == 0) {
					return;
				}
				if (hitRate <= 0) {
					if (mainHand) {
						actionData[4] = 3;
						return;
					} else {
						actionData[13] = 3;
						return;
					}
				}
				// Bit 0x20 heals attack power + randomRange(30, 60) per hit. A fallen (0x8000)
				// defender gets nothing, and an off-hand heal on a defender at 0 HP turns into a
				// miss. Kind flag 128 turns the heal into damage.
				agiBase = 0;
				for (int i = 0; i < hitRate; i++) {
					if (mainHand) {
						agiBase += attacker[6] + GameScreen3.randomRange(30, 60);
					} else {
						agiBase += attacker[30] + GameScreen3.randomRange(30, 60);
					}
				}
				if (defender[1] != 1 || (enemyKinds[defender[27]][2] & 128) == 0) {
					if ((defender[14] & 32768) == 0) {
						if (mainHand || defender[2] > 0) {
							defender[2] += agiBase;
							clampHp(defender);
							if (mainHand) {
								actionData[4] = 1;
								actionData[3] = agiBase;
								return;
							} else {
								actionData[13] = 1;
								actionData[12] = agiBase;
								return;
							}
						} else {
							actionData[19] = 0;
							actionData[11] = 0;
							actionData[13] = 3;
							return;
						}
					}
					return;
				}
				defender[2] -= agiBase;
				clampHp(defender);
				if (mainHand) {
					actionData[4] = 0;
					actionData[3] = agiBase;
					return;
				} else {
					actionData[13] = 0;
					actionData[12] = agiBase;
					return;
				}
			}
		}
	}

	/**
	 * Counts how many of the given number of tries succeed, each with the
	 * given percent chance. A unit with status bits 0x2020 set never succeeds.
	 */
	private static int countHits(short[] unit, int level, int percent) {
		int hits = 0;
		if ((unit[14] & 8224) != 0) {
			return 0;
		}
		// The check uses a strict >, so a percent of 0 never succeeds. Example: 10 tries at 50
		// percent succeed about 5 times.
		for (int roll = 0; roll < level; roll++) {
			if (percent > GameScreen3.randomRange(0, 100)) {
				hits++;
			}
		}
		return hits;
	}

	/** Applies this turn's status changes to every party member and every enemy. */
	private static void updateUnits() {
		int bodyColor_;
		int bit;
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			// When flagged, tint the member with the colour of its lowest set status bit.
			if (memberStats[i][40] == 1) {
				// [40] = 1 re-tints the member from the lowest bit left in [39], using the same
				// colours as drawStatusTint.
				short[] unitStats = memberStats[i];
				int statusId_ = 0;
				int j = 8;
				bodyColor_ = 0;
				bit = 1;
				while (true) {
					statusId_ = bodyColor_;
					if (j == 0) {
						break;
					}
					if ((unitStats[39] & bit) != 0) {
						if (bit != 1) {
							if (bit != 2) {
								if (bit != 4) {
									if (bit != 8) {
										if (bit != 16) {
											if (bit != 32) {
												if (bit != 64) {
													if (bit != 128) {
														statusId_ = 0;
													} else {
														statusId_ = 8388736;
													}
												} else {
													statusId_ = 16744703;
												}
											} else {
												statusId_ = 16711680;
											}
										} else {
											statusId_ = 8421504;
										}
									} else {
										statusId_ = 33023;
									}
								} else {
									statusId_ = 16744448;
								}
							} else {
								statusId_ = 16776960;
							}
						} else {
							statusId_ = 65280;
						}
					}
					bodyColor_ = statusId_;
					if (statusId_ != 0) {
						break;
					}
					bit <<= 1;
					j--;
				}
				bodyColor_ = statusId_;
				if ((unitStats[14] & 8192) != 0) {
					GameScreen3.tintImage(9, GameScreen3.party.members[unitStats[0]].attributes[0] & 15, bodyColor_);
				} else if ((unitStats[14] & 32) != 0) {
					GameScreen3.tintImage(50, GameScreen3.party.members[unitStats[0]].attributes[0] & 15, bodyColor_);
				} else {
					GameScreen3.tintImage(GameScreen3.party.members[unitStats[0]].attributes[0] & 15, 0, bodyColor_);
				}
			}
			memberStats[i][40] = 0;
			if (memberStats[i][38] != 0) {
				// When 0x2000 or 0x20 changes, all three sheets are reset and the last tint [38]
				// is put on the new one.
				if ((memberStats[i][14] & 8192) == 0 && (memberStats[i][15] & 8192) != 0
						|| (memberStats[i][14] & 8192) != 0 && (memberStats[i][15] & 8192) == 0
						|| (memberStats[i][14] & 32) == 0 && (memberStats[i][15] & 32) != 0
						|| (memberStats[i][14] & 32) != 0 && (memberStats[i][15] & 32) == 0) {
					GameScreen3.tintImage(GameScreen3.party.members[i].attributes[0] & 15, 0, 0);
					GameScreen3.tintImage(9, GameScreen3.party.members[i].attributes[0] & 15, 0);
					GameScreen3.tintImage(50, GameScreen3.party.members[i].attributes[0] & 15, 0);
					drawStatusTint(i, memberStats[i][38], memberStats[i][15]);
				}
			}
			// The pending status becomes the current one, and HP 0 adds 0x8000.
			memberStats[i][14] = memberStats[i][15];
			if (memberStats[i][2] == 0) {
				memberStats[i][14] |= 32768;
			}
			if ((memberStats[i][14] & 32768) != 0) {
				memberStats[i][2] = 0;
				// 41504 is 0xA220: a fallen member keeps only 0x8000, 0x2000, 0x200 and 0x20, and
				// its stats are rebuilt.
				memberStats[i][14] &= 41504;
				memberStats[i][37] = 0;
				memberStats[i][38] = 0;
				memberStats[i][39] = 0;
				fillMemberStats(i);
				memberStats[i][13] = (short) GameScreen3.defensePower(GameScreen3.party.members[i]);
				memberStats[i][11] = (short) GameScreen3.magicDefenceLevel(GameScreen3.party.members[i]);
				memberStats[i][23] = 0;
				memberStats[i][20] = 20;
				memberStats[i][22] = 0;
				if ((memberStats[i][14] & 8192) != 0) {
					GameScreen3.tintImage(9, GameScreen3.party.members[i].attributes[0] & 15, 0);
				} else if ((memberStats[i][14] & 32) != 0) {
					GameScreen3.tintImage(50, GameScreen3.party.members[i].attributes[0] & 15, 0);
				} else {
					GameScreen3.tintImage(GameScreen3.party.members[i].attributes[0] & 15, 0, 0);
				}
			}
			updateFlagIndex(memberStats[i]);
			memberStats[i][41] = (short) lowHp(i);
			setAnimState(i, 1);
			memberStats[i][15] = memberStats[i][14];
		}
		// Defeating an enemy whose kind id is 127 switches to state 18 at once.
		int flag = 0;
		for (int e = 0; e < enemyCount; e++) {
			enemyStats[e][14] = enemyStats[e][15];
			if (enemyStats[e][39] != 1) {
				if (enemyStats[e][2] == 0) {
					enemyStats[e][14] |= 32768;
				}
				// 24608 is 0x6020; any of these bits also counts an enemy as fallen.
				if ((enemyStats[e][14] & 24608) != 0) {
					enemyStats[e][14] |= 32768;
				}
				// [40] is the mirror axis for enemies under 0x80, set to the sprite centre.
				if (enemyStats[e][40] == 0 && (enemyStats[e][14] & 128) != 0) {
					enemyStats[e][40] = (short) (enemyStats[e][25] + spriteSizes[enemyKinds[enemyStats[e][27]][3]] / 2);
				} else if (enemyStats[e][40] != 0 && (enemyStats[e][14] & 128) == 0) {
					enemyStats[e][40] = 0;
				}
				updateFlagIndex(enemyStats[e]);
				if ((enemyStats[e][14] & 32768) != 0) {
					if (enemyKinds[enemyStats[e][27]][0] == 127) {
						short[] sArr = enemyKinds[enemyStats[e][27]];
						sArr[1] = (short) (sArr[1] - 1);
						fadeLevel = 0;
						flashIndex = 0;
						fadeStep = 0;
						alpha = 255;
						fadeColor = GameScreen3.rgb(170, 0, 0);
						refreshStatsText();
						refreshItemList();
						setMenuMode(1);
						state = 18;
						active = true;
						phase = 0;
						return;
					}
					initQueueEntry(e);
					enemyStats[e][39] = 1;
					short[] sArr2 = enemyKinds[enemyStats[e][27]];
					sArr2[1] = (short) (sArr2[1] - 1);
					enemyStats[e][41] = 1;
					flag = 1;
				}
				enemyStats[e][15] = enemyStats[e][14];
			}
		}
		if (flag != 0) {
			GameScreen3.playSound(1, 16);
			refreshItemList();
		}
		refreshStatsText();
		setMenuMode(1);
	}
}
