import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen3 {

	private static int action;
	public static int cursorIndex;
	/** 临时装备组合值,用来计算优化装备. **/
	private SpriteTables _tmpEquipment = new SpriteTables();
	private static int countFirst;
	private static int bonusGold;
	private static int pageIndex;
	/** 明细窗口下方是否还有未显示的项 **/
	private static boolean dirty = false;

	// 角色简述
	private void drawSummary(Graphics g, int playerIndex) {
		GameScreen3.drawPanel(g, 0,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) - 1 : 49,
				GameCanvas.screenWidth,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? GameCanvas.screenHeight - (10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) - 1)
						: GameCanvas.screenHeight - 49);

		// 合成人物图像
		drawPortrait(g, playerIndex,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) : 45,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 : 60,
				true, false);

		GameScreen3.drawMemberName(g, playerIndex,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) + 28 + GameCanvas.screenWidth / 36 + 5
						: 73 + GameCanvas.screenWidth / 24 + 5,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 : 60);

		pageIndex = GameScreen3.calcDefense(GameScreen3.party.members[playerIndex]);
		countFirst = GameScreen3.getHandType(0, GameScreen3.party.members[playerIndex], true) == 1 ? 0
				: GameScreen3.calcAttack(GameScreen3.party.members[playerIndex], true);
		bonusGold = GameScreen3.getHandType(0, GameScreen3.party.members[playerIndex], false) == 1 ? 0
				: GameScreen3.calcAttack(GameScreen3.party.members[playerIndex], false);

		// 数值标题
		GameScreen3.drawText(g, 225, 5,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 0);
		GameScreen3.drawText(g, 226, GameCanvas.screenWidth / 2,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 0);

		// 数值
		GameScreen3.drawString(g, "" + (countFirst + bonusGold),
				5 + GameCanvas.textWidth(225) + GameScreen3.stringWidth(" 999"),
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 24);
		GameScreen3.drawString(g, "" + pageIndex,
				GameCanvas.screenWidth / 2 + GameCanvas.textWidth(226) + GameScreen3.stringWidth(" 999"),
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 10 + 1 * (GameCanvas.screenHeight <= 300 ? 37 : 40) + 10 + 42 : 102, 24);

		GameScreen3.summaryPanel.paint(g);
	}

	// 按类型收集背包中的道具
	private static Vector collectCards(int type) {
		Vector cards = new Vector();
		switch (type) {
		case 1:
		case 0: {
			for (int cardID = 0; cardID < GameScreen3.party.items.length; ++cardID) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[cardID][0] << 3) + 6] == 2) {
					cards.addElement(GameScreen3.party.items[cardID]);
				}
			}
			break;
		}
		case 2: {
			for (int cardID = 0; cardID < GameScreen3.party.items.length; ++cardID) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[cardID][0] << 3) + 4] == 12) {
					cards.addElement(GameScreen3.party.items[cardID]);
				}
			}
			break;
		}
		case 4: {
			for (int cardID = 0; cardID < GameScreen3.party.items.length; ++cardID) {
				if (GameScreen3.itemTable[(GameScreen3.party.items[cardID][0] << 3) + 4] == 15) {
					cards.addElement(GameScreen3.party.items[cardID]);
				}
			}
			break;
		}
		case 3: {
			for (int cardID = 0; cardID < GameScreen3.party.items.length; ++cardID) {
				if ((GameScreen3.itemTable[(GameScreen3.party.items[cardID][0] << 3) + 4] >= 13)
						&& (GameScreen3.itemTable[(GameScreen3.party.items[cardID][0] << 3) + 4] <= 14)) {
					cards.addElement(GameScreen3.party.items[cardID]);
				}
			}
			break;
		}
		default:
			break;
		}
		return cards;
	}

	private void pickBestCard(int playerIndex, int type) {
		Vector attributeCard = new Vector();
		int lastCard = 0;
		int frontCard = 0;
		switch (type) {
		case 2: {
			frontCard = 112;
			lastCard = 0x79;
			break;
		}
		case 4: {
			frontCard = 142;
			lastCard = 0x97;
			break;
		}
		case 3: {
			frontCard = 122;
			lastCard = 0x8d;
			break;
		}
		default: {
			return;
		}
		}
		// 收集编号范围内的道具
		for (int cardIndex = 0; cardIndex < GameScreen3.party.items.length; ++cardIndex) {
			if ((GameScreen3.party.items[cardIndex][0] >= frontCard)
					&& (GameScreen3.party.items[cardIndex][0] <= lastCard)) {
				attributeCard.addElement(new Short(GameScreen3.party.items[cardIndex][0]));
			}
		}

		// 当前已装备的道具也参与比较
		if (GameScreen3.party.members[playerIndex].codes[type + 9] != 0) {
			attributeCard.addElement(new Short(GameScreen3.party.members[playerIndex].codes[type + 9]));
		}

		// 优先排序: 数值最高, 相同时编号较大者
		short currentBestWeaponLevel = 0;
		int currentBestWeapon = 0;
		for (int cardIndex = 0; cardIndex < attributeCard.size(); ++cardIndex) {
			if (GameScreen3.gearTable[(((Short) attributeCard.elementAt(cardIndex)).shortValue() - 111)
					* 6] > currentBestWeaponLevel) {
				currentBestWeaponLevel = GameScreen3.gearTable[(((Short) attributeCard
						.elementAt(cardIndex)).shortValue() - 111) * 6];
				currentBestWeapon = cardIndex;
			} else if ((GameScreen3.gearTable[(((Short) attributeCard
					.elementAt(cardIndex)).shortValue() - 111) * 6]) == currentBestWeaponLevel
					&& (((Short) attributeCard.elementAt(cardIndex))
							.shortValue() > ((Short) attributeCard
							.elementAt(currentBestWeapon)).shortValue())) {
				currentBestWeaponLevel = GameScreen3.gearTable[(((Short) attributeCard
						.elementAt(cardIndex)).shortValue() - 111) * 6];
				currentBestWeapon = cardIndex;
			}
		}
		if (attributeCard.size() != 0) {
			equipItem(playerIndex, type,
					((Short) attributeCard.elementAt(currentBestWeapon)).shortValue(),
					true);
		}
	}

	// 按角色最高的卡组等级选出最合适的手持装备
	private void pickBestWeapon(int playerIndex, boolean mainHand) {
		int bestIndex = 0;
		int[] scores = new int[8];
		int[] kinds = new int[8];
		Vector candidates = new Vector();
		SpriteTables member = GameScreen3.party.members[playerIndex];
		int handSlot;
		if (mainHand) {
			handSlot = 9 + (member.codes[0] >> 7);
		} else {
			handSlot = 10 - (member.codes[0] >> 7);
		}
		int otherSlot = handSlot == 9 ? 10 : 9;
		for (int k = 0; k < member.cardLevels.length; k++) {
			kinds[k] = k;
			scores[k] = (member.cardLevels[k] >> 8) * 100 + (member.cardLevels[k] & 0xff);
		}
		// 从高到低排序
		for (int k = 0; k < member.cardLevels.length - 1; k++) {
			for (int n = k + 1; n < member.cardLevels.length; n++) {
				if (scores[k] < scores[n]) {
					int kind = kinds[k];
					kinds[k] = kinds[n];
					kinds[n] = kind;
					int score = scores[k];
					scores[k] = scores[n];
					scores[n] = score;
				}
			}
		}
		int equal;
		for (equal = 0; equal < member.cardLevels.length - 1 && scores[equal] == scores[equal + 1]; equal++) {
		}
		// 全部相同时沿用当前装备的类型
		if (equal == member.cardLevels.length - 1) {
			kinds[0] = GameScreen3.weaponTable[(member.codes[handSlot] - 48) * 13];
		}
		Vector weapons = collectCards(0);
		weapons.addElement(new short[] { 48, 0 });
		boolean fromOtherHand = false;
		int rank;
		for (rank = 0; rank < 8; rank++) {
			if (kinds[rank] != 1 && (mainHand || kinds[rank] != 7)) {
				for (int w = 0; w < weapons.size(); w++) {
					if (GameScreen3.weaponTable[(((short[]) weapons.elementAt(w))[0] - 48) * 13] == kinds[rank]) {
						candidates.addElement(new Short(((short[]) weapons.elementAt(w))[0]));
					}
				}
				if (GameScreen3.weaponTable[(member.codes[handSlot] - 48) * 13] == kinds[rank]) {
					candidates.addElement(new Short(member.codes[handSlot]));
				}
				if (mainHand && GameScreen3.weaponTable[(member.codes[otherSlot] - 48) * 13] == kinds[rank]) {
					candidates.addElement(new Short(member.codes[otherSlot]));
					fromOtherHand = true;
				}
				if (candidates.size() != 0) {
					break;
				}
			}
		}
		if (rank == 8) {
			return;
		}
		GameScreen3.resetMember(_tmpEquipment);
		System.arraycopy(member.codes, 0, _tmpEquipment.codes, 0, 16);
		System.arraycopy(member.cardLevels, 0, _tmpEquipment.cardLevels, 0, member.cardLevels.length);
		System.arraycopy(member.extras, 0, _tmpEquipment.extras, 0, 4);
		int bestScore = 0;
		for (int c = 0; c < candidates.size(); c++) {
			_tmpEquipment.codes[handSlot] = ((Short) candidates.elementAt(c)).shortValue();
			int score;
			if ((score = GameScreen3.calcAttack(_tmpEquipment, mainHand)) > bestScore) {
				bestIndex = c;
				bestScore = score;
			} else if (score == bestScore
					&& ((Short) candidates.elementAt(c)).shortValue() > ((Short) candidates.elementAt(bestIndex))
							.shortValue()) {
				bestScore = score;
				bestIndex = c;
			}
		}
		if (((Short) candidates.elementAt(bestIndex)).shortValue() != 48) {
			// 最佳装备在另一只手上时直接交换
			if (fromOtherHand & mainHand && candidates.elementAt(bestIndex) == candidates.lastElement()) {
				short held = member.codes[handSlot];
				member.codes[handSlot] = member.codes[10 - (member.codes[0] >> 7)];
				member.codes[10 - (member.codes[0] >> 7)] = held;
				return;
			}
			if (!mainHand) {
				equipItem(playerIndex, handSlot - 9, ((Short) candidates.elementAt(bestIndex)).shortValue(), true);
				return;
			}
			equipItem(playerIndex, handSlot - 9, ((Short) candidates.elementAt(bestIndex)).shortValue(), false);
			if (kinds[rank] == 7) {
				equipItem(playerIndex, otherSlot - 9, (short) 0, false);
				return;
			}
		} else {
			equipItem(playerIndex, handSlot - 9, (short) 0, true);
		}
	}

	private static boolean canUse(SpriteTables _p, int index) {
		if ((_p.codes[1] & 0xd000) != 0) {
			return false;
		}
		if (_p.offsets[2] < _p.pixels[index] >> 8) {
			return false;
		}
		if (_p.indices[index] != 17 && _p.indices[index] != 39) {
			if (_p.indices[index] != 21 && _p.indices[index] != 22 && _p.indices[index] != 24) {
				return false;
			}
			return true;
		}
		if (GameScreen3.stageTable[GameScreen3.party.sceneIndex * 10 + 7] == 0) {
			return false;
		}
		return true;
	}

	private boolean applyEffect(int kind, SpriteTables src, SpriteTables _p, int index, boolean rank) {
		boolean updated;
		switch (kind) {
		case 21: {
			if ((_p.codes[1] & 0xc000) != 0) {
				updated = false;
			} else {
				short inc;
				if (rank) {
					inc = (short) (GameScreen3.randomRange(40, 79) * (src.pixels[index] >> 8));
				} else {
					inc = (short) (GameScreen3.randomRange(10, 19) * (src.pixels[index] >> 8));
				}
				if (_p.offsets[0] == _p.offsets[1]) {
					updated = false;
				} else {
					_p.offsets[0] += inc;
					if (_p.offsets[0] > _p.offsets[1]) {
						_p.offsets[0] = _p.offsets[1];
					}
					updated = true;
				}
			}
			break;
		}
		case 22: {
			if ((_p.codes[1] & 0x8000) == 0) {
				updated = false;
			} else {
				_p.codes[1] &= ~0x8000;
				short divisor = (short) ((((src.pixels[index] >> 8) - 1 <= 0 ? (short) 1
						: (short) ((src.pixels[index] >> 8) - 1)) ^ 0xf) + 1);
				short value;
				if (rank) {
					value = (short) (_p.offsets[1] / divisor);
				} else {
					value = (short) (_p.offsets[1] / (divisor << 1));
				}
				_p.offsets[0] = value == 0 ? (short) 1 : value;
				updated = true;
			}
			break;
		}
		case 24: {
			if ((_p.codes[1] & 0xfe00) == 0) {
				updated = false;
			} else {
				short lvl = (short) (src.pixels[index] >> 8);
				if (rank) {
					lvl++;
				}
				short cappedLvl = lvl > 7 ? (short) 7 : lvl;
				short mask = (short) (-512 << cappedLvl);
				if ((_p.codes[1] & 0x8000) != 0 && (mask & 0x8000) == 0) {
					_p.offsets[0] = 1;
				}
				short before = _p.codes[1];
				_p.codes[1] &= mask;
				updated = before != _p.codes[1];
			}
			break;
		}
		default:
			return false;
		}
		return updated;
	}

	// 明细窗口的技能列表
	private static void showDetail(int playerIndex) {
		for (int slotIndex = 0; slotIndex < 16; ++slotIndex) {
			if (GameScreen3.party.members[playerIndex].indices[slotIndex] != 0) {
				GameScreen3.skillMenu.disabled[slotIndex] = canUse(GameScreen3.party.members[playerIndex], slotIndex) ? 0 : 1;
				GameScreen3.skillMenu.labels[slotIndex] = GameCanvas
						.convertText(GameScreen3.getSkillName(GameScreen3.party.members[playerIndex].indices[slotIndex]));
			} else {
				GameScreen3.skillMenu.labels[slotIndex] = null;
			}
		}
		GameScreen3.skillMenu.layout(true, false);
		if (GameScreen3.skillInfoMenu == null) {
			GameScreen3.skillInfoMenu = new GridMenu();
			short[][] texts;
			(texts = new short[1][])[0] = GameCanvas.loadText(220);
			GameScreen3.skillInfoMenu.init(GameScreen3.skillMenu.left
					+ GameScreen3.skillMenu.x + GameScreen3.skillMenu.width / 2,
					GameScreen3.skillMenu.top + GameScreen3.skillMenu.height,
					GameScreen3.skillMenu.width / 2,
					GameCanvas.screenWidth < GameCanvas.screenHeight ? GameCanvas.screenHeight <= 300 ? 37 : 40 : 40,
					false, texts);
			GameScreen3.skillInfoMenu.itemHeight = GameCanvas.screenWidth < GameCanvas.screenHeight
					? GameCanvas.screenHeight <= 300 ? 37 : 40 : 40;
			GameScreen3.skillInfoMenu.update();
			GameScreen3.skillInfoMenu.visible = false;
		}
	}

	// 显示状态卡
	private void drawCards(Graphics g, int playerIndex) {
		int[] playGroup = { 4, 6, 9, 7, 10, 8, 11, 5 };
		GameScreen3.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// 合成人物图像
		drawPortrait(g, playerIndex,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) : 45,
				10, true, true);

		GameScreen3.drawMemberName(g, playerIndex,
				GameCanvas.screenWidth < GameCanvas.screenHeight
						? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) + 28 + GameCanvas.screenWidth / 36 + 5 + 16
						: 73 + GameCanvas.screenWidth / 24 + 5,
				5);
		GameCanvas.setFontStyle(5);
		if ((GameScreen3.party.members[playerIndex].codes[0] & 0x80) == 0) {
			GameScreen3.drawText(g, 278,
					GameCanvas.screenWidth < GameCanvas.screenHeight
							? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) + 28 + GameCanvas.screenWidth / 36 + 5 + 16
							: 73 + GameCanvas.screenWidth / 24 + 5,
					47, 20);
		} else {
			GameScreen3.drawText(g, 277,
					GameCanvas.screenWidth < GameCanvas.screenHeight
							? 5 + (GameCanvas.screenHeight <= 300 ? 37 : 40) + 28 + GameCanvas.screenWidth / 36 + 5 + 16
							: 73 + GameCanvas.screenWidth / 24 + 5,
					47, 20);
		}
		GameCanvas.setFontStyle(0);
		GameScreen3.detailPanel.paint(g);
		GameScreen3.drawText(g, 1228, GameCanvas.screenWidth >> 1, 141, 1);

		// 竖屏一列八行, 横屏两列四行
		int cellWidth = (GameCanvas.screenWidth - 60) / (GameCanvas.screenWidth < GameCanvas.screenHeight ? 1 : 2);
		int baseX = 30 + (cellWidth - 27 - 24) / 2;
		for (int x = 0; x < (GameCanvas.screenWidth < GameCanvas.screenHeight ? 1 : 2); x++) {
			int cardID;
			for (int y = 0; y < (GameCanvas.screenWidth < GameCanvas.screenHeight ? 8 : 4)
					&& (cardID = y * (GameCanvas.screenWidth < GameCanvas.screenHeight ? 1 : 2) + x) < 8; y++) {
				int groupX = baseX + x * cellWidth;
				GameScreen3.iconSprite.drawFrame(g, playGroup[cardID], groupX, 165 + y * 14);
				drawValue(g, GameScreen3.party.members[playerIndex].cardLevels, playGroup[cardID] - 4,
						groupX + 27, 169 + y * 14);
			}
		}
	}

	// 明细窗口内的技能行, 从 startIndex 开始
	private static void drawCardRow(Graphics g, int playerIndex, int boxX, int boxY, int boxWidth,
			int boxHeight, int startIndex) {
		int boxEffectsY = boxY;
		int textY = boxY + (boxHeight - 112) / 2;
		int effectsIndex = 0;
		for (int z = startIndex; z < 16; z++) {
			if (z > startIndex) {
				textY += 14;
			}
			if (GameScreen3.party.members[playerIndex].indices[z] != 0) {
				// 超出窗口范围的项不绘制
				if (textY > boxEffectsY + boxHeight - 14) {
					effectsIndex = z;
				} else {
					int textX = boxX;
					int valueX = boxX + boxWidth - 24 - 5;
					GameScreen3.drawString(g,
							GameScreen3.getSkillName(GameScreen3.party.members[playerIndex].indices[z]),
							textX, textY, 20);
					drawValue(g, GameScreen3.party.members[playerIndex].pixels, z, valueX, textY + 7);
				}
			}
		}

		if (effectsIndex > 0) {
			dirty = true;
		} else {
			dirty = false;
		}

		if (dirty) {
			GameScreen3.showIndicators(GameScreen3.combineFlags(262400L, 262160L));
			return;
		}
		GameScreen3.hideIndicators(GameScreen3.combineFlags(262400L, 262160L));
	}
}
