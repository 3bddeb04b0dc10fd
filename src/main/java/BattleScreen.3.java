import java.util.Vector;

public final class BattleScreen extends RfGame {

	private static int action;
	public static int memberIndex;
	private Menu menu = new Menu();
	private int delayFrames;
	private static Vector entries;
	private short cursorRow;
	private short selectedSkill;
	private int listCursor;
	private int[][] slotPositions = new int[22][3];
	private static int[] fadeFrames = new int[4];
	private int firstTarget;
	private short[] skillEffect;
	private short[] itemEffect;
	private Effect effect;
	private int busyFrames;
	private static int partyCursor = 0;
	// target of a skill; -1 and listCursor stand for targets that are not a single member
	private static int flashTotal = 0;
	private static int cursorSlot = 0;
	private static int listIndex = 0;
	private static int confirmState = 0;
	private static int saveSlot = 0;
	private static int afterSaveState = 0;
	private static int pageOffset = 0;
	private static boolean hasMorePages = false;

	public final int run() {
		if(delayFrames-- > 0)
			return 0;

		switch(currentState){
		case 7 :
			RfGame.clearCanvas();
			break;

		default :
			break;
		}	

		int idx = -1;
		switch (currentState) {

		// main menu
		case 0: {
			int choice;
			// close
			if( (choice = RfGame.mainMenu.poll()) == -2 ) {
				RfGame.playSound(1,2);
				nextState = 11;
			} 
			else if(choice != -1) {
				RfGame.mainMenu.setActive(false);

				RfGame.playSound(1,1);
				// entries 2 to 5 first ask for a party member
				if(choice+1 == 1 || choice+1 >= 6) {
					nextState = choice + 1;
					delayFrames = 1;

					if(nextState == 1) {
						RfGame.fillInventory(RfGame.inventoryList, false, false);
						RfGame.inventoryMenu.setActive(true);
						nextState = 13;
						RfGame.inventoryMenu.reset();
						RfGame.inventoryList.reset();
					}else if(nextState == 6) {
						RfGame.prepareStatus();
						RfGame.statusList.reset();
						RfGame.statusList.setActive(true);
						RfGame.setSoftKeys(-1,81);
					}else if(nextState == 7) {
						RfGame.viewX = 0;
						RfGame.viewY = 0;
						RfGame.setSoftKeys(-1,81);
					}else if(nextState == 9) {
						RfGame.saveQuitConfirm.setSelection(1);
					}else if(nextState == 10) {
						for(int i=0;i<RfGame.saveSlots.length;i++)
							RfGame.saveSlots[i] = RfGame.readSaveSlot(i);

						listIndex = 0;
						RfGame.saveList.setSelection(0);
						if(!RfGame.saveList.keepHover)
							RfGame.saveList.hoverIndex = -1;
					}else if(nextState == 8) {
						RfGame.setSoftKeys(80,81);
					}
				} else {
					nextState = 12;
					RfGame.needsRepaint = true;
					action = choice+1;
					partyCursor = 0;
				}
			}
			break;
		}

		// inventory
		case 1:
			if(RfGame.inventoryList != null)
				idx = RfGame.inventoryList.poll();

			if(RfGame.inventoryList.dirty)
				RfGame.needsRepaint = true;

			//EXIT
			if( idx == -2 ) {
				RfGame.playSound(1,2);
				//if SWITCH
				if(RfGame.inventoryList.marked != -1) {
					RfGame.inventoryList.marked = -1;
				} else {
					RfGame.inventoryList.focused = false;
					RfGame.inventoryMenu.setActive(true);
					nextState = 13;
				}
			}

			//SELECTING AN ICON
			else if( idx >= 0) {
				// an item is already marked
				if(RfGame.inventoryList.marked != -1) {
					// the marked item is chosen again: use it
					if( idx == RfGame.inventoryList.marked ) {

						cursorRow = RfGame.gameData.items[idx][0];
						if(cursorRow >= 16 && cursorRow <=26) {
							RfGame.playSound(1,1);
							cursorSlot = 0;
							nextState = 21;
						}
						else if(cursorRow == 27 && RfGame.mapFlags[RfGame.gameData.mapIndex*10+2] == 0 && RfGame.gameData.travelMode != 4) {
							RfGame.playSound(1,1);
							int freeBuffer = RfGame.consumeItem(cursorRow,1);
							RfGame.refreshEntry(RfGame.inventoryList,freeBuffer);
							RfGame.inventoryList.setActive(true);
							return 6;
						}
						else if(cursorRow >= 152 && cursorRow <=191) {
							RfGame.playSound(1,1);
							cursorSlot = 0;
							nextState = 21;
						}else {
							RfGame.playSound(1,3);
						}

					}
					// another item is chosen: swap both
					else {
						short[] temp = RfGame.gameData.items[idx];
						RfGame.gameData.items[idx] = RfGame.gameData.items[RfGame.inventoryList.marked];
						RfGame.gameData.items[RfGame.inventoryList.marked] = temp;
						RfGame.refreshEntry(RfGame.inventoryList,idx);
						RfGame.refreshEntry(RfGame.inventoryList,RfGame.inventoryList.marked);
						RfGame.inventoryList.marked = -1;
						RfGame.playSound(1,1);
					}
					RfGame.needsRepaint = true;
				}
				// nothing marked yet
				else {
					RfGame.inventoryList.marked = idx;
					RfGame.playSound(1,1);
				}
			}

			// SCROLL
			else if(Device.pressed(32784L,32772L) || Device.pressed(65600L,65792L)) {
				RfGame.needsRepaint = true;
			}
			break;

		// skills of the selected member
		case 2: {
			int counter = 0;
			int optionIdx = RfGame.skillGrid.poll();
			int selectIdx = RfGame.memberBar.poll();
		
			// move focus from the skill grid to the member bar
			if( ((RfGame.skillGrid.focused && RfGame.skillGrid.exitedBottom) || (RfGame.skillGrid.focused && selectIdx >= 0))
					&& RfGame.memberBar.marked == -1) {
				RfGame.memberBar.focused = true;
				RfGame.skillGrid.focused = false;
				RfGame.memberBar.dimmed = false;
				RfGame.skillGrid.dimmed = true;

				RfGame.skillGrid.exitedBottom = false;
				RfGame.needsRepaint = true;
			}

			// move focus from the member bar back to the skill grid
			if( (RfGame.memberBar.focused && RfGame.memberBar.exitedTop) || (RfGame.memberBar.focused && optionIdx >= 0) ) {
				RfGame.memberBar.focused = false;
				RfGame.skillGrid.focused = true;
				RfGame.memberBar.dimmed = true;
				RfGame.skillGrid.dimmed = false;

				// place the cursor on the last visible row
				if( RfGame.memberBar.exitedTop )
					RfGame.skillGrid.cursor = (RfGame.skillGrid.visibleRows * RfGame.skillGrid.columns)-1 + RfGame.skillGrid.scrollRow*RfGame.skillGrid.columns;

				RfGame.memberBar.exitedTop = false;
				RfGame.needsRepaint = true;
				break;
			}

			//REPAINT
			if(RfGame.skillGrid.dirty)
				RfGame.needsRepaint = true;

			// member bar
			if(RfGame.memberBar.focused && selectIdx >= 0) {
				if(RfGame.memberBar.marked == -1) {
					if(RfGame.skillGrid.marked == -1) {
						RfGame.playSound(1,1);
						RfGame.needsRepaint = true;
						RfGame.skillGrid.setSelection(0);
						if(!RfGame.skillGrid.keepHover)
							RfGame.skillGrid.hoverIndex = -1;

						RfGame.skillGrid.focused = true;
						RfGame.memberBar.focused = false;
						RfGame.skillGrid.dimmed = false;
						RfGame.memberBar.dimmed = true;
						RfGame.memberBar.marked = selectIdx;
					} 
					// a skill is marked: ask before forgetting it
					else {
						if(RfGame.gameData.members[memberIndex].skills[RfGame.skillGrid.marked] == 0)
							RfGame.playSound(1,3);
						else {
							RfGame.playSound(1,1);
							nextState = 15;
							RfGame.forgetConfirm.setSelection(1);
						}	
					}
				}
				break;
			}

			// skill grid
			if(RfGame.skillGrid.focused && optionIdx >= 0) {
				// set mark
				if(RfGame.skillGrid.marked == -1 && RfGame.memberBar.marked == -1) {
					RfGame.playSound(1,1);
					RfGame.skillGrid.marked = optionIdx;
					break;
				}
				// the marked skill is chosen again: use it
				if(optionIdx==RfGame.skillGrid.marked) {
					selectedSkill = RfGame.gameData.members[memberIndex].skills[optionIdx];
					if(canUseSkill(RfGame.gameData.members[memberIndex],optionIdx)) {	
						RfGame.playSound(1,1);

						if(selectedSkill != 17 && selectedSkill != 39) {
							flashTotal = 0;
							nextState = 16;
							break;
						}
						RfGame.gameData.members[memberIndex].stats[2] -= (short)(RfGame.gameData.members[memberIndex].skillLevels[optionIdx]>>8);
						advanceLevel(RfGame.gameData.members[memberIndex].skillLevels,optionIdx);
						RfGame.needsRepaint = true;
						showDetail(memberIndex);
						if(selectedSkill == 17) {
							RfGame.skillGrid.marked = -1;
							RfGame.memberBar.marked = -1;
							return 3;
						}
						if(selectedSkill == 39) {
							int icon = RfGame.gameData.members[memberIndex].skillLevels[optionIdx]>>8;
							int numHealed = 0;
							RfGame.gameData.members[memberIndex].stats[0] /= (icon - 1 ^ 0xf) + 1;
							if(RfGame.gameData.members[memberIndex].stats[0] <= 0)
								RfGame.gameData.members[memberIndex].stats[0] = 1;

							RfGame.skillGrid.marked = -1;
							RfGame.memberBar.marked = -1;
							return 2;
						}
					}
					break;
				}
				int toIdx = RfGame.skillGrid.marked;
				int fromIdx = optionIdx;

				// a member is marked: ask before forgetting the chosen skill
				if(RfGame.memberBar.marked != -1) {
					if(RfGame.gameData.members[memberIndex].skills[optionIdx] == 0)
						RfGame.playSound(1,3);
					else {
						RfGame.playSound(1,1);
						RfGame.skillGrid.marked = optionIdx;
						nextState = 15;
						RfGame.forgetConfirm.setSelection(1);
					}
					break;
				}
				// swap both skills
				RfGame.playSound(1,1);
				short temp1 = RfGame.gameData.members[memberIndex].skills[fromIdx];
				RfGame.gameData.members[memberIndex].skills[fromIdx] = RfGame.gameData.members[memberIndex].skills[toIdx];
				RfGame.gameData.members[memberIndex].skills[toIdx] = temp1;
				short temp2 = RfGame.gameData.members[memberIndex].skillLevels[fromIdx];
				RfGame.gameData.members[memberIndex].skillLevels[fromIdx] = RfGame.gameData.members[memberIndex].skillLevels[toIdx];
				RfGame.gameData.members[memberIndex].skillLevels[toIdx] = temp2;
				RfGame.skillGrid.marked = -1;
				RfGame.needsRepaint = true;
				showDetail(memberIndex);
				break;
			}

			if(optionIdx != -2 && selectIdx != -2) {
				// previous member
				if( Device.repeated(2L,2L) ) {
					RfGame.playSound(1,0);
					if(--memberIndex < 0) {
						memberIndex = listCursor - 1;
					}
					RfGame.skillGrid.reset();
					RfGame.memberBar.dimmed = true;
					RfGame.skillGrid.dimmed = false;
					RfGame.skillGrid.focused = true;
					RfGame.memberBar.focused = false;
					RfGame.skillGrid.marked = -1;
					RfGame.memberBar.marked = -1;
					RfGame.needsRepaint = true;
					showDetail(memberIndex);
				}

				// next member
				else if( Device.repeated(8L,8L) ) {
					RfGame.playSound(1,0);
					slotPositions[10 + memberIndex][0] = cursorPos[0];
					slotPositions[10 + memberIndex][1] = cursorPos[1];
					if(++memberIndex > listCursor-1) {
						memberIndex = 0;
					}
					RfGame.skillGrid.reset();
					RfGame.memberBar.dimmed = true;
					RfGame.skillGrid.dimmed = false;
					RfGame.skillGrid.focused = true;
					RfGame.memberBar.focused = false;
					RfGame.skillGrid.marked = -1;
					RfGame.memberBar.marked = -1;
					RfGame.needsRepaint = true;
					showDetail(memberIndex);
				}
				break;
			}

			// BACK
			RfGame.playSound(1,2);
			// MARKED OPTION
			if(RfGame.skillGrid.marked != -1) {
				RfGame.skillGrid.marked = -1;
				break;
			} 
			// MARKED MEMBER
			if(RfGame.memberBar.marked != -1) {
				RfGame.memberBar.marked = -1;
				break;
			} 
			// EXIT
			nextState = 12;
			RfGame.needsRepaint = true;
			break;
		}

		// equipment
		case 3: {
			int option = RfGame.equipMenu.poll();
			RfGame.equipMenu.update();
			// SCROLL LEFT
			if(RfGame.equipMenu.cursor == 0)
				RfGame.hideKey(RfGame.keyHint(32784L,32772L));
			else RfGame.showKey(RfGame.keyHint(32784L,32772L));

			// SCROLL RIGHT
			if(RfGame.equipMenu.cursor >= RfGame.equipMenu.items.length-1)
				RfGame.hideKey(RfGame.keyHint(65600L,65792L));
			else RfGame.showKey(RfGame.keyHint(65600L,65792L));

			//EXIT
			if(option == -2) {
				RfGame.playSound(1,2);
				nextState = 12;
				RfGame.needsRepaint = true;
				break;
			}

			// previous member
			if( Device.repeated(2L,2L) ) {
				RfGame.playSound(1,0);
				if(--memberIndex < 0)
					memberIndex = listCursor - 1;
				RfGame.refreshPanel(RfGame.equipSlots);
				RfGame.needsRepaint = true;
			}
			// next member
			else if( Device.repeated(8L,8L) ) {
				RfGame.playSound(1,0);
				if(++memberIndex > listCursor - 1)
					memberIndex = 0;
				RfGame.refreshPanel(RfGame.equipSlots);
				RfGame.needsRepaint = true;
			}
			else if(option >= 0) {
				if(option == 1) {
					RfGame.playSound(1,6);
					int tempActor = memberIndex;
					BattleScreen lg = this;
					Vector statesList = new Vector();
					lg.resetWeapon(tempActor,true);

					// the two weapon slots are info[9] and info[10]
					int spIdx = 9 + (RfGame.gameData.members[tempActor].info[0] >> 7);
					int className = (spIdx==9)?0x0a:0x09;
					if(RfGame.gameData.members[tempActor].info[spIdx] == 0x30)
					lg.equip(tempActor, (className-9), (short)0,true);
					else if(RfGame.checkEquip(0,RfGame.gameData.members[tempActor],false) == 1) {
						// candidates: carried items 0x31 to 0x39 and the item in the other slot
						for(int t=0; t < RfGame.gameData.items.length; t++)
							if((RfGame.gameData.items[t][0]>0x30) && (RfGame.gameData.items[t][0]<=0x39))
								statesList.addElement(new Short(RfGame.gameData.items[t][0]));
						statesList.addElement(new Short(RfGame.gameData.members[tempActor].info[className]));		
						// pick the highest value, ties go to the higher id
						short maxPrice = 0;
						int maxIdx=0;
						for(int t=0; t<statesList.size();t++) {
							if(RfGame.itemTable[(((Short)statesList.elementAt(t)).shortValue()-0x30)*13+0x02] > maxPrice) {
								maxPrice = RfGame.itemTable[(((Short)statesList.elementAt(t)).shortValue()-0x30)*13+0x02];
								maxIdx = t;
							} else if(RfGame.itemTable[(((Short)statesList.elementAt(t)).shortValue()-0x30)*13+0x02] == maxPrice) {
									if(((Short)statesList.elementAt(t)).shortValue() >
									   ((Short)statesList.elementAt(maxIdx)).shortValue()) {
										maxPrice = RfGame.itemTable[(((Short)statesList.elementAt(t)).shortValue()-0x30)*13+0x02];
										maxIdx = t;
									}
							}
						}

						lg.equip(tempActor, 
							 (className - 9),
							 ((Short)statesList.elementAt(maxIdx)).shortValue(),
							 true);
					}
					else 
					lg.resetWeapon(tempActor, false);
					lg.optimizeSlot(tempActor, 2);
					lg.optimizeSlot(tempActor, 3);
					lg.optimizeSlot(tempActor, 4);
					RfGame.needsRepaint = true;
				}
				else if(option == 2) {
					RfGame.playSound(1,6);
					optimizeSlot(memberIndex, 2);
					optimizeSlot(memberIndex, 3);
					optimizeSlot(memberIndex, 4);
					RfGame.needsRepaint = true;
				}
				// choose a slot by hand
				else {
					RfGame.playSound(1,1);
					RfGame.equipMenu.setActive(false);
					RfGame.equipSlots.focused = true;
					RfGame.equipSlots.setActive(true);
					RfGame.equipSlots.reset();
					nextState = 19;
				}
				RfGame.refreshPanel(RfGame.equipSlots);
			}

			break;
		}

		case 4:
			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				RfGame.needsRepaint = true;
				nextState = 12;
				RfGame.setSoftKeys(80,81);
			}
			else if(Device.pressed(20512L,20512L)) {
				RfGame.playSound(1,1);
				RfGame.showProfile(memberIndex);
				nextState = 24;
				pageOffset = 0;
			}
			else if(Device.repeated(2L,2L)) {
				RfGame.playSound(1,0);
				if(--memberIndex < 0)
					memberIndex = listCursor - 1;
				RfGame.showStatus(memberIndex);
				RfGame.needsRepaint = true;
			}
			else if(Device.repeated(8L,8L)) {
				RfGame.playSound(1,0);
				if(++memberIndex > listCursor - 1)
					memberIndex = 0;
				RfGame.showStatus(memberIndex);
				RfGame.needsRepaint = true;
			}
			break;

		case 6:
			if(RfGame.statusList.dirty)
				RfGame.needsRepaint = true;
			if(RfGame.statusList != null)
				idx = RfGame.statusList.poll();
			if(idx == -2) {
				RfGame.playSound(1,2);
				nextState = 0;
				RfGame.setSoftKeys(80,81);
				RfGame.needsRepaint = true;
			}
			break;

		case 7:
			if(Device.pressed(8192L,8192L)) {
				nextState = 0;
				RfGame.closeMap();
				RfGame.setSoftKeys(80,81);
				RfGame.playSound(1,2);
				break;
			}
			RfGame.updateMap();
			break;

		case 8: {
			int choice;
			if((choice = RfGame.helpList.poll()) == -2) {
				nextState = 0;
				RfGame.playSound(1,2);
			}
			else if(choice >= 0) {
				RfGame.playSound(1,1);
				RfGame.setSoftKeys(148,81);
				RfGame.openHelp(choice);
				nextState = 36;
			}
			break;
		}

		// save to slot 3 and leave
		case 9:
			if(RfGame.saveQuitConfirm != null)
				idx = RfGame.saveQuitConfirm.poll();
			if(idx == 0) {
				RfGame.playSound(1,1);
				RfGame.setSoftKeys(-1,-1);
				nextState = 38;
				afterSaveState = -1;
				saveSlot = 3;
				confirmState = 9;
			}
			else if(idx == 1 || idx == -2) {
				RfGame.playSound(1,2);
				nextState = 0;
			}
			break;

		// save slots
		case 10: {
			int choice = RfGame.saveList.poll();
			if(RfGame.saveList.cursor != listIndex) {
				listIndex = RfGame.saveList.cursor;
				RfGame.needsRepaint = true;
			}
			if(choice == -2) {
				RfGame.playSound(1,2);
				nextState = 0;
				break;
			}
			if(choice >= 0) {
				RfGame.playSound(1,1);
				// a used slot asks before it is overwritten
				if(!RfGame.saveSlots[listIndex].members[0].name.equals("")) {
					nextState = 26;
					RfGame.overwriteConfirm.setSelection(1);
					break;
				}
				nextState = 27;
				RfGame.setSoftKeys(-1,81);
				RfGame.saveGame(RfGame.gameData, listIndex);
				for(int i=0;i<RfGame.saveSlots.length;i++)
					RfGame.saveSlots[i] = RfGame.readSaveSlot(i);
			}
			break;
		}

		case 11:
			nextState = 0;
			return 1;

		// choose a party member for the action picked in the main menu
		case 12:
			if(RfGame.touchIndex >= 0 && RfGame.touchIndex < RfGame.gameData.memberCount)
				partyCursor = RfGame.touchIndex;

			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				nextState = 0;
				break;
			}
			if(Device.pressed(20512L,20512L)) {
				memberIndex = partyCursor;
				if(action == 2 && (RfGame.gameData.members[memberIndex].info[1] & 0xc000) != 0) {
					RfGame.playSound(1,3);
					break;
				}
				if(action == 2)
					showDetail(memberIndex);
				nextState = action;
				if(nextState != 5) {
					RfGame.playSound(1,1);
				} else {
					// toggle the flag, but never on every member at once
					RfGame.gameData.members[memberIndex].info[0] ^= 0x40;
					int flagged = 0;
					for(int i=0;i<listCursor;i++) {
						if((RfGame.gameData.members[i].info[0] & 0x40) != 0)
							flagged++;
					}
					if(flagged == listCursor) {
						RfGame.gameData.members[memberIndex].info[0] ^= 0x40;
						RfGame.playSound(1,3);
					} else {
						RfGame.playSound(1,1);
					}
					nextState = 12;
					RfGame.touchIndex = -1;
					RfGame.needsRepaint = true;
				}
				if(nextState == 2) {
					RfGame.skillGrid.reset();
					RfGame.memberBar.dimmed = true;
					RfGame.skillGrid.dimmed = false;
					RfGame.skillGrid.focused = true;
					RfGame.memberBar.focused = false;
				} else if(nextState == 3) {
					RfGame.refreshPanel(RfGame.equipSlots);
				}
				switch(nextState) {
				case 4:
					RfGame.showStatus(partyCursor);
					RfGame.setSoftKeys(83,81);
					break;
				default:
					RfGame.setSoftKeys(80,81);
					break;
				}
				break;
			}
			if(Device.repeated(131076L,131136L)) {
				if(--partyCursor < 0)
					partyCursor = 0;
				break;
			}
			if(Device.repeated(262400L,262160L) && ++partyCursor > listCursor - 1)
				partyCursor = listCursor - 1;
			break;

