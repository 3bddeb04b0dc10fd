public final class BattleMenu extends GameScreen3 {
	public static int state;

	public static boolean active;

	private static int phase;

	/* Stat rows of the party members, 63 shorts each. */
	private static short[][] memberStats = new short[4][63];

	/* Stat rows of the enemies, 42 shorts each. */
	private static short[][] enemyStats = new short[8][42];

	/* Enemy kind records; index 1 counts the living enemies of that kind. */
	private static short[][] enemyKinds = new short[4][6];

	/* Number of used rows in enemyStats. */
	private static int enemyCount;

	/* Results of the last exchange: slots 2-10 for the player side, 11-19 for the enemy side. */
	private static int[] actionData = new int[20];

	private static int alpha = 255;

	private static int dialogId;
	private static int fadeLevel;
	private static int flashIndex;
	private static int fadeStep;
	/* Damage actually taken by the defender in the last player-side attack. */
	private static int bonusA;
	/* Damage actually taken by the defender in the last enemy-side attack. */
	private static int bonusB;

	private static int[] glyphWidths;

	public static GridMenu canvas;

	public static boolean paused;

	/**
	 * Resolves one attack of attacker on defender. The player flag picks the
	 * attacker's player-side or enemy-side values and the result slots in
	 * actionData. After the damage, the attacker's special effect is applied.
	 */
	private static void resolveAttack(short[] attacker, short[] defender, boolean player) {
		int restrictFlag = 0;
		short resistMask = 0;
		int a0 = attacker[0];
		if (a0 > 3) {
			a0 -= 4;
		}
		if (attacker[1] == 0) {
			if (player) {
				restrictFlag = GameScreen3.equipmentAttribute(5, GameScreen3.party.members[a0], true);
				resistMask = memberStats[a0][7];
			} else {
				restrictFlag = GameScreen3.equipmentAttribute(5, GameScreen3.party.members[a0], false);
				resistMask = memberStats[a0][32];
			}
		}
		int hitRate = 0;
		int dodgeRate = 0;
		int startVal = player ? attacker[4] : attacker[28];
		int agiBase = player ? attacker[5] : attacker[29];
		startVal += attacker[20] - 20;
		if (startVal < 1) {
			startVal = 1;
		}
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
		int numAttacks = hitRate - dodgeRate;
		int atkDamage = 0;
		if (numAttacks <= 0) {
			numAttacks = 0;
		} else {
			// Under these conditions every try counts as a hit, whatever was rolled.
			atkDamage = player ? attacker[4] : attacker[28];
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
		if (defender[2] <= 0 && attacker[33] == 4) {
			numAttacks = 0;
		}
		if (player) {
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
		atkDamage = player ? attacker[6] : attacker[30];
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
			for (startVal = 0; startVal < hitRate; startVal++) {
				int max = atkDamage;
				int repVal = max + GameScreen3.random(0, max);
				repVal -= dodgeRate;
				if (repVal < 0) {
					repVal = 0;
				}
				atkAccum += repVal;
				int specRate = GameScreen3.random(0, 100);
				if (specRate < 5) {
					if (player) {
						actionData[10] = 1;
					} else {
						actionData[19] = 1;
					}
					atkAccum += max;
				}
			}
			if (atkAccum > 32767) {
				atkAccum = 32767;
			}
		}
		if (player) {
			actionData[3] = atkAccum;
			bonusA = atkAccum;
		} else {
			actionData[12] = atkAccum;
			bonusB = atkAccum;
		}
		startVal = 0;
		if (!player || attacker[8] != 32) {
			if (player || attacker[33] != 32) {
				startVal = 1;
			}
		}
		if (startVal != 0) {
			dodgeRate = defender[2];
			defender[2] -= atkAccum;
			if (defender[2] < 0) {
				if (player) {
					bonusA = dodgeRate;
				} else {
					bonusB = dodgeRate;
				}
				defender[2] = 0;
			}
		}
		// Apply the attacker's special effect, chosen by the bits of its effect value.
		agiBase = player ? attacker[8] : attacker[33];
		if (player) {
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
		if (agiBase != 0) {
			if ((agiBase & 3) != 0) {
				if (defender[1] != 0 || atkAccum != 0 || (GameScreen3.equipmentAttribute(0, GameScreen3.party.members[defender[0]], true) != 1 && GameScreen3.equipmentAttribute(0, GameScreen3.party.members[defender[0]], false) != 1)) {
					startVal = defender[11];
					dodgeRate = defender[12];
					if ((defender[14] & 0x200) != 0) {
						dodgeRate /= 2;
					}
					dodgeRate = countHits(attacker, startVal, dodgeRate);
					if (hitRate > dodgeRate) {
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
							startVal = GameScreen3.enemyStatTable[enemyKinds[defender[27]][0] * 25 + 2] * hitRate / 16;
						} else {
							startVal = GameScreen3.party.members[defender[0]].stats[1] * hitRate / 16;
						}
						if (startVal > 22768) {
							startVal = 22768;
						}
						if (startVal == 0) {
							startVal = 1;
						}
						defender[2] -= startVal;
						if (attacker[1] != 0 || attacker[24] != 4096) {
							if (attacker[0] != attacker[24]) {
								clampWidthTo(defender);
							}
						}
						attacker[2] += startVal;
						clampWidthTo(attacker);
						if (player) {
							actionData[3] += startVal;
							actionData[4] = 0;
							actionData[7] = startVal;
							actionData[8] = 1;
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
					if (attacker[1] == 1) {
						startVal = GameScreen3.enemyStatTable[enemyKinds[defender[27]][0] * 25 + 2] / 16 * hitRate;
					} else {
						startVal = GameScreen3.party.members[attacker[0]].stats[1] / 16 * hitRate;
					}
					if (startVal > 22768) {
						startVal = 22768;
					}
					if (startVal == 0) {
						startVal = 1;
					}
					defender[2] += startVal;
					clampWidthTo(defender);
					attacker[2] -= startVal;
					clampWidthTo(attacker);
					if (player) {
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
							startVal = GameScreen3.enemyStatTable[enemyKinds[defender[27]][0] * 25 + 3] / 16 * hitRate;
						} else {
							startVal = GameScreen3.party.members[defender[0]].stats[3] / 16 * hitRate;
						}
						defender[3] -= startVal;
						clampHeightTo(defender);
						attacker[3] += startVal;
						clampHeightTo(attacker);
						if (player) {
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
						startVal = GameScreen3.enemyStatTable[enemyKinds[defender[27]][0] * 25 + 3] / 16 * hitRate;
					} else {
						startVal = GameScreen3.party.members[attacker[0]].stats[3] / 16 * hitRate;
					}
					defender[3] += startVal;
					clampHeightTo(defender);
					attacker[3] -= startVal;
					clampHeightTo(attacker);
					if (player) {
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
					defender[2] -= hitRate * 20;
					if (defender[2] < 0) {
						defender[2] = 0;
					}
					if (player) {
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
					if (player) {
						actionData[4] = 3;
						return;
					} else {
						actionData[13] = 3;
						return;
					}
				}
				agiBase = 0;
				for (int i = 0; i < hitRate; i++) {
					if (player) {
						agiBase += attacker[6] + GameScreen3.random(30, 60);
					} else {
						agiBase += attacker[30] + GameScreen3.random(30, 60);
					}
				}
				if (defender[1] != 1 || (enemyKinds[defender[27]][2] & 128) == 0) {
					if ((defender[14] & 32768) == 0) {
						if (player || defender[2] > 0) {
							defender[2] += agiBase;
							clampWidthTo(defender);
							if (player) {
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
				clampWidthTo(defender);
				if (player) {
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
	private static int countHits(short[] unit, int level, int agi) {
		int i = 0;
		if ((unit[14] & 8224) != 0) {
			return 0;
		}
		for (int mod2 = 0; mod2 < level; mod2++) {
			if (agi > GameScreen3.random(0, 100)) {
				i++;
			}
		}
		return i;
	}

	/** Applies this turn's status changes to every party member and every enemy. */
	private static void updateUnits() {
		int bodyColor_;
		int bit;
		for (int i = 0; i < GameScreen3.party.memberCount; i++) {
			// When flagged, tint the member with the colour of its lowest set status bit.
			if (memberStats[i][40] == 1) {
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
					GameScreen3.setTint(9, GameScreen3.party.members[unitStats[0]].traits[0] & 15, bodyColor_);
				} else if ((unitStats[14] & 32) != 0) {
					GameScreen3.setTint(50, GameScreen3.party.members[unitStats[0]].traits[0] & 15, bodyColor_);
				} else {
					GameScreen3.setTint(GameScreen3.party.members[unitStats[0]].traits[0] & 15, 0, bodyColor_);
				}
			}
			memberStats[i][40] = 0;
			if (memberStats[i][38] != 0) {
				if ((memberStats[i][14] & 8192) == 0 && (memberStats[i][15] & 8192) != 0
						|| (memberStats[i][14] & 8192) != 0 && (memberStats[i][15] & 8192) == 0
						|| (memberStats[i][14] & 32) == 0 && (memberStats[i][15] & 32) != 0
						|| (memberStats[i][14] & 32) != 0 && (memberStats[i][15] & 32) == 0) {
					GameScreen3.setTint(GameScreen3.party.members[i].traits[0] & 15, 0, 0);
					GameScreen3.setTint(9, GameScreen3.party.members[i].traits[0] & 15, 0);
					GameScreen3.setTint(50, GameScreen3.party.members[i].traits[0] & 15, 0);
					setTextResource(i, memberStats[i][38], memberStats[i][15]);
				}
			}
			memberStats[i][14] = memberStats[i][15];
			if (memberStats[i][2] == 0) {
				memberStats[i][14] |= 32768;
			}
			if ((memberStats[i][14] & 32768) != 0) {
				memberStats[i][2] = 0;
				memberStats[i][14] &= 41504;
				memberStats[i][37] = 0;
				memberStats[i][38] = 0;
				memberStats[i][39] = 0;
				fillMemberStats(i);
				memberStats[i][13] = (short) GameScreen3.baseDefense(GameScreen3.party.members[i]);
				memberStats[i][11] = (short) GameScreen3.baseResistance(GameScreen3.party.members[i]);
				memberStats[i][23] = 0;
				memberStats[i][20] = 20;
				memberStats[i][22] = 0;
				if ((memberStats[i][14] & 8192) != 0) {
					GameScreen3.setTint(9, GameScreen3.party.members[i].traits[0] & 15, 0);
				} else if ((memberStats[i][14] & 32) != 0) {
					GameScreen3.setTint(50, GameScreen3.party.members[i].traits[0] & 15, 0);
				} else {
					GameScreen3.setTint(GameScreen3.party.members[i].traits[0] & 15, 0, 0);
				}
			}
			updateFlagIndex(memberStats[i]);
			memberStats[i][41] = (short) canLevelUp(i);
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
				if ((enemyStats[e][14] & 24608) != 0) {
					enemyStats[e][14] |= 32768;
				}
				if (enemyStats[e][40] == 0 && (enemyStats[e][14] & 128) != 0) {
					enemyStats[e][40] = (short) (enemyStats[e][25] + glyphWidths[enemyKinds[enemyStats[e][27]][3]] / 2);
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
						dialogId = GameScreen3.rgb(170, 0, 0);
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
					enemyStats[e][41] = (short) 1;
					flag = 1;
				}
				enemyStats[e][15] = enemyStats[e][14];
			}
		}
		if (flag != 0) {
			GameScreen3.triggerEffect(1, 16);
			refreshItemList();
		}
		refreshStatsText();
		setMenuMode(1);
	}
}
