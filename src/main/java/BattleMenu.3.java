import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends GameScreen3 {
	public static int state;
	public static boolean active;
	private static int phase;

	private static short[][] memberStats = new short[4][63];
	private static int activeMember;
	private static short[][] enemyStats = new short[8][42];
	private static short[][] enemyKinds = new short[4][6];
	private static int enemyCount;
	private static int itemCount;
	private static short[][] itemNames = new short[4][];

	private static short[][][] animFrames = new short[2][12][7];
	private static short[] actionBuffer = new short[6];
	private static int[] actionData = new int[20];
	private static int menuMode;
	private static short[] cursorPath;
	private static int idleTimer;
	private static int inputLock;
	private static int notifyRows;
	private static int battleMode;
	private static int currentCommand;
	private static short[][] commandSlots = new short[4][3];
	private static int commandIndex;
	private static short[][] cardSlots = new short[8][2];
	private static boolean cancelled;
	private static int[] glyphWidths;
	private static short[] flagMasks;
	private static ComponentList commandMenu;
	private static GridMenu boxA;
	private static GridMenu boxB;
	private static GridMenu detailPanel;
	private static GridMenu cursorA;
	private static GridMenu cursorB;
	public static GridMenu canvas;
	private static GridMenu actionPanel;
	private static GridMenu memberInfo;
	private static GridMenu mainFrame;
	private static GridMenu cursorSlotA;
	private static GridMenu backItem;
	private static GridMenu frameBorder;
	private static GridMenu spareWidget;
	private static ComponentList itemList;
	public static boolean paused;
	static int counter;
	private static int countY;
	private static int countZ;

	private static void fillMemberStats(int index) {
		int temp1 = GameScreen3.getStat(0, GameScreen3.party.members[index], true);
		memberStats[index][4] = (short) (GameScreen3.party.members[index].values[temp1] >> 8);
		memberStats[index][5] = (short) GameScreen3.getMaxLife(GameScreen3.party.members[index], true);
		memberStats[index][6] = (short) GameScreen3.getPower(GameScreen3.party.members[index], true);
		memberStats[index][27] = (short) GameScreen3.getStat(5, GameScreen3.party.members[index], true);
		memberStats[index][7] = (short) GameScreen3.getStat(6, GameScreen3.party.members[index], true);
		memberStats[index][8] = (short) GameScreen3.getStat(7, GameScreen3.party.members[index], true);

		temp1 = GameScreen3.getStat(0, GameScreen3.party.members[index], false);
		memberStats[index][28] = (short) (GameScreen3.party.members[index].values[temp1] >> 8);
		memberStats[index][29] = (short) GameScreen3.getMaxLife(GameScreen3.party.members[index], false);
		memberStats[index][30] = (short) GameScreen3.getPower(GameScreen3.party.members[index], false);
		memberStats[index][31] = (short) GameScreen3.getStat(5, GameScreen3.party.members[index], false);
		memberStats[index][32] = (short) GameScreen3.getStat(6, GameScreen3.party.members[index], false);
		memberStats[index][33] = (short) GameScreen3.getStat(7, GameScreen3.party.members[index], false);
		memberStats[index][10] = (short) GameScreen3.getSpeed(GameScreen3.party.members[index]);

		// combined flags of the three worn parts plus both stat-5 values
		temp1 = GameScreen3.partData[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[11]) * 6 + 3]
				| GameScreen3.partData[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[12]) * 6 + 3]
				| GameScreen3.partData[GameScreen3.partIndex(GameScreen3.party.members[index].attributes[13]) * 6 + 3]
				| GameScreen3.getStat(5, GameScreen3.party.members[index], true)
				| GameScreen3.getStat(5, GameScreen3.party.members[index], false);
		memberStats[index][18] = (short) temp1;
	}

	private static void refreshStatsText() {
		if (cursorA == null) {
			return;
		}
		for (int i = 0; i < GameScreen3.party.count; i++) {
			cursorA.labels[i * 3 + 1] = Screen.toText("" + memberStats[i][2] + "/" + GameScreen3.party.members[i].maxValues[1]);
			cursorA.labels[i * 3 + 2] = Screen.toText("" + memberStats[i][3]);
		}
		updateStatusDisplay();
	}

	private static void refreshItemList() {
		if (cursorB == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < itemCount; i++) {
			if (enemyKinds[i][1] > 0) {
				cursorB.labels[total] = itemNames[i];
				cursorB.values[total] = Screen.toText("" + enemyKinds[i][1]);
				total++;
			}
		}
		for (; total < 4; total++) {
			cursorB.labels[total] = Screen.toText("");
			cursorB.values[total] = Screen.toText("");
		}
		for (int i = 0; i < 4; i++) {
			cursorB.states[i] = 0;
		}
		cursorB.layout();
	}

	private static void refreshDetailLevel() {
		if (detailPanel == null) {
			return;
		}
		int itemLev = 0;
		if (GameScreen3.party.members[activeMember].skillIds[boxB.selectedIndex] != 0) {
			itemLev = GameScreen3.party.members[activeMember].skillCosts[boxB.selectedIndex] >> 8;
		}
		detailPanel.values[2] = Screen.toText("" + itemLev);
	}

	private static void refreshActionList() {
		actionPanel.labels[0] = Screen.getText(227);
		actionPanel.labels[1] = Screen.getText(228);
		for (int x = 0; x < 2; x++) {
			short action_id = GameScreen3.party.members[activeMember].attributes[x + 9];
			if (GameScreen3.actionTable[action_id << 3] == 0) {
				actionPanel.values[x] = Screen.toText("");
				actionPanel.icons[x] = -1;
			} else {
				actionPanel.values[x] = Screen.getText(306 + GameScreen3.actionTable[action_id << 3]);
				actionPanel.icons[x] = GameScreen3.actionTable[(action_id << 3) + 4];
			}
		}
	}

	private static void refreshMemberInfo() {
		int lv_label = 2;
		int hp_indicator = 1;
		int attribute_label = 3;
		int attribute_indicator = 3;
		memberInfo.labels[0] = Screen.toText(GameScreen3.party.members[activeMember].name);
		memberInfo.labels[1] = Screen.getText(164);
		// when the label and value do not fit on one row, the value moves to the next row
		if (Screen.textWidth(164) + Screen.stringWidth("" + memberStats[activeMember][2] + "/  " + GameScreen3.party.members[activeMember].maxValues[1])
				> Screen.width - (Screen.width - 1) - 10) {
			attribute_label = 2;
			attribute_indicator = 1;
			hp_indicator = 2;
			lv_label = 3;
		}
		memberInfo.values[hp_indicator] = Screen.toText("" + memberStats[activeMember][2] + "/" + GameScreen3.party.members[activeMember].maxValues[1]);
		memberInfo.labels[lv_label] = Screen.getText(165);
		memberInfo.values[lv_label] = Screen.toText("" + memberStats[activeMember][3] + "/" + GameScreen3.party.members[activeMember].maxValues[3]);
		memberInfo.labels[attribute_label] = Screen.toText("");
		memberInfo.values[attribute_indicator] = Screen.toText("");
	}

	private static void refreshQueueList() {
		for (int i = 0; i < cardSlots.length; i++) {
			short cardID = cardSlots[i][0];
			if (GameScreen3.actionTable[cardID << 3] == 0) {
				cursorSlotA.labels[i] = Screen.toText("");
				cursorSlotA.values[i] = Screen.toText("");
				cursorSlotA.icons[i] = -1;
			} else {
				cursorSlotA.labels[i] = Screen.getText(306 + GameScreen3.actionTable[cardID << 3]);
				cursorSlotA.values[i] = Screen.toText("" + cardSlots[i][1]);
				cursorSlotA.icons[i] = GameScreen3.actionTable[(cardID << 3) + 4];
			}
		}
	}

	private static void buildScreens() {
		itemList = new ComponentList(4);
		short[][] texts = new short[2][];
		texts[0] = Screen.getText(292);
		texts[1] = Screen.getText(293);

		mainFrame = new GridMenu();
		mainFrame.init(0, 0, Screen.width, (Screen.width < Screen.height) ? (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) : 90, true, texts);
		mainFrame.columns = 2;
		mainFrame.focused = true;
		mainFrame.highlightEnabled = true;
		mainFrame.layout();
		mainFrame.computeColumnStops();
		mainFrame.alignContent(true, false);
		mainFrame.visible = true;

		texts = new short[cardSlots.length][];

		cursorSlotA = new GridMenu();
		cursorSlotA.init(0, (Screen.width < Screen.height) ? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40))) : 90, Screen.width,
				(Screen.width < Screen.height) ? (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38) : (Screen.height - 90 - 38), true, texts);
		cursorSlotA.values = new short[cardSlots.length][];
		cursorSlotA.icons = new int[cardSlots.length];
		for (int i = 0; i < cardSlots.length; i++) {
			short cardID = cardSlots[i][0];
			if (GameScreen3.actionTable[cardID << 3] == 0) {
				cursorSlotA.labels[i] = Screen.toText("");
				cursorSlotA.values[i] = Screen.toText("");
				cursorSlotA.icons[i] = -1;
			} else {
				cursorSlotA.labels[i] = Screen.getText(306 + GameScreen3.actionTable[cardID << 3]);
				cursorSlotA.values[i] = Screen.toText("" + cardSlots[i][1]);
				cursorSlotA.icons[i] = GameScreen3.actionTable[(cardID << 3) + 4];
			}
		}
		cursorSlotA.columns = 1;
		cursorSlotA.highlightEnabled = true;
		cursorSlotA.layout();
		cursorSlotA.computeColumnStops();
		cursorSlotA.alignContent(true, false);
		cursorSlotA.visible = true;

		backItem = new GridMenu();
		backItem.init(0,
				(Screen.width < Screen.height)
						? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) + (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38))
						: (90 + (Screen.height - 90 - 38)),
				Screen.width,
				(Screen.width < Screen.height)
						? (Screen.height - (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) + (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38)) - 38)
						: (Screen.height - (90 + (Screen.height - 90 - 38)) - 38),
				true, null);

		backItem.labels = new short[188][];
		backItem.values = new short[188][];
		backItem.icons = new int[188];
		backItem.states = new int[188];

		backItem.columns = 1;
		backItem.highlightEnabled = true;
		backItem.paged = true;

		backItem.layout();
		backItem.computeColumnStops();
		backItem.visible = true;
		GameScreen3.reorderItems(backItem, false, true);

		GameScreen3.initMenu(frameBorder = new GridMenu());
		frameBorder.emptyTextId = 272;
		frameBorder.setBounds(0, (Screen.width < Screen.height) ? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40))) : 90, Screen.width,
				(Screen.width < Screen.height) ? (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38) : (Screen.height - 90 - 38));
		frameBorder.alignContent(true, true);
		frameBorder.visible = false;

		itemList.add(frameBorder);
		itemList.add(cursorSlotA);
		itemList.add(mainFrame);
		itemList.focus(mainFrame);
	}

	static void layoutScreens() {
		if (itemList != null) {
			mainFrame.setBounds(0, 0, Screen.width, (Screen.width < Screen.height) ? (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) : 90);
			mainFrame.computeColumnStops();

			cursorSlotA.setBounds(0, (Screen.width < Screen.height) ? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40))) : 90, Screen.width,
					(Screen.width < Screen.height) ? (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38) : (Screen.height - 90 - 38));
			cursorSlotA.alignContent(true, false);
			backItem.setBounds(0,
					(Screen.width < Screen.height)
							? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) + (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38))
							: (90 + (Screen.height - 90 - 38)),
					Screen.width,
					(Screen.width < Screen.height)
							? (Screen.height - (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) + (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38)) - 38)
							: (Screen.height - (90 + (Screen.height - 90 - 38)) - 38));
			frameBorder.setBounds(0, (Screen.width < Screen.height) ? (0 + (10 + 2 * ((Screen.height <= 300) ? 37 : 40))) : 90, Screen.width,
					(Screen.width < Screen.height) ? (Screen.height - (10 + 2 * ((Screen.height <= 300) ? 37 : 40)) - 38) : (Screen.height - 90 - 38));
			frameBorder.alignContent(true, true);
		}
		if (commandMenu != null) {
			detailPanel.setBounds((Screen.width < Screen.height) ? 139 : (2 * Screen.width / 3 - 1),
					(Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130),
					(Screen.width < Screen.height) ? (Screen.width - 139) : (Screen.width - (2 * Screen.width / 3 - 1)),
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130);

			canvas.setBounds(0, (Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130), Screen.width,
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130);

			actionPanel.setBounds(0, (Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130), Screen.width,
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130);
			memberInfo.setBounds(Screen.width - 1, (Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130),
					Screen.width - (Screen.width - 1),
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130);

			if (Screen.width > Screen.height) {
				boxA.columns = 1;
			} else {
				boxA.columns = 4;
			}
			boxA.setBounds((Screen.width < Screen.height) ? 0 : (Screen.width - 14 * (Screen.squareThickness + Screen.squareLeftThickness)),
					(Screen.width < Screen.height) ? (Screen.height - 66 - (10 + 1 * ((Screen.height <= 300) ? 37 : 40))) : 0,
					(Screen.width < Screen.height) ? (Screen.width - (10 + 1 * ((Screen.height <= 300) ? 37 : 40))) : (14 * (Screen.squareThickness + Screen.squareLeftThickness)),
					(Screen.width < Screen.height) ? (10 + 1 * ((Screen.height <= 300) ? 37 : 40)) : (Screen.height - 66));
			boxA.alignContent(true, true);

			cursorB.setBounds(0, Screen.height - 66, 160, 66);
			boxB.setBounds(0, (Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130),
					(Screen.width < Screen.height) ? 140 : (2 * Screen.width / 3),
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130);

			cursorA.setBounds((Screen.width < Screen.height) ? 82 : 160, Screen.height - 66,
					(Screen.width < Screen.height) ? (Screen.width - 82) : (Screen.width - 160 - 50), 66);

			// measure with the widest expected texts before filling in the real ones
			cursorA.labels[0] = Screen.toText("WWWWWW");
			cursorA.labels[1] = Screen.toText("9999/9999");
			cursorA.labels[2] = Screen.toText("999");
			cursorA.layout();
			cursorA.computeColumnStops();

			cursorA.labels[0] = Screen.toText(GameScreen3.party.members[0].name);
			cursorA.labels[1] = Screen.toText(memberStats[0][2] + "/" + GameScreen3.party.members[0].maxValues[1]);
			cursorA.labels[2] = Screen.toText("" + memberStats[0][3]);

			if (state == 2 && phase == 600) {
				refreshMemberInfo();
			}
		}
	}

	static void clearScreens() {
		itemList = null;
		mainFrame = null;
		cursorSlotA = null;
		backItem = null;
		spareWidget = null;
		commandMenu = null;
		detailPanel = null;
		canvas = null;
		actionPanel = null;
		memberInfo = null;
		boxA = null;
		cursorA = null;
		cursorB = null;
		boxB = null;
	}

	public final void paintLayer(Graphics g, int layer, int bgColorIndex, int frame) {
		if (layer == 1) {
			if (frame % 2 == 0) {
				g.setColor(GameScreen3.palette[bgColorIndex]);
				g.fillRect(0, 0, Screen.width, Screen.height - 66);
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

	private static int canLevelUp(int temp_num) {
		if (GameScreen3.party.members[temp_num].maxValues[1] / 10 << 1 >= memberStats[temp_num][2]) {
			return 1;
		}
		return 0;
	}

	private static int countMembersWithoutFlag(int temp_num) {
		int count = 0;
		for (int j = 0; j < GameScreen3.party.count; j++) {
			if ((memberStats[j][14] & temp_num) == 0) {
				count++;
			}
		}
		return count;
	}

	private static int countSkillsWithoutFlag() {
		int count = 0;
		for (int j = 0; j < enemyCount; j++) {
			if ((enemyStats[j][14] & 0x8000) == 0) {
				count++;
			}
		}
		return count;
	}

	private static void setEffectSlot(short[] stats, int offsetSpd, int action_id, int p, int action_delay_time) {
		for (int i = 0; i < memberStats.length; i++) {
			if (stats == memberStats[i]) {
				countZ = i;
				break;
			}
			countZ = 0;
		}

		if (stats[1] == 1) {
			animFrames[offsetSpd][stats[0]][4] = (short) (stats[25] + glyphWidths[enemyKinds[stats[27]][3]] / 2);
			animFrames[offsetSpd][stats[0]][5] = (short) (stats[26] + glyphWidths[enemyKinds[stats[27]][3] + 6] - 9);
		} else {
			animFrames[offsetSpd][stats[0]][4] = (short) (stats[25] + 13);
			animFrames[offsetSpd][stats[0]][5] = (short) (stats[26] + 16);
		}

		animFrames[offsetSpd][stats[0]][3] = (short) p;
		animFrames[offsetSpd][stats[0]][0] = (short) action_id;
		animFrames[offsetSpd][stats[0]][2] = (short) -action_delay_time;
		animFrames[offsetSpd][stats[0]][6] = stats[1];
	}

	private static void resetEffectFlags() {
		for (int z = 0; z < animFrames.length; z++) {
			for (int e = 0; e < animFrames[z].length; e++) {
				if (animFrames[z][e][0] == 5) {
					animFrames[z][e][1] = 0;
				} else {
					animFrames[z][e][1] = 1;
				}
			}
		}
	}

	private static boolean allEffectsDone() {
		for (int z = 0; z < 2; z++) {
			for (int e = 0; e < animFrames[z].length; e++) {
				if (animFrames[z][e][1] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private static void setActionBuffer(short[] stats, boolean mainDmg) {
		for (int i = 0; i < memberStats.length; i++) {
			if (stats == memberStats[i]) {
				countY = i;
				break;
			}
			countY = 0;
		}
		if (mainDmg) {
			actionBuffer[2] = (short) actionData[2];
		} else {
			actionBuffer[2] = (short) actionData[11];
		}
		if (actionBuffer[2] == 0) {
			return;
		}

		if (stats[1] == 1) {
			actionBuffer[3] = (short) (stats[25] + glyphWidths[enemyKinds[stats[27]][3]] / 2);
			actionBuffer[4] = (short) (stats[26] - 9);
		} else {
			actionBuffer[3] = (short) (stats[25] + 8);
			actionBuffer[4] = (short) (stats[26] - ((Screen.width < Screen.height) ? 8 : -5));
		}
		actionBuffer[0] = 1;
		actionBuffer[5] = stats[1];
		actionBuffer[1] = 0;
	}

	private static void setTextBuffer(String msg) {
		cursorPath = Screen.toText(msg);
		idleTimer = 255;
		inputLock = 2;
		notifyRows = Screen.countLines(cursorPath, Screen.width - 10);
	}

	private static void setTextResource(int msgIndex, int timer, int lock) {
		cursorPath = Screen.getText(msgIndex);
		idleTimer = timer;
		inputLock = lock;
		notifyRows = Screen.countLines(cursorPath, Screen.width - 10);
	}

	// caches the index of the first set flag mask, or -1
	private static void updateFlagIndex(short[] stats) {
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
				commandMenu.focus(cursorB);
				commandMenu.focus(cursorA);
				if (newMode == 2) {
					prepareAltMode();
				}
				if (newMode == 3) {
					commandMenu.focus(boxA);
					inputLock = 0;
				}
				canvas.visible = false;
				actionPanel.visible = false;
				memberInfo.visible = false;
				boxB.visible = false;
				detailPanel.visible = false;
				if (newMode == 3 || newMode == 2) {
					boxA.visible = true;
				}
			}
			refreshStatsText();
			refreshItemList();
			return;
		case 5: {
			boxA.visible = false;
			short[][] labels = new short[16][];
			for (int i = 0; i < 16; i++) {
				int textId;
				if ((textId = GameScreen3.skillTextId(GameScreen3.party.members[activeMember].skillIds[i])) == 0) {
					labels[i] = Screen.getText(148);
				} else {
					labels[i] = Screen.getText(textId);
				}
			}
			boxB.init(0, (Screen.width < Screen.height) ? (Screen.height - (10 + 4 * ((Screen.height <= 300) ? 37 : 40))) : (Screen.height - 130),
					(Screen.width < Screen.height) ? 140 : (2 * Screen.width / 3),
					(Screen.width < Screen.height) ? (10 + 4 * ((Screen.height <= 300) ? 37 : 40)) : 130, true, labels);
			boxB.states = new int[16];
			for (int i = 0; i < 16; i++) {
				if (memberStats[activeMember][3] >= GameScreen3.party.members[activeMember].skillCosts[i] >> 8
						&& (memberStats[activeMember][14] & 0x3010) == 0) {
					boxB.states[i] = 0;
				} else {
					boxB.states[i] = 1;
				}
			}
			boxB.columns = 1;
			boxB.focused = true;
			boxB.highlightEnabled = true;
			boxB.layout();
			boxB.computeColumnStops();
			boxB.visible = true;
			detailPanel.labels[0] = Screen.toText(GameScreen3.party.members[activeMember].name);
			detailPanel.labels[1] = Screen.getText(165);
			detailPanel.values[1] = Screen.toText(memberStats[activeMember][3] + "/" + GameScreen3.party.members[activeMember].maxValues[3]);
			detailPanel.labels[2] = Screen.getText(166);
			commandMenu.focus(detailPanel);
			commandMenu.focus(boxB);
			return;
		}
		case 6:
		case 7:
			boxA.visible = false;
			if (newMode == 6) {
				commandMenu.focus(canvas);
			} else {
				commandMenu.focus(actionPanel);
			}
			GameScreen3.resetMenu(canvas);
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
			if (countSkillsWithoutFlag() == 1) {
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
}
