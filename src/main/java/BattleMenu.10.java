public final class BattleMenu extends GameScreen3 {
	public static int		state;
	private static int		returnState;
	public static boolean	active;
	private static int		prevState;
	private static int		prevPhase;
	private static boolean	forceCancel;
	private static int		lastCommand;
	private static int		phase;

	private static int frameCounter;
	private static Effect cursorWidget;
	private static Effect hpBar;
	private static Effect dialogBox;

	private static short[][]			memberStats	= new short[4][63];

	private static int					activeMember;
	private static Effect[]				partySprites	= new Effect[4];
	private static short[][]			enemyStats	= new short[8][42];
	private static short[][]			enemyKinds	= new short[4][6];

	private static int			enemyCount;
	private static int			itemCount;

	private static boolean				autoTarget;
	private static int					actionIndex;
	private static byte[] 				actionOrder 	= new byte[12];
	private static short[]					actionPriority 	= new short[12];
	private static int					currentActor;

	private static short[][]					actionQueue 	= new short[4][5];

	private static int					baseX;

	private static int					strikeIndex;
	private static int					attackKind;

	private static short[][]					battleEffects 	= new short[2][9];

	private static short[][][]				commandRects 	= new short[2][8][4];

	private static short[]					bannerRect	= new short[5];

	private static short[]					cursorData	= new short[7];

	private static short[][][]				animFrames 	= new short[2][12][7];
	private static short[] 				actionBuffer 	= new short[6];

	private static short[][]					overlays 	= new short[8][5];

	private static short[]					flashState	= new short[3];

	private static int[]				actionData	= new int[20];

	private static int					partyMode;
	private static int					idleTimer;
	private static int					inputLock;

	private static short[]		skillRates	= new short[8];

	private static int					nextScene 	= -1;

	private static int					pendingAction 	= -1;

	private static int					actionFlags2;

	private static int					battleMode;

	private static int					currentCommand;
	private static int					commandIndex;
	private static int					selectedIndex2;
	private static boolean				autoAdvance;
	private static int					animTick;

	private static int					attackPowerA;
	private static int					attackPowerB;
	private static boolean				critical;

	private static int					dialogTimer;
	private static int					dialogY;
	private static int					dialogType;

	private static int					alpha = 255;

	private static int					fadeDir;
	private static int					fadeMode;

	private static int					dialogId;
	private static int					fadeLevel;
	private static int					portraitX;
	private static int					portraitY;

	private static int					fadeStep;
	private static boolean				cancelled;

	private static byte[] 				animTiming;
	private static byte[] 				attackTiming;

	private static byte[][] 			attackFrames;

	private static byte[] 				hitChanceTable;

	private static short[] 				flagMasks;
	private static ComponentList 		commandMenu;
	private static GridMenu 			boxA;
	private static GridMenu 			boxB;

	public static GridMenu 			canvas;
	private static GridMenu 			actionPanel;
	public static boolean 				paused;

	static int counter;
	private static int countX;

	public final int updateFrame() {
		int startState = state;
		preUpdate();
		// move the party members along their current animation paths
		for (int pendingSlot = 0; pendingSlot < party.memberCount; pendingSlot++) {
			switch (actionQueue[pendingSlot][0]) {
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
					memberStats[currentActor][25] += attackTiming[actionQueue[pendingSlot][2]];
					memberStats[currentActor][26] += attackTiming[actionQueue[pendingSlot][2] + (attackTiming.length/2)];
					break;

				case 15: {
					int frameSet = strikeIndex == 0 ? actionData[10] : actionData[19];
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

		if (currentAction[0] != 67) {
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
					if (commandRects[group][slot][1] >= 0 && dialogBox.isFinished(battleEffects[group][1], commandRects[group][slot][1])) {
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
			if (hpBar.isFinished(bannerRect[0], bannerRect[2])) {
				bannerRect[1] = 0;
			}
			else {
				bannerRect[2]++;
			}
		}
		if (cursorData[2] != 0) {
			if (cursorWidget.isFinished(cursorData[0], cursorData[3])) {
				cursorData[2] = 0;
			}
			else {
				cursorData[3]++;
			}
		}
		try {
			for (int side = 0; side < 2; side++) {
				for (int slot = 0; slot < animFrames[side].length; slot++) {
					if (animFrames[side][slot][1] != 0) {
						if (side == 0 && slot < 4 && animFrames[side][slot][0] == 0) {
							int hand = 0;
							if (weaponKind(0, party.members[slot], true) == 1) {
								hand = 1;
							}
							else if (weaponKind(0, party.members[slot], false) == 1) {
								hand = 2;
							}
							if (animFrames[side][slot][3] == 0 && hand != 0 && (memberStats[slot][14]&0x48) == 0) {
								if (animFrames[side][slot][2] == 2) {
									if (hand == 1) {
										baseX = 0;
										actionData[0] = slot;
										actionData[1] = slot;
										GameScreen2.config.calculateHit(true, true);
									}
									else {
										baseX = 0;
										actionData[0] = slot;
										actionData[1] = slot;
										GameScreen2.config.calculateHit(false, true);
									}
								}
							}
							else if (animFrames[side][slot][2] == 0) {
								setAnimState(slot, 15);
							}
						}
						if (side == 0 && slot < 4 && animFrames[side][slot][0] == 4 && animFrames[side][slot][3] != 0 && animFrames[side][slot][2] == 0) {
							setAnimState(slot, 15);
						}
						if (animFrames[side][slot][2] >= 0) {
							animFrames[side][slot][5] += animTiming[animFrames[side][slot][2]];
						}
						animFrames[side][slot][2]++;
						if (animFrames[side][slot][2] == animTiming.length) {
							animFrames[side][slot][1] = 0;
							animFrames[side][slot][0] = 5;
						}
					}
				}
			}
		}
		catch (Exception e) {}
		if (actionBuffer[0] != 0) {
			actionBuffer[1]++;
			if (actionBuffer[1] == animTiming.length) {
				actionBuffer[0] = 0;
			}
		}
		if (flashState[1] != 0) {
			flashState[2]++;
			if (flashState[2] == 5) {
				flashState[1] = 0;
			}
		}
		if ((inputLock&1) != 0 && (inputLock&2) == 0) {
			if (--idleTimer <= 0) {
				inputLock = 0;
			}
		}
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
						if ((enemyStats[unit-4][17]&flagMasks[enemyStats[unit-4][17]]) != 0) {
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
		if (fadeMode == 2 && transitionStep > (((Screen.height/16+1)%2 == 0) ? Screen.height/16+2 : Screen.height/16+1)) {
			nextScene = pendingAction;
		}
		prevState = state;
		stateSwitch:
		switch (state) {
			case 0:
				if (isCounterAtLeast(selectedIndex2, 6)) {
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
						if ((enemy[14]&0xe068) != 0) {
							enemy[21] = 255;
						}
						else {
							int flee;
							if (!autoTarget) {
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
								if ((chance = enemy[22]+hpLead/32-170) < 0) {
									chance = 0;
								}
								int range;
								if ((range = 364-chance) == 0) {
									range = 1;
								}
								int roll = random(0, 65535);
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
									int roll = random(0, 99);
									short skill = -1;
									for (int m = 0; m < 8; m++) {
										if (hitChanceTable[tableIndex] <= roll) {
											skill = enemyActionTable[(enemy[31]<<3)+m];
											break;
										}
										tableIndex++;
									}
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
										enemy[33] = skillTable[skillIndex*5+1];
										enemy[34] = skillTable[skillIndex*5+2];
										enemy[35] = skillTable[skillIndex*5+3];
										enemy[36] = effectTable[skillTable[skillIndex*5]*12+5];
										enemy[37] = effectTable[skillTable[skillIndex*5]*12+6];
										enemy[38] = effectTable[skillTable[skillIndex*5]*12+7];
									}
								}
								else {
									enemy[21] = 0;
								}
								int target = -1;
								if ((enemy[14]&0x80) != 0) {
									enemy[21] = 0;
									for (int m = 0; m < 7; m++) {
										int pick;
										if ((pick = random(0, 7)) <= enemyCount-1 && (enemyStats[pick][14]&0x8000) == 0) {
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
										if (isInFrontRow(enemy[0]-4) && (memberTarget = pickRandomTarget(true)) != -1) {
											enemy[24] = (short)memberTarget;
											if (memberStats[memberTarget][45] < 100) {
												memberStats[memberTarget][45]++;
											}
											continue;
										}
									}
									else {
										switch (enemy[35]) {
											case 1:
												enemy[24] = 4096;
												for (int m = 0; m < party.memberCount; m++) {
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
						actionFlags2 = 4;
						if ((activeMember = findNextSelectable(activeMember)) == -1) {
							for (int member = 0; member < party.memberCount; member++) {
								if (memberStats[member][21] == 41 && memberStats[member][43] == 0) {
									returnItem(memberStats[member][42], 1);
								}
							}
							state = 4;
							phase = 0;
							setSoftKey(1, -1);
							break stateSwitch;
						}
						if ((memberStats[activeMember][14]&0x80) != 0) {
							memberStats[activeMember][21] = 0;
							break stateSwitch;
						}
						phase++;
						break;

					case 2:
						break;

					case 3:
						if (isCounterAtLeast(activeMember, 3)) {
							setAnimState(activeMember, 1);
							phase++;
						}
						break stateSwitch;

					case 4:
						if (activeMember > 0 && findPrevSelectable(activeMember) != -1) {
							setSoftKey(1, 81);
							highlightSoftKey(isKeyDown((long)8192, (long)8192));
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
									boxA.locked = true;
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
									actionFlags2 = 0;
									memberStats[activeMember][21] = 0;
									setMenuMode(2);
									state = 3;
									break;
								}

								case 1: {
									boxA.locked = true;
									lastCommand = currentCommand;
									loadCommand();
									if (currentCommand == -1) {
										currentCommand = 0;
									}
									setMenuMode(5);
									boxB.setSelectedIndex(currentCommand);
									if (!boxB.keepAnchor) {
										boxB.anchorIndex = -1;
									}
									refreshDetailLevel();
									phase = 500;
									break;
								}

								case 2: {
									boxA.locked = true;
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
										canvas.setSelectedIndex(currentCommand);
										if (!canvas.keepAnchor) {
											canvas.anchorIndex = -1;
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
						if (Screen.wasPressed((long)8192, (long)8192) && findPrevSelectable(activeMember) >= 0) {
							playSound(1, 2);
							setAnimState(activeMember, 4);
							phase = 5000;
						}
						break stateSwitch;

					case 500: {
						int choice = commandMenu.getFirstId();
						if (boxB.selectionChanged) {
							refreshDetailLevel();
						}
						int textId;
						if ((textId = skillTextId(party.members[activeMember].skills[boxB.selectedIndex])) == 0) {
							inputLock = 0;
						}
						else {
							setTextResource(textId, 255, 2);
						}
						if (choice >= 0) {
							currentCommand = choice;
							int skillSlot = choice;
							if (party.members[activeMember].skills[skillSlot] != 0 && memberStats[activeMember][3] >= party.members[activeMember].skillCosts[skillSlot]>>8 && (memberStats[activeMember][14]&0x3010) == 0) {
								playSound(1, 1);
								currentCommand = skillSlot;
								pushCommand();
								int range = getRangeWeight(party.members[activeMember].skills[skillSlot]);
								memberStats[activeMember][21] = party.members[activeMember].skills[skillSlot];
								loadCommand();
								actionFlags2 = 2;
								if ((range&2) != 0) {
									actionFlags2 |= 1;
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
								boxB.visible = false;
								break stateSwitch;
							}
							playSound(1, 3);
							break stateSwitch;
						}
						if (choice == -2) {
							boxA.locked = false;
							boxA.highlightIndex = -1;
							boxB.visible = false;
							refreshCursor();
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
							boxA.locked = false;
							boxA.highlightIndex = -1;
							playSound(1, 2);
							if (actionPanel.visible && actionPanel.highlightIndex != -1) {
								actionPanel.highlightIndex = -1;
							}
							else {
								if (canvas.highlightIndex == -1) {
									inputLock = 0;
									setMenuMode(3);
									commandIndex = 0;
									loadCommand();
									if (currentCommand == -1) {
										currentCommand = 0;
									}
									boxA.setSelectedIndex(currentCommand);
									phase = 4;
									break stateSwitch;
								}
								canvas.highlightIndex = -1;
							}
						}
						inputLock = 0;
						if (canvas.visible) {
							if ((canvas.edgeReached && canvas.arrowPressed != -2) || canvas.scrollingUp) {
								canvas.visible = false;
								commandMenu.moveToEnd(actionPanel);
								actionPanel.setSelectedIndex(1);
								if (!actionPanel.keepAnchor) {
									actionPanel.anchorIndex = -1;
								}
							}
							else if (party.items[canvas.selectedIndex][0] != 0 && party.items[canvas.selectedIndex][1] > 0) {
								setTextResource(306+itemTable[(party.items[canvas.selectedIndex][0]<<3)+1], 255, 2);
							}
						}
						else if ((actionPanel.scrollingDown && actionPanel.arrowPressed != -3) || actionPanel.atBottom) {
							actionPanel.visible = false;
							commandMenu.moveToEnd(canvas);
							canvas.setSelectedIndex(0);
							if (!canvas.keepAnchor) {
								canvas.anchorIndex = -1;
							}
						}
						else {
							setTextResource(306+itemTable[(party.members[activeMember].attrs[9+actionPanel.selectedIndex]<<3)+1], 255, 2);
						}
						if (choice >= 0) {
							if (canvas.visible) {
								memberStats[activeMember][43] = 0;
								currentCommand = choice;
							}
							else {
								currentCommand = choice+1000;
								memberStats[activeMember][43] = (short)(1+(currentCommand-1000));
							}
							if (resolveSprite(currentCommand < 1000 ? (int)party.items[currentCommand][0] : (int)party.members[activeMember].attrs[9+currentCommand-1000]) == -1) {
								if (currentCommand >= 1000) {
									if (actionPanel.highlightIndex == -1 && canvas.highlightIndex == -1) {
										actionPanel.highlightIndex = currentCommand-1000;
									}
									else if (actionPanel.highlightIndex == currentCommand-1000) {
										playSound(1, 3);
										actionPanel.highlightIndex = -1;
									}
									else if (canvas.highlightIndex == -1) {
										short swap = party.members[activeMember].attrs[9+actionPanel.highlightIndex];
										party.members[activeMember].attrs[9+actionPanel.highlightIndex] = party.members[activeMember].attrs[9+(currentCommand-1000)];
										party.members[activeMember].attrs[9+(currentCommand-1000)] = swap;
										refreshActionList();
										actionPanel.highlightIndex = -1;
									}
									else {
										boolean equipped = false;
										if (itemTable[(party.items[canvas.highlightIndex][0]<<3)+6] == 2 || party.items[canvas.highlightIndex][0] == 0) {
											equipped = GameScreen2.config.equipItem(activeMember, currentCommand-1000, party.items[canvas.highlightIndex][0], true);
										}
										if (equipped) {
											rebuildItemMenu(canvas, false, true);
											playSound(1, 6);
											refreshActionList();
										}
										else {
											playSound(1, 3);
										}
										canvas.highlightIndex = -1;
									}
								}
								else if (actionPanel.highlightIndex == -1) {
									if (canvas.highlightIndex == -1) {
										canvas.highlightIndex = currentCommand;
									}
									else if (canvas.highlightIndex == currentCommand) {
										playSound(1, 3);
										canvas.highlightIndex = -1;
									}
								}
								else {
									boolean equipped = false;
									if (itemTable[(party.items[currentCommand][0]<<3)+6] == 2 || party.items[currentCommand][0] == 0) {
										equipped = GameScreen2.config.equipItem(activeMember, actionPanel.highlightIndex, party.items[currentCommand][0], true);
									}
									if (equipped) {
										rebuildItemMenu(canvas, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									actionPanel.highlightIndex = -1;
								}
							}
							else if ((currentCommand < 1000 && canvas.highlightIndex == currentCommand) || (currentCommand >= 1000 && actionPanel.highlightIndex == currentCommand-1000)) {
								if (currentCommand < 1000) {
									canvas.highlightIndex = -1;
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
										memberStats[activeMember][42] = party.members[activeMember].attrs[9+currentCommand-1000];
									}
									pushCommand();
									memberStats[activeMember][21] = 41;
									switch (skillRates[6]) {
										case 1:
											battleMode = 2;
											actionFlags2 = 8;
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
											actionFlags2 = 8;
											currentCommand = findFirstSelectable();
											break;

										case 7:
											actionFlags2 = 17;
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
								if (canvas.highlightIndex != -1) {
									boolean equipped = false;
									if (itemTable[(party.items[canvas.highlightIndex][0]<<3)+6] == 2 || party.items[canvas.highlightIndex][0] == 0) {
										equipped = GameScreen2.config.equipItem(activeMember, currentCommand-1000, party.items[canvas.highlightIndex][0], true);
									}
									if (equipped) {
										rebuildItemMenu(canvas, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									canvas.highlightIndex = -1;
								}
								else if (actionPanel.highlightIndex == -1) {
									actionPanel.highlightIndex = currentCommand-1000;
								}
								else {
									short swap = party.members[activeMember].attrs[9+actionPanel.highlightIndex];
									party.members[activeMember].attrs[9+actionPanel.highlightIndex] = party.members[activeMember].attrs[9+(currentCommand-1000)];
									party.members[activeMember].attrs[9+(currentCommand-1000)] = swap;
									refreshActionList();
									actionPanel.highlightIndex = -1;
								}
							}
							else if (currentCommand < 1000) {
								if (actionPanel.highlightIndex != -1) {
									boolean equipped = false;
									if (itemTable[(party.items[currentCommand][0]<<3)+6] == 2) {
										equipped = GameScreen2.config.equipItem(activeMember, actionPanel.highlightIndex, party.items[currentCommand][0], true);
									}
									if (equipped) {
										rebuildItemMenu(canvas, false, true);
										playSound(1, 6);
										refreshActionList();
									}
									else {
										playSound(1, 3);
									}
									actionPanel.highlightIndex = -1;
								}
								else if (canvas.highlightIndex == -1) {
									canvas.highlightIndex = currentCommand;
								}
								else {
									canvas.highlightIndex = -1;
								}
							}
						}
						break stateSwitch;
					}

					case 800:
						boxA.visible = false;
						if (isCounterAtLeast(activeMember, 3)) {
							setAnimState(activeMember, 1);
							state = 2;
							setMenuMode(1);
							phase = 1;
						}
						break stateSwitch;

					case 1000:
						boxA.visible = false;
						if (isCounterAtLeast(activeMember, 3)) {
							setAnimState(activeMember, 1);
							phase = 1;
						}
						break stateSwitch;

					case 5000:
						if (isCounterAtLeast(activeMember, 3)) {
							memberStats[activeMember][21] = 255;
							setAnimState(activeMember, 1);
							actionFlags2 = 36;
							if ((activeMember = findPrevSelectable(activeMember)) == -1) {
								activeMember = findFirstSelectable();
							}
							if (memberStats[activeMember][21] == 41 && memberStats[activeMember][43] == 0) {
								returnItem(memberStats[activeMember][42], 1);
							}
							memberStats[activeMember][21] = 255;
							phase = 2;
						}
						break stateSwitch;

					default:
						break stateSwitch;
				}
				commandMenu.moveToEnd(boxA);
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
				boxA.highlightIndex = -1;
				boxA.locked = false;
				if (forceCancel) {
					currentCommand = 0;
					boxA.locked = true;
					lastCommand = 0;
				}
				boxA.setSelectedIndex(currentCommand);
				setAnimState(activeMember, 3);
				phase++;
				break;

			case 3:
				if (boxA.locked) {
					int choice = boxA.pollInput();
					boxA.highlightIndex = boxA.selectedIndex;
					if (Screen.inputMode == 3 && boxA.selectedIndex != lastCommand && choice == -1) {
						boxA.locked = false;
						boxA.highlightIndex = -1;
						setMenuMode(3);
						state = 2;
						phase = 4;
						commandIndex = 0;
						break;
					}
					if (choice >= 0) {
						playSound(1, 1);
						if (memberStats[activeMember][21] == 41 && memberStats[activeMember][43] == 0) {
							returnItem(memberStats[activeMember][42], 1);
						}
						switch (choice) {
							case 0: {
								if (lastCommand == boxA.selectedIndex) {
									boxA.locked = false;
									boxA.highlightIndex = -1;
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
									if (memberStats[activeMember][21] != 41 || (actionFlags2&0x11) != 0) {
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
								actionFlags2 = 0;
								memberStats[activeMember][21] = 0;
								setMenuMode(2);
								setCursorMode(3);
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
								boxB.setSelectedIndex(currentCommand);
								if (!boxB.keepAnchor) {
									boxB.anchorIndex = -1;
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
									canvas.setSelectedIndex(currentCommand);
									if (!canvas.keepAnchor) {
										canvas.anchorIndex = -1;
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
				if (Screen.wasPressed((long)32784, (long)32772)) {
					playSound(1, 0);
					if ((actionFlags2&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((actionFlags2&16) != 0) {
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
								if ((actionFlags2&2) == 0) {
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
							if (!isInFrontRow(next) && (actionFlags2&2) == 0) {
								next = -1;
							}
							else {
								currentCommand = next+4;
							}
						}
						if (next == -1) {
							currentCommand = findFirstSelectable();
							if ((actionFlags2&2) != 0) {
								battleMode = 1;
							}
						}
					}
					refreshCursor();
				}
				if (Screen.wasPressed((long)65600, (long)65792)) {
					playSound(1, 0);
					if ((actionFlags2&8) != 0) {
						break;
					}
					targetSearch:
					{
						if (currentCommand <= 3) {
							if ((actionFlags2&16) != 0) {
								break;
							}
							if (battleMode == 1 || (actionFlags2&2) == 0) {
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
													if ((actionFlags2&2) != 0) {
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
											if ((actionFlags2&2) == 0) {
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
					refreshCursor();
				}
				if (Screen.wasPressed((long)262400, (long)262160)) {
					playSound(1, 0);
					if ((actionFlags2&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((actionFlags2&2) != 0) {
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
						if ((actionFlags2&2) == 0) {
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
				if (Screen.wasPressed((long)131076, (long)131136)) {
					playSound(1, 0);
					if ((actionFlags2&8) != 0) {
						break;
					}
					if (currentCommand <= 3) {
						if ((actionFlags2&2) != 0) {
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
						if ((actionFlags2&2) == 0) {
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
					if (memberStats[activeMember][21] != 41 || (actionFlags2&0x11) != 0) {
						pushCommand();
					}
					inputLock = 0;
					setMenuMode(1);
					setAnimState(activeMember, 4);
					state = 2;
					phase = 1000;
					break;
				}
				if (Screen.wasPressed((long)8192, (long)8192)) {
					playSound(1, 2);
					inputLock = 0;
					if (memberStats[activeMember][21] == 0) {
						if (boxA.locked) {
							boxA.locked = false;
							boxA.highlightIndex = -1;
						}
						setMenuMode(3);
						commandIndex = 0;
						loadCommand();
						if (currentCommand == -1) {
							currentCommand = 0;
						}
						state = 2;
						boxA.setSelectedIndex(currentCommand);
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
						boxB.setSelectedIndex(currentCommand);
						if (!boxB.keepAnchor) {
							boxB.anchorIndex = -1;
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
							text = wrapText(getText(itemTable[(party.members[activeMember].attrs[9+currentCommand-1000]<<3)+1]));
						}
						else {
							if (memberStats[activeMember][43] == 0) {
								returnItem(memberStats[activeMember][42], 1);
							}
							if (currentCommand == -1) {
								currentCommand = 0;
							}
							setMenuMode(6);
							canvas.setSelectedIndex(currentCommand);
							if (!canvas.keepAnchor) {
								canvas.anchorIndex = -1;
							}
							if (party.items[currentCommand][0] != 0 && party.items[currentCommand][1] != 0) {
								text = wrapText(getText(itemTable[(party.items[currentCommand][0]<<3)+1]));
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
									actionPriority[count] = (short)(enemyStats[n][10]+random(1, 40));
									count++;
								}
							}
						}
						if (mode != 1) {
							for (int n = 0; n < party.memberCount; n++) {
								if ((memberStats[n][14]&0xc000) == 0) {
									actionOrder[count] = (byte)n;
									actionPriority[count] = (short)(memberStats[n][10]+random(1, 40));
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
				for (int side = 0; side < animFrames.length; side++) {
					for (int slot = 0; slot < animFrames[side].length; slot++) {
						animFrames[side][slot][0] = 5;
					}
				}
				cancelled = false;
				if ((currentActor = actionOrder[actionIndex]) <= 3) {
					GameScreen2.config.beginTurn(memberStats[currentActor]);
					if (memberStats[currentActor][21] == 0) {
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
					GameScreen2.config.beginTurn(enemyStats[currentActor-4]);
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
						if (isCounterAtLeast(currentActor, attackTiming.length/2)) {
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
						if ((memberStats[currentActor][14]&0x2000) != 0 ? isCounterAtLeast(currentActor, 5) : isCounterAtLeast(currentActor, 5+baseX*3-1)) {
							autoAdvance = true;
							if ((party.members[currentActor].attrs[0]&128) == 0) {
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
						if (allEffectsDone()) {
							actionQueue[currentActor][2] = 255;
						}
						if (isCounterAtLeast(currentActor, 255)) {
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
						if (isCounterAtLeast(currentActor, 4)) {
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
							switch (weaponKind(0, party.members[currentActor], true)) {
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
						if ((party.members[currentActor].attrs[0]&128) == 0) {
							animBase = 7;
						}
						else {
							animBase = 10;
						}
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
							setEffectSlot(memberStats[actionData[1]], 0, actionData[4], actionData[3], 0);
							if (actionData[6] != 5) {
								setEffectSlot(memberStats[actionData[1]], 1, actionData[6], actionData[5], 10);
							}
						}
						else {
							setEffectSlot(enemyStats[actionData[1]-4], 0, actionData[4], actionData[3], 0);
							if (actionData[6] != 5) {
								setEffectSlot(enemyStats[actionData[1]-4], 1, actionData[6], actionData[5], 10);
							}
						}
						if (actionData[8] != 5) {
							setEffectSlot(memberStats[currentActor], 1, actionData[8], actionData[7], actionData[9]);
						}
						if (actionData[1] != actionData[0]) {
							resetEffectFlags();
						}
						setActionBuffer(memberStats[currentActor], true);
						GameScreen2.config.calculateHit(true, false);
					}
				}
				if (strikeIndex == 1) {
					if (actionData[12] == 65535 && actionData[11] == 0) {
						strikeIndex++;
						if (weaponKind(0, party.members[currentActor], true) == 1 && weaponKind(0, party.members[currentActor], false) == 1) {
							setAnimState(currentActor, 1);
							phase = 100;
							break;
						}
						setAnimState(currentActor, 6);
						phase = 10;
						break;
					}
					autoAdvance = false;
					switch (weaponKind(0, party.members[currentActor], false)) {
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
					if ((party.members[currentActor].attrs[0]&128) == 0) {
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
						setEffectSlot(memberStats[actionData[1]], 0, actionData[13], actionData[12], 0);
						if (actionData[15] != 5) {
							setEffectSlot(memberStats[actionData[1]], 1, actionData[15], actionData[14], 10);
						}
					}
					else {
						setEffectSlot(enemyStats[actionData[1]-4], 0, actionData[13], actionData[12], 0);
						if (actionData[15] != 5) {
							setEffectSlot(enemyStats[actionData[1]-4], 1, actionData[15], actionData[14], 10);
						}
					}
					if (actionData[17] != 5) {
						setEffectSlot(memberStats[currentActor], 1, actionData[17], actionData[16], actionData[18]);
					}
					if (actionData[1] != actionData[0]) {
						resetEffectFlags();
					}
					setActionBuffer(memberStats[currentActor], false);
					GameScreen2.config.calculateHit(false, false);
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
						loadUnitInfo(memberStats[currentActor]);
						setAnimState(currentActor, 3);
						if (currentAction[0] != 51 && currentAction[0] != 52 && currentAction[0] != 48 && (currentAction[0] < 73 || currentAction[0] > 76)) {
							setTextBuffer(new StringBuffer().append(actionName(currentAction[0])).append(currentAction[2]).toString());
						}
						else {
							setTextBuffer(actionName(currentAction[0]));
						}
						dialogTimer = -1;
						dialogType = memberStats[currentActor][24];
						phase++;
						break;

					case 1:
						if (isCounterAtLeast(currentActor, 3)) {
							setAnimState(currentActor, 1);
							phase++;
						}
						break;

					case 2:
						setAnimState(currentActor, 19);
						fadeDir = 0;
						dialogId = rgb(0, 0, 0);
						fadeMode = 0;
						fadeDir = 1;
						phase++;
						break;

					case 3:
						if (memberStats[currentActor][21] <= 40) {
							int actor = currentActor;
							countX = actor;
							int skillType = getSkillType(party.members[actor], memberStats[actor][21]);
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
							hpBar.start(this);
							if (memberStats[currentActor][3] < currentAction[2] || (memberStats[currentActor][14]&0x3010) != 0) {
								phase = 900;
								break;
							}
							memberStats[currentActor][3] -= currentAction[2];
							prepareSkill();
							attackPowerB = 0;
							attackPowerA = 0;
							critical = false;
							if (memberStats[currentActor][24] <= 3) {
								prepareTarget(memberStats[memberStats[currentActor][24]]);
								applyAction(memberStats[currentActor], memberStats[memberStats[currentActor][24]]);
							}
							else if (memberStats[currentActor][24] <= 11) {
								prepareTarget(enemyStats[memberStats[currentActor][24]-4]);
								applyAction(memberStats[currentActor], enemyStats[memberStats[currentActor][24]-4]);
							}
							else if (memberStats[currentActor][24] == 4096) {
								for (int n = 0; n < party.memberCount; n++) {
									if ((memberStats[n][14]&0xc000) == 0 || (getRangeWeight(currentAction[0])&2) != 0) {
										prepareTarget(memberStats[n]);
										applyAction(memberStats[currentActor], memberStats[n]);
									}
								}
							}
							else {
								for (int n = 0; n < enemyCount; n++) {
									if ((enemyStats[n][14]&0x8000) == 0) {
										prepareTarget(enemyStats[n]);
										applyAction(memberStats[currentActor], enemyStats[n]);
									}
								}
							}
							finishAction(memberStats[currentActor]);
						}
						else {
							attackPowerB = 0;
							attackPowerA = 0;
							if (memberStats[currentActor][24] <= 3) {
								prepareTarget(memberStats[memberStats[currentActor][24]]);
								applyAction(memberStats[currentActor], memberStats[memberStats[currentActor][24]]);
							}
							else if (memberStats[currentActor][24] <= 11) {
								prepareTarget(enemyStats[memberStats[currentActor][24]-4]);
								applyAction(memberStats[currentActor], enemyStats[memberStats[currentActor][24]-4]);
							}
							else if (memberStats[currentActor][24] == 4096) {
								for (int n = 0; n < party.memberCount; n++) {
									if ((memberStats[n][14]&0xc000) == 0 || (getRangeWeight(currentAction[0])&2) != 0) {
										prepareTarget(memberStats[n]);
										applyAction(memberStats[currentActor], memberStats[n]);
									}
								}
							}
							else {
								for (int n = 0; n < enemyCount; n++) {
									if ((enemyStats[n][14]&0x8000) == 0) {
										prepareTarget(enemyStats[n]);
										applyAction(memberStats[currentActor], enemyStats[n]);
									}
								}
							}
							finishAction(memberStats[currentActor]);
							if (skillRates[7] > random(0, 99)) {
								if (memberStats[currentActor][43] == 0) {
									addItem(memberStats[currentActor][42], 1);
								}
								else {
									if (memberStats[currentActor][43] == 1) {
										party.members[currentActor].attrs[9] = 48;
									}
									else if (memberStats[currentActor][43] == 2) {
										party.members[currentActor].attrs[10] = 48;
									}
									refreshEquipment(currentActor);
								}
							}
						}
						autoAdvance = false;
						phase++;
						break;

					case 4:
						if (isCounterAtLeast(currentActor, 16)) {
							inputLock = 0;
							memberStats[currentActor][21] = 255;
							setAnimState(currentActor, 1);
							phase = 100;
						}
						break;

					case 100:
						if (currentAction[0] == 16) {
							Screen.openArchive("fx", Screen.resources);
							dialogBox = loadEffect(69, 50, 51);
							Screen.closeArchive();
							battleEffects[0][7] = 1;
							playActionEffect();
							dialogTimer = 0;
							dialogY = Screen.height-66-40;
							phase = 7000;
							break;
						}
						setupCommand(currentAction[0], currentAction[2], memberStats[currentActor][24], 0);
						playActionEffect();
						if (currentAction[0] == 36) {
							setupCommand(currentAction[0], currentAction[2], memberStats[currentActor][0], 1);
							phase = 5000;
							break;
						}
						if (currentAction[0] != 5 && currentAction[0] != 6) {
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
									loadUnitFlags(n, memberStats[n][37], memberStats[n][14]);
									memberStats[n][38] = memberStats[n][37];
									memberStats[n][39] |= memberStats[n][37];
									memberStats[n][37] = 0;
								}
							}
							dialogTimer = -1;
							autoAdvance = true;
							phase = 500;
							dialogBox = null;
						}
						break;

					case 500:
						if (memberStats[currentActor][24] == 8192) {
							for (int side = 0; side < animFrames.length; side++) {
								for (int n = 0; n < enemyCount; n++) {
									animFrames[side][enemyStats[n][0]][2] -= enemyStats[n][29];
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
						if (isCounterAtLeast(currentActor, 15)) {
							inputLock = 0;
							memberStats[currentActor][21] = 255;
							setAnimState(currentActor, 1);
							phase = 950;
						}
						break;

					case 950:
						if (isCounterAtLeast(currentActor, 2)) {
							setAnimState(currentActor, 4);
							phase = 1000;
						}
						break;

					case 1000:
						if (isCounterAtLeast(currentActor, 3)) {
							setAnimState(currentActor, 1);
							actionIndex++;
							state = 12;
						}
						break;

					case 5000:
						if (battleEffects[0][5] == 0) {
							setupCommand(currentAction[0], currentAction[2], memberStats[currentActor][24], 0);
							setupCommand(currentAction[0], currentAction[2], memberStats[currentActor][0], 1);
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
						if (dialogTimer == 0) {
							playSound(1, 37);
						}
						dialogY -= 5;
						if (++dialogTimer >= 13) {
							setupCommand(currentAction[0], currentAction[2], memberStats[currentActor][24], 0);
							phase = 200;
						}
						break;

					default:
						break;
				}
				break;

			case 7:
				updateEscape();
				break;

			case 8:
				updateWipeout();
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
							setActionBuffer(enemyStats[currentActor-4], true);
							updateCursor(true, false);
							if (actionData[1] <= 3) {
								setEffectSlot(memberStats[actionData[1]], 0, actionData[4], actionData[3], 0);
								if (actionData[6] != 5) {
									setEffectSlot(memberStats[actionData[1]], 1, actionData[6], actionData[5], 10);
								}
							}
							else {
								setEffectSlot(enemyStats[actionData[1]-4], 0, actionData[4], actionData[3], 0);
								if (actionData[6] != 5) {
									setEffectSlot(enemyStats[actionData[1]-4], 1, actionData[6], actionData[5], 10);
								}
							}
							if (actionData[8] != 5) {
								setEffectSlot(enemyStats[currentActor-4], 1, actionData[8], actionData[7], actionData[9]);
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
				updateEnemySkill();
				break;

			case 11:
				switch (phase) {
					case 0:
						initPending(currentActor-4);
						phase++;
						break;

					case 1:
						if (flashState[1] == 0) {
							setTextBuffer(getText(841));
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
				dialogBox = null;
				System.gc();
				actionData[10] = 0;
				actionData[19] = 0;
				if (state != 18) {
					returnState = state;
					state = 13;
				}
				break;

			case 13:
				if (isQueueEmpty()) {
					int outcome;
					if ((outcome = countMembersWithoutFlag(57344) == 0 ? 2 : countSkillsWithoutFlag() == 0 ? 1 : 0) == 1) {
						playSound(0, 16);
						GameScreen2.loaded = false;
						GameScreen2.active = false;
						counter = 16;
						state = 15;
						phase = 0;
					}
					else if (outcome == 2) {
						playSound(0, 20);
						counter = 20;
						setTextBuffer(getText(840));
						state = 16;
						setSoftKeys(83, -1);
						phase = 0;
					}
					else if (returnState == 14) {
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
					dialogBox = null;
					System.gc();
				}
				break;

			case 14:
				clearCommandSlots();
				endTurn();
				break;

			case 15:
				updateBattle();
				break;

			case 16:
				if (phase == 0) {
					if (Screen.wasPressed((long)20512, (long)20512)) {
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
						if ((fadeStep += 3) >= 133) {
							portraitX = enemyStats[0][25];
							portraitY = enemyStats[0][26];
							fadeStep = 5*16;
							copyRegion(backBuffer, (displayImage.getWidth()-Screen.width)>>1, 0, Screen.width, Screen.height-66, 4, 64);
							alpha = 255;
							dialogId = rgb(255, 255, 255);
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
						if (transitionStep > (((Screen.height/16+1)%2 == 0) ? Screen.height/16+2 : Screen.height/16+1)) {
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
		frameCounter = ++frameCounter%300;
		if (nextScene != -1) {
			state = 19;
			for (int slot = 0; slot < itemCount; slot++) {
				partySprites[slot] = null;
			}
			hpBar = null;
			dialogBox = null;
			System.gc();
			// write the battle results back to the party
			for (int member = 0; member < party.memberCount; member++) {
				party.members[member].stats[0] = memberStats[member][2];
				party.members[member].stats[2] = memberStats[member][3];
				party.members[member].attrs[1] = (short)(memberStats[member][14]&0xff00);
				if ((memberStats[member][14]&8192) != 0) {
					setMemberSprite(9, party.members[member].attrs[0]&15, 0);
				}
				else if ((memberStats[member][14]&32) != 0) {
					setMemberSprite(50, party.members[member].attrs[0]&15, 0);
				}
				else {
					setMemberSprite(party.members[member].attrs[0]&15, 0, 0);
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
			endBattle();
		}
		if (nextScene == 1) {
			endBattle();
		}
		return nextScene;
	}
}