		// inventory menu
		case 13:
			if(RfGame.inventoryMenu != null)
				idx = RfGame.inventoryMenu.poll();
			if(idx == -2) {
				RfGame.playSound(1,2);
				RfGame.needsRepaint = true;
				nextState = 0;
				break;
			}
			if(idx >= 0) {
				delayFrames = 1;
				if(idx == 0) {
					RfGame.playSound(1,1);
					RfGame.inventoryMenu.setActive(false);
					RfGame.inventoryList.setActive(true);
					nextState = 1;
				} else if(idx == 1) {
					RfGame.playSound(1,1);
					sortEntries();
					RfGame.fillInventory(RfGame.inventoryList,false,false);
					RfGame.needsRepaint = true;
				}
			}
			break;

		// forget the marked skill?
		case 15: {
			int choice;
			if((choice = RfGame.forgetConfirm.poll()) == -2) {
				RfGame.playSound(1,2);
				nextState = 2;
				RfGame.skillGrid.marked = -1;
				showDetail(memberIndex);
				break;
			}
			if(choice >= 0) {
				RfGame.playSound(1,1);
				if(choice == 0) {
					RfGame.gameData.members[memberIndex].skills[RfGame.skillGrid.marked] = 0;
					RfGame.gameData.members[memberIndex].skillLevels[RfGame.skillGrid.marked] = 256;
					RfGame.skillGrid.marked = -1;
					RfGame.memberBar.marked = -1;
					nextState = 2;
				} else if(choice == 1) {
					nextState = 2;
					RfGame.skillGrid.marked = -1;
					RfGame.memberBar.marked = -1;
				}
				showDetail(memberIndex);
			}
			break;
		}

