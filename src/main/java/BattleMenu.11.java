public final class BattleMenu extends GameScreen3
{
    private static int yStep;

    private static int xStep;

    private static int baseX2;

    private static int baseY;

    public static int state;

    public static boolean active;

    private static int phase;

    private static short memberXStats[][] = new short[4][63];

    private static short monsterXData[][] = new short[8][42];

    private static int enemyCount;

    private static short battleEffects[][] = new short[2][9];

    private static short commandRect[][][] = new short[2][8][4];

    private static short cursorRect[] = new short[5];

    private static short cursorXData[] = new short[7];

    private static short MovingSprite[][][] = new short[2][12][7];

    private static short ActiveTeam[] = new short[6];

    private static int actionFlags1[] = new int[20];

    private static short notifyText[];

    private static int notifyRows;

    private static int actionFlags2;

    private static int cursorSpacing;

    private static int alpha = 255;

    private static int fadeLevel;

    private static int fadeStep;

    private static int bonusA;

    private static int bonusB;

    public static MainView canvas;

    public static boolean paused;

    private static int lastCount;

    private static int countX;

    private static int countY;

    private static int countZ;

	// Moves every battle element by the change of the party and enemy anchors,
	// which follow the screen size and orientation.
	public final void updateLayout() {
		boolean portrait = Viewport.width < Viewport.height;
		int insetWidth = 14 * (Viewport.leftInset + Viewport.rightInset);
		int sideMargin = (40 - insetWidth) / 2 + (Viewport.width > 320 ? (Viewport.width - 320) / 2 : 0);
		int listTop = (Viewport.height - 66 - 46 - 23 - 4 * (Viewport.height <= 300 ? 37 : 40)) / 2 + 20 + 46;
		int partyX = portrait ? Viewport.width - 50 : Viewport.width - (50 + sideMargin + insetWidth);
		int partyY = portrait ? listTop - 30 : 26;
		int enemyX = portrait ? 16 : 5 + sideMargin;
		int enemyY = portrait ? listTop - 16 : 46;
		int rowSpacing = portrait ? (Viewport.height <= 300 ? 37 : 40) : 40;
		int dx = partyX - baseX2;
		int dy = partyY - baseY;
		int enemyDx = enemyX - yStep;
		int enemyDy = enemyY - xStep;
		int spacingDelta = 0;
		if (lastCount != rowSpacing) {
			spacingDelta = Math.abs(lastCount - rowSpacing);
			if (lastCount > rowSpacing) spacingDelta = -spacingDelta;
			lastCount = rowSpacing;
		}
		baseX2 = partyX;
		baseY = partyY;
		yStep = enemyX;
		xStep = enemyY;
		for (int i = 0; i < GameScreen3.party.count; i++) {
			memberXStats[i][25] += dx;
			memberXStats[i][26] += dy;
			if (spacingDelta != 0 && i > 0) memberXStats[i][26] += (i - 1) * spacingDelta + spacingDelta;
		}
		cursorRect[3] += dx;
		cursorRect[4] += dy;
		if (spacingDelta != 0 && countX > 0 && cursorRect[1] == 1) cursorRect[4] += (countX - 1) * spacingDelta + spacingDelta;
		for (int i = 0; i < enemyCount; i++) {
			monsterXData[i][25] += enemyDx;
			monsterXData[i][26] += enemyDy;
		}
		for (int i = 0; i < commandRect.length; i++) {
			int offsetX = enemyDx;
			int offsetY = enemyDy;
			if (battleEffects[i][8] <= 3 || battleEffects[i][8] == 4096) { offsetX = dx; offsetY = dy; }
			for (int k = 0; k < commandRect[i].length; k++) {
				commandRect[i][k][2] += offsetX;
				commandRect[i][k][3] += offsetY;
				if (spacingDelta != 0 && battleEffects[i][8] > 0 && battleEffects[i][8] <= 3) {
					commandRect[i][k][3] += (battleEffects[i][8] - 1) * spacingDelta + spacingDelta;
				}
			}
		}
		for (int i = 1; i >= 0; i--) {
			for (int k = 0; k < MovingSprite[i].length; k++) {
				int offsetX = dx;
				int offsetY = dy;
				if (MovingSprite[i][k][6] == 1) { offsetX = enemyDx; offsetY = enemyDy; }
				MovingSprite[i][k][4] += offsetX;
				MovingSprite[i][k][5] += offsetY;
				if (spacingDelta != 0 && MovingSprite[i][k][6] == 0 && countZ > 0 && countZ <= 3) {
					MovingSprite[i][k][5] += (countZ - 1) * spacingDelta + spacingDelta;
				}
			}
		}
		int cursorDx = dx;
		int cursorDy = dy;
		if (cursorXData[6] == 1) { cursorDx = enemyDx; cursorDy = enemyDy; }
		cursorXData[4] += cursorDx;
		cursorXData[5] += cursorDy;
		if (spacingDelta != 0 && actionFlags1[1] > 0 && actionFlags1[1] <= 3) {
			cursorXData[5] += (actionFlags1[1] - 1) * spacingDelta + spacingDelta;
		}
		int teamDx = dx;
		int teamDy = dy;
		if (ActiveTeam[5] == 1) { teamDx = enemyDx; teamDy = enemyDy; }
		ActiveTeam[3] += teamDx;
		ActiveTeam[4] += teamDy;
		if (spacingDelta != 0 && countY > 0 && countY <= 3) {
			ActiveTeam[4] += (countY - 1) * spacingDelta + spacingDelta;
		}
		if (notifyText != null) notifyRows = Viewport.countLines(notifyText, Viewport.width - 10);
		if (state == 15) {
			cursorSpacing = Viewport.width / 8;
			for (int i = 0; i < GameScreen3.party.count; i++) {
				if ((memberXStats[i][14] & 0x2020) != 0 && (memberXStats[i][14] & 0x8000) == 0) cursorSpacing = Viewport.width / 4;
			}
		}
		if (state == 18) {
			phase = 1;
			alpha = 0;
			fadeLevel = 255;
			fadeStep = 0;
			// always an odd count
			GameScreen3.stripeCount = (Viewport.height / 16 + 1) % 2 == 0 ? Viewport.height / 16 + 2 : Viewport.height / 16 + 1;
		}
	}

        public final void onUpdate() {
    }

	private static int findFirstSelectable() {
		if ((actionFlags2 & 1) != 0) { return 0; }
		for (int i = 0; i < GameScreen3.party.count; i++) {
			if ((memberXStats[i][14] & 0xC000) != 0) continue;
			if ((actionFlags2 & 4) != 0 && (memberXStats[i][14] & 72) != 0) continue;
			if ((actionFlags2 & 32) != 0 && (memberXStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}
	private static int findLastSelectable() {
		if ((actionFlags2 & 1) != 0) { return GameScreen3.party.count - 1; }
		for (int i = GameScreen3.party.count - 1; i >= 0; i--) {
			if ((memberXStats[i][14] & 0xC000) != 0) continue;
			if ((actionFlags2 & 4) != 0 && (memberXStats[i][14] & 72) != 0) continue;
			if ((actionFlags2 & 32) != 0 && (memberXStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}
	private static int findNextSelectable(int index) {
		for (int i = index + 1; i < GameScreen3.party.count; i++) {
			if (i > 3) { return -1; }
			if ((memberXStats[i][14] & 0xC000) != 0 && (actionFlags2 & 1) == 0) continue;
			if ((actionFlags2 & 4) != 0 && (memberXStats[i][14] & 72) != 0) continue;
			return i;
		}
		return -1;
	}
	private static int findPrevSelectable(int index) {
		for (int i = index - 1; i >= 0; i--) {
			if (i < 0) { return -1; }
			if ((memberXStats[i][14] & 0xC000) != 0 && (actionFlags2 & 1) == 0) continue;
			if ((actionFlags2 & 4) != 0 && (memberXStats[i][14] & 72) != 0) continue;
			if ((actionFlags2 & 32) != 0 && (memberXStats[i][14] & 128) != 0) continue;
			return i;
		}
		return -1;
	}
	private static int pickRandomTarget(boolean skipFront) {
		int maxPick = 0;
		byte[] temp = new byte[GameScreen3.party.count];
		for (int i = 0; i < GameScreen3.party.count; i++) {
			if ((memberXStats[i][14] & 0xC000) != 0) continue;
			if (skipFront && (GameScreen3.party.members[i].data[0] & 64) != 0) continue;
			temp[maxPick++] = (byte)i;
		}
		if (maxPick == 0) return -1;
		return temp[GameScreen3.randomRange(0, maxPick - 1)];
	}
	private static int pickRandomEnemy(boolean skipBack) {
		int maxPick = 0;
		byte[] temp = new byte[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			if ((monsterXData[i][14] & 0x8000) != 0) continue;
			if (skipBack && !isInFrontRow(i)) continue;
			temp[maxPick++] = (byte)i;
		}
		if (maxPick == 0) return -1;
		return temp[GameScreen3.randomRange(0, maxPick - 1)];
	}
	private static boolean isInFrontRow(int index) {
		int farRow = -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((monsterXData[i][14] & 0x8000) != 0) continue;
			if (monsterXData[i][29] > farRow) farRow = monsterXData[i][29];
		}
		if (farRow - monsterXData[index][29] >= 2) return false;
		return true;
	}
	private static int findFrontmostEnemy() {
		int farRow = -1;
		int farCol = -1;
		int farCol2 = 9999;
		for (int i = 0; i < enemyCount; i++) {
			if ((monsterXData[i][14] & 0x8000) != 0) continue;
			if (monsterXData[i][29] >= farRow) {
				farRow = monsterXData[i][29];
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
		int col = monsterXData[index][29];
		if (flagFloor && monsterXData[index][28] == 0) return -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((monsterXData[i][14] & 0x8000) != 0) continue;
			if (monsterXData[i][28] == 0 && monsterXData[i][29] == col) return i;
		}
		return -1;
	}
	private static int findOtherRowIndex(int index, boolean flagFloor) {
		int col = monsterXData[index][29];
		if (flagFloor && monsterXData[index][28] == 1) return -1;
		for (int i = 0; i < enemyCount; i++) {
			if ((monsterXData[i][14] & 0x8000) != 0) continue;
			if (monsterXData[i][28] == 1 && monsterXData[i][29] == col) return i;
		}
		return -1;
	}
	// Chooses which hands strike from the item types held and fills the attack result slots.
	private static void setupAttack(short[] p, short[] q) {
		int targetIdx = p[0];
		int t1 = GameScreen3.handItemType(0, GameScreen3.party.members[targetIdx], true);
		int t2 = GameScreen3.handItemType(0, GameScreen3.party.members[targetIdx], false);
		int midIni;
		if (t1 == 7) { midIni = 1; }
		else if (t2 == 7) { midIni = 16; }
		else if (t1 + t2 == 0) { midIni = 1; }
		else if (t2 == 0) { if (t1 == 1) { midIni = 273; } else { midIni = 1; } }
		else if (t1 == 0) { if (t2 == 1) { midIni = 4113; } else { midIni = 16; } }
		else if (t1 + (t2 << 8) == 257) { midIni = 0; }
		else if (t2 == 1) { midIni = 4113; }
		else if (t1 == 1) { midIni = 273; }
		else { midIni = 17; }
		int columnIdx;
		int ci;
		if ((GameScreen3.party.members[targetIdx].data[0] & 128) == 0) { columnIdx = GameScreen3.party.members[targetIdx].data[9] - '0'; }
		else { columnIdx = GameScreen3.party.members[targetIdx].data[10] - '0'; }
		if ((GameScreen3.party.members[targetIdx].data[0] & 128) == 0) { ci = GameScreen3.party.members[targetIdx].data[10] - '0'; }
		else { ci = GameScreen3.party.members[targetIdx].data[9] - '0'; }
		actionFlags1[3] = 0xFFFF;
		actionFlags1[2] = 0;
		actionFlags1[12] = 0xFFFF;
		actionFlags1[11] = 0;
		if ((p[14] & (0x2000 | 0x20)) == 0) {
			if (midIni == 273) { if (ci == 24 || ci == 41) midIni = 16; }
			else if (midIni == 4113 && (columnIdx == 24 || columnIdx == 41)) { midIni = 1; }
		}
		else { actionFlags1[15] = 5; actionFlags1[6] = 5; actionFlags1[8] = 5; }
		actionFlags1[10] = 0;
		actionFlags1[19] = 0;
		if ((GameScreen3.party.members[targetIdx].data[0] & 64) == 64) {
			if ((p[14] & (0x2000 | 0x20)) != 0) {
				if (midIni != 0) { actionFlags1[2] = 0; actionFlags1[3] = 0; actionFlags1[4] = 3; actionFlags1[5] = 0; actionFlags1[6] = 5; actionFlags1[7] = 0; actionFlags1[8] = 5; return; }
				actionFlags1[2] = 0; actionFlags1[3] = 0xFFFF; actionFlags1[4] = 5; actionFlags1[5] = 0; actionFlags1[6] = 5; actionFlags1[7] = 0; actionFlags1[8] = 5;
				return;
			}
			if (GameScreen3.itemTable[columnIdx * 13] != 7 && GameScreen3.itemTable[ci * 13] != 7) {
				if ((midIni & 1) != 0 && GameScreen3.itemTable[columnIdx * 13] != 1) {
					actionFlags1[2] = 0; actionFlags1[3] = 0; actionFlags1[4] = 3; actionFlags1[5] = 0; actionFlags1[6] = 5; actionFlags1[7] = 0; actionFlags1[8] = 5;
				}
				if ((midIni & 0x10) != 0 && GameScreen3.itemTable[ci * 13] != 1) {
					actionFlags1[11] = 0; actionFlags1[12] = 0; actionFlags1[13] = 3; actionFlags1[14] = 0; actionFlags1[15] = 5; actionFlags1[16] = 0; actionFlags1[17] = 5;
				}
				return;
			}
		}
		if ((midIni & 1) != 0) { resolveAttack(p, q, true); }
		if ((midIni & 0x10) != 0) { resolveAttack(p, q, false); }
		if (midIni == 273) {
			if (0 < actionFlags1[11]) {
				actionFlags1[12] += actionFlags1[3];
				actionFlags1[11] += actionFlags1[2];
			} else {
				actionFlags1[11] = 0;
				actionFlags1[12] = 0;
				actionFlags1[13] = 3;
				if (0 < bonusA) { q[2] += bonusA; }
			}
			actionFlags1[3] = 0xFFFF;
			actionFlags1[2] = 0;
		} else if (midIni == 4113) {
			if (0 < actionFlags1[2]) {
				actionFlags1[3] += actionFlags1[12];
				actionFlags1[2] += actionFlags1[11];
			} else {
				actionFlags1[2] = 0;
				actionFlags1[3] = 0;
				actionFlags1[4] = 3;
				if (0 < bonusB) { q[2] += bonusB; }
			}
			actionFlags1[12] = 0xFFFF;
			actionFlags1[11] = 0;
		} else if (midIni == 0) {
			actionFlags1[3] = 0xFFFF; /* *-1 を符号無しに代入 */
			actionFlags1[2] = 0;
			actionFlags1[12] = 0xFFFF;
			actionFlags1[11] = 0;
		}
		if ((p[14] & (0x2000 | 0x20)) != 0) {
			if (midIni != 0) { actionFlags1[3] = 0; actionFlags1[2] = 0; actionFlags1[12] = 0; actionFlags1[11] = 0; }
			else { actionFlags1[3] = 0xFFFF; actionFlags1[2] = 0; actionFlags1[12] = 0xFFFF; actionFlags1[11] = 0; actionFlags1[4] = 5; }
		}
		if (actionFlags1[2] > 40 + 24) { actionFlags1[2] = 40 + 24;  }
		if (actionFlags1[11] > 40 + 24) { actionFlags1[11] = 40 + 24;  }
	}
}