		// choose the target of a skill
		case 16:
			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				nextState = 2;
				RfGame.skillGrid.marked = -1;
				RfGame.memberBar.marked = -1;
				showDetail(memberIndex);
				break;
			}
			if(Device.pressed(20512L,20512L)) {
				if(busyFrames <= 0) {
					for(int t=0; t < fadeFrames.length; t++) 
						fadeFrames[t] = 0;
					firstTarget = 0;
					if(canUseSkill(RfGame.gameData.members[memberIndex],RfGame.skillGrid.marked)) {
						// single target
						if(flashTotal != -1 && flashTotal != listCursor) {
							if(applySkill(selectedSkill,RfGame.gameData.members[memberIndex],RfGame.gameData.members[flashTotal],RfGame.skillGrid.marked,true)) {
								RfGame.gameData.members[memberIndex].stats[2] -= (short)(RfGame.gameData.members[memberIndex].skillLevels[RfGame.skillGrid.marked]>>8);
								advanceLevel(RfGame.gameData.members[memberIndex].skillLevels,RfGame.skillGrid.marked);
								RfGame.setSoftKeys(-1,-1);
								nextState = 17;
								skillEffect = new short[12];
								for(int i=0;i<skillEffect.length;i++)
									skillEffect[i] = RfGame.effectTable[selectedSkill*12+i];
								break;
							}
							RfGame.playSound(1,3);
							effect = null;
							break;
						}
						// every member
						int hits = 0;
						for(int i=0;i<listCursor;i++) {
							if(applySkill(selectedSkill,RfGame.gameData.members[memberIndex],RfGame.gameData.members[i],RfGame.skillGrid.marked,false)) {
								if(selectedSkill == 21)
									fadeFrames[i] = 0;
								else
									fadeFrames[i] = 0 - (hits << 2);
								firstTarget = i;
								hits++;
							} else {
								fadeFrames[i] = 255;
							}
						}
						if(hits != 0) {
							RfGame.gameData.members[memberIndex].stats[2] -= (short)(RfGame.gameData.members[memberIndex].skillLevels[RfGame.skillGrid.marked]>>8);
							advanceLevel(RfGame.gameData.members[memberIndex].skillLevels,RfGame.skillGrid.marked);
							RfGame.setSoftKeys(-1,-1);
							nextState = 17;
							skillEffect = new short[12];
							for(int i=0;i<skillEffect.length;i++)
								skillEffect[i] = RfGame.effectTable[selectedSkill*12+i];
							break;
						}
						RfGame.playSound(1,3);
						effect = null;
						break;
					}
					RfGame.playSound(1,3);
				}
				break;
			}
			if(Device.pressed(262400L,262160L)) {
				if(++flashTotal >= listCursor)
					flashTotal = listCursor;
				break;
			}
			if(Device.pressed(131076L,131136L) && --flashTotal < -1)
				flashTotal = -1;
			break;

		// skill animation
		case 17:
			if(selectedSkill == 21) {
				if(RfGame.gameData.members[memberIndex].skillLevels[RfGame.skillGrid.marked]>>8 >= 10)
					skillEffect[9] = 2;
				else if(RfGame.gameData.members[memberIndex].skillLevels[RfGame.skillGrid.marked]>>8 >= 4)
					skillEffect[9] = 1;
			}
			if(effect == null) {
				Device.openPack("fx", Device.resourceRoot);
				effect = RfGame.loadEffect(69, 2*skillEffect[8], 2*skillEffect[8]+1);
				Device.closePack();
			}
			effect.update(this);
			if(flashTotal != -1 && flashTotal != listCursor) {
				if(fadeFrames[flashTotal] > 0 && effect.advance(skillEffect[9], fadeFrames[flashTotal]-1)) {
					if(skillEffect[8] == 24)
						RfGame.playSound(1,27);
					nextState = 18;
					currentState = 18;
					fadeFrames[flashTotal] = 0;
				}
				break;
			}
			for(int i=0;i<listCursor;i++) {
				if(fadeFrames[i] > 0 && effect.advance(skillEffect[9], fadeFrames[i]-1)) {
					fadeFrames[i] = 255;
					if(i == firstTarget) {
						nextState = 18;
						currentState = 18;
					}
				}
			}
			break;

		case 18:
			nextState = 16;
			effect = null;
			RfGame.setSoftKeys(80,81);
			break;

		// equipment slots
		case 19:
			if(RfGame.equipSlots != null)
				idx = RfGame.equipSlots.poll();
			if(idx == -2) {
				RfGame.playSound(1,2);
				RfGame.equipSlots.focused = false;
				RfGame.equipMenu.setActive(true);
				nextState = 3;
				RfGame.equipMenu.reset();
				break;
			}
			if(Device.repeated(2L,2L)) {
				RfGame.playSound(1,0);
				if(--memberIndex < 0)
					memberIndex = listCursor - 1;
				RfGame.refreshPanel(RfGame.equipSlots);
				RfGame.equipSlots.reset();
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.repeated(8L,8L)) {
				RfGame.playSound(1,0);
				if(++memberIndex > listCursor - 1)
					memberIndex = 0;
				RfGame.refreshPanel(RfGame.equipSlots);
				RfGame.equipSlots.reset();
				RfGame.needsRepaint = true;
				break;
			}
			if(idx >= 0) {
				if((entries = collectOptions(idx)).size() <= 0 && RfGame.equipSlots.items[RfGame.equipSlots.cursor] == null)
					break;
				// trailing empty choice
				short[] noneEntry = {0, 0};
				entries.addElement(noneEntry);
				RfGame.showChoices(entries);
				RfGame.playSound(1,1);
				RfGame.equipSlots.setActive(false);
				nextState = 20;
				RfGame.choiceList.setSelection(0);
				if(!RfGame.choiceList.keepHover)
					RfGame.choiceList.hoverIndex = -1;
				break;
			}
			if(RfGame.equipSlots.dirty)
				RfGame.needsRepaint = true;
			break;

		// choose what goes into the slot
		case 20:
			if(RfGame.choiceList != null)
				idx = RfGame.choiceList.poll();
			if(RfGame.choiceList.dirty)
				RfGame.needsRepaint = true;
			if(idx == -2) {
				RfGame.playSound(1,2);
				RfGame.equipSlots.setActive(true);
				nextState = 19;
				break;
			}
			if(idx >= 0) {
				short itemId = ((short[]) entries.elementAt(idx))[0];
				boolean equipped = equip(memberIndex, RfGame.equipSlots.cursor, itemId, true);
				int counter = 0;
				if(equipped) {
					RfGame.playSound(1,6);
					RfGame.refreshPanel(RfGame.equipSlots);
					nextState = 19;
					entries = collectOptions(RfGame.equipSlots.cursor);
					short[] noneEntry = {0, 0};
					entries.addElement(noneEntry);
					RfGame.equipSlots.setActive(true);
					RfGame.needsRepaint = true;
					break;
				}
				RfGame.playSound(1,3);
			}
			break;

		// choose the member an item is used on
		case 21:
			if(RfGame.touchIndex >= 0 && RfGame.touchIndex < RfGame.gameData.memberCount)
				cursorSlot = RfGame.touchIndex;

			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				RfGame.needsRepaint = true;
				RfGame.inventoryList.setActive(true);
				nextState = 1;
				break;
			}
			if(Device.pressed(20512L,20512L)) {
				if(busyFrames <= 0) {
					memberIndex = cursorSlot;
					for(int t=0; t < fadeFrames.length; t++) 
						fadeFrames[t] = 0;
					firstTarget = 0;
					// items 17 to 23 each clear one status bit
					if(cursorRow >= 17 && cursorRow <= 23) {
						int target = memberIndex;
						short itemId = cursorRow;
						int member = target;
						int[] statusBits = {1, 5, 2, 4, 3, 0, 6};
						int cured;
						if((RfGame.gameData.members[member].info[1] & 512 << statusBits[itemId - 17]) == 0) {
							cured = 0;
						} else {
							RfGame.gameData.members[member].info[1] &= ~(512 << statusBits[itemId - 17]);
							if(itemId == 23)
								RfGame.gameData.members[member].stats[0] = 1;
							cured = 1;
						}
						if(cured != 0) {
							itemEffect = new short[12];
							for(int i=0;i<itemEffect.length;i++)
								itemEffect[i] = RfGame.effectTable[RfGame.itemEffects[(cursorRow - 14) * 5] * 12 + i];
							nextState = 22;
							RfGame.setSoftKeys(-1,-1);
							int freeBuffer = RfGame.consumeItem(cursorRow,1);
							RfGame.refreshEntry(RfGame.inventoryList,freeBuffer);
							break;
						}
						RfGame.playSound(1,3);
						effect = null;
						break;
					}
					if(cursorRow != 16 && (cursorRow < 24 || cursorRow > 26)) {
						// items 152 to 191 teach a skill
						if(cursorRow >= 152 && cursorRow <= 191) {
							if(countSkill(memberIndex, (short)(cursorRow - 151)) == 0 && (RfGame.gameData.members[memberIndex].info[1] & 0xf000) == 0) {
								nextState = 23;
								pageOffset = 0;
								RfGame.setSoftKeys(-1,81);
								RfGame.needsRepaint = true;
								int slot = 0;
								while(true) {
									if(slot >= 16)
										break;
									if(RfGame.gameData.members[memberIndex].skills[slot] == 0) {
										RfGame.playSound(1,23);
										short skillId = (short)(cursorRow - 151);
										RfGame.gameData.members[memberIndex].skills[slot] = skillId;
										RfGame.gameData.members[memberIndex].skillLevels[slot] = 256;
										int freeBuffer = RfGame.consumeItem(cursorRow,1);
										RfGame.refreshEntry(RfGame.inventoryList,freeBuffer);
										break;
									}
									slot++;
								}
								break;
							}
							RfGame.playSound(1,3);
						}
						break;
					}
					// items 16 and 24 to 26 restore stats
					int target = memberIndex;
					short itemId = cursorRow;
					int member = target;
					Object holder = null;
					int healed;
					if((RfGame.gameData.members[member].info[1] & 0xc000) != 0) {
						healed = 0;
					} else {
						switch(itemId) {
						case 16: {
							short amount = (short)RfGame.random(30,59);
							if(RfGame.gameData.members[member].stats[0] == RfGame.gameData.members[member].stats[1]) {
								healed = 0;
								break;
							}
							RfGame.gameData.members[member].stats[0] += amount;
							if(RfGame.gameData.members[member].stats[0] > RfGame.gameData.members[member].stats[1])
								RfGame.gameData.members[member].stats[0] = RfGame.gameData.members[member].stats[1];
							healed = 1;
							break;
						}
						case 24:
							if(RfGame.gameData.members[member].stats[0] == RfGame.gameData.members[member].stats[1]
									&& RfGame.gameData.members[member].stats[2] == RfGame.gameData.members[member].stats[3]) {
								healed = 0;
								break;
							}
							RfGame.gameData.members[member].stats[0] = RfGame.gameData.members[member].stats[1];
							RfGame.gameData.members[member].stats[2] = RfGame.gameData.members[member].stats[3];
							healed = 1;
							break;
						case 25: {
							short amount = (short)RfGame.random(20,39);
							if(RfGame.gameData.members[member].stats[2] == RfGame.gameData.members[member].stats[3]) {
								healed = 0;
								break;
							}
							RfGame.gameData.members[member].stats[2] += amount;
							if(RfGame.gameData.members[member].stats[2] > RfGame.gameData.members[member].stats[3])
								RfGame.gameData.members[member].stats[2] = RfGame.gameData.members[member].stats[3];
							healed = 1;
							break;
						}
						case 26: {
							short amount = (short)RfGame.random(100,199);
							if(RfGame.gameData.members[member].stats[0] == RfGame.gameData.members[member].stats[1]) {
								healed = 0;
								break;
							}
							RfGame.gameData.members[member].stats[0] += amount;
							if(RfGame.gameData.members[member].stats[0] > RfGame.gameData.members[member].stats[1])
								RfGame.gameData.members[member].stats[0] = RfGame.gameData.members[member].stats[1];
							healed = 1;
							break;
						}
						default:
							healed = 1;
							break;
						}
					}
					if(healed != 0) {
						itemEffect = new short[12];
						for(int i=0;i<itemEffect.length;i++)
							itemEffect[i] = RfGame.effectTable[RfGame.itemEffects[(cursorRow - 14) * 5] * 12 + i];
						nextState = 22;
						RfGame.setSoftKeys(-1,-1);
						int freeBuffer = RfGame.consumeItem(cursorRow,1);
						RfGame.refreshEntry(RfGame.inventoryList,freeBuffer);
						break;
					}
					RfGame.playSound(1,3);
				}
				break;
			}
			if(Device.repeated(131076L,131136L)) {
				if(--cursorSlot < 0)
					cursorSlot = 0;
				break;
			}
			if(Device.repeated(262400L,262160L) && ++cursorSlot > listCursor - 1)
				cursorSlot = listCursor - 1;
			break;

		// item animation
		case 22:
			if(cursorRow == 26)
				itemEffect[9] = 1;
			if(effect == null) {
				Device.openPack("fx", Device.resourceRoot);
				effect = RfGame.loadEffect(69, 2*itemEffect[8], 2*itemEffect[8]+1);
				Device.closePack();
			}
			effect.update(this);
			if(fadeFrames[cursorSlot] > 0 && effect.advance(itemEffect[9], fadeFrames[cursorSlot]-1)) {
				if(itemEffect[8] == 24)
					RfGame.playSound(1,27);
				nextState = 23;
				currentState = 23;
				pageOffset = 0;
				fadeFrames[cursorSlot] = 0;
			}
			break;

		case 23:
			effect = null;
			if(cursorRow >= 16 && cursorRow <= 27) {
				// back to the inventory once the item is used up
				if(RfGame.itemCount(cursorRow) == 0) {
					RfGame.needsRepaint = true;
					RfGame.inventoryList.setActive(true);
					nextState = 1;
					RfGame.setSoftKeys(80,81);
					break;
				}
				nextState = 21;
				RfGame.setSoftKeys(80,81);
				break;
			}
			if(Device.pressed(8192L,8192L)) {
				RfGame.needsRepaint = true;
				RfGame.playSound(1,2);
				RfGame.inventoryList.setActive(true);
				nextState = 1;
				RfGame.setSoftKeys(80,81);
				break;
			}
			if(Device.pressed(262400L,262160L)) {
				if(hasMorePages)
					pageOffset++;
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.pressed(131076L,131136L)) {
				if(pageOffset > 0)
					pageOffset--;
				RfGame.needsRepaint = true;
			}
			break;

		case 24:
			if(Device.pressed(262400L,262160L)) {
				if(hasMorePages)
					pageOffset++;
				if(pageOffset > 0)
					RfGame.showKey(RfGame.keyHint(131076L,131136L));
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.pressed(131076L,131136L)) {
				if(pageOffset > 0)
					pageOffset--;
				if(pageOffset == 0)
					RfGame.hideKey(RfGame.keyHint(131076L,131136L));
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				RfGame.needsRepaint = true;
				nextState = 12;
				RfGame.setSoftKeys(80,81);
				break;
			}
			if(Device.pressed(20512L,20512L)) {
				RfGame.playSound(1,1);
				nextState = 37;
				RfGame.refreshPanel(RfGame.skillPanel);
				break;
			}
			if(Device.repeated(2L,2L)) {
				pageOffset = 0;
				RfGame.hideKey(RfGame.keyHint(131076L,131136L));
				RfGame.playSound(1,0);
				if(--memberIndex < 0)
					memberIndex = listCursor - 1;
				RfGame.showProfile(memberIndex);
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.repeated(8L,8L)) {
				pageOffset = 0;
				RfGame.hideKey(RfGame.keyHint(131076L,131136L));
				RfGame.playSound(1,0);
				if(++memberIndex > listCursor - 1)
					memberIndex = 0;
				RfGame.showProfile(memberIndex);
				RfGame.needsRepaint = true;
			}
			break;

		// overwrite the used slot?
		case 26:
			if(RfGame.overwriteConfirm != null)
				idx = RfGame.overwriteConfirm.poll();
			if(idx == 0) {
				RfGame.playSound(1,1);
				RfGame.setSoftKeys(-1,-1);
				nextState = 38;
				afterSaveState = 27;
				saveSlot = listIndex;
				confirmState = 26;
			}
			else if(idx == 1 || idx == -2) {
				RfGame.playSound(1,2);
				nextState = 10;
			}
			break;

		case 27:
			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				nextState = 10;
				RfGame.setSoftKeys(80,81);
			}
			break;

		// scrolling text
		case 36:
			if(Device.pressed(8192L,8192L)) {
				RfGame.setSoftKeys(80,81);
				nextState = 8;
				RfGame.playSound(1,2);
			} else if(Device.held(262400L,262160L)) {
				if(RfGame.textScroll + RfGame.textHeight > (Device.screenWidth < Device.screenHeight
						? Device.screenHeight - 24 - (Device.screenHeight <= 300 ? 37 : 40) - 52
						: Device.screenHeight - 24 - 40 - 52))
					RfGame.textScroll -= Device.scrollStep;
			} else if(Device.held(131076L,131136L) && RfGame.textScroll < 0) {
				RfGame.textScroll += Device.scrollStep;
			}
			RfGame.updateText();
			break;

		case 37:
			if(Device.pressed(8192L,8192L)) {
				RfGame.playSound(1,2);
				RfGame.needsRepaint = true;
				nextState = 12;
				RfGame.setSoftKeys(80,81);
				break;
			}
			if(Device.pressed(20512L,20512L)) {
				RfGame.playSound(1,1);
				nextState = 4;
				break;
			}
			if(Device.repeated(2L,2L)) {
				RfGame.playSound(1,0);
				if(--memberIndex < 0)
					memberIndex = listCursor - 1;
				RfGame.refreshPanel(RfGame.skillPanel);
				RfGame.needsRepaint = true;
				break;
			}
			if(Device.repeated(8L,8L)) {
				RfGame.playSound(1,0);
				if(++memberIndex > listCursor - 1)
					memberIndex = 0;
				RfGame.refreshPanel(RfGame.skillPanel);
				RfGame.needsRepaint = true;
			}
			break;

		// save, then go on or leave
		case 38:
			RfGame.saveGame(RfGame.gameData, saveSlot);
			for(int i=0;i<RfGame.saveSlots.length;i++)
				RfGame.saveSlots[i] = RfGame.readSaveSlot(i);
			if(afterSaveState == 27) {
				RfGame.setSoftKeys(-1,81);
				nextState = afterSaveState;
				break;
			}
			return 4;

		default:
			break;
		}

		// repaint when the state changes
		if(currentState != nextState && nextState != 12) {
			RfGame.needsRepaint = true;
		}
		return 0;
	}

	public final void syncIndex() {
		switch(nextState){
			case 0: 
				RfGame.mainMenu.setActive(true);
				break;
		}

		if(currentState != nextState) {
			enter(nextState);
		}
		super.syncIndex();
	}
}
