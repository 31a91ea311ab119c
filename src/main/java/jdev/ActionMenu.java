/*
 * Drives the player character: leveling, inventory, spells and a tabbed character menu, plus field
 * input, spell casting and the status HUD drawn over play. Inventory lives in state[46..189] as 24
 * six-byte slots (item index with equipped bit 128, count, enhancement bonus bytes, enhancement
 * count), and spells in state[26..41] as eight id/level pairs, with state[24] and state[25] naming
 * shortcut spell slots plus one. runMenu loops on input; each tab change or action calls
 * rebuildRows, which refills title, cells, rowIds and rowFlags from that state. paintScreen and
 * drawRows only read those fields, so they stay consistent only if rebuildRows runs after every
 * state change.
 */
package jdev;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ActionMenu extends Unit {
	
	/**
	 * One row of item indices per shop; variant 1 to 3 selects row variant - 1, and every row
	 * lists eight items.
	 */
	private static byte[][] shopItems = {
		{0, 2, 3, 5, 7, 14, 17, 22},
		{0, 1, 2, 3, 4, 15, 18, 20},
		{2, 3, 4, 5, 6, 15, 17, 23},
	};
	
	private GameCanvas owner;
	/**
	 * mode is the active tab, variant above zero means the menu was opened as a shop, and
	 * valueSlot picks the values entry printed beside the title.
	 */
	private byte mode, variant, selected, valueSlot;
	
	/**
	 * The low nibble of a rowFlags entry is the action code (1 raise stat, 2 raise spell, 3 cast,
	 * 4 sell, 5 buy, 6 item sub-menu), which also picks the hint text and the left icon; the high
	 * nibble picks the right icon. rowIds maps a row to a shop item index, an inventory slot index
	 * or a spell slot index, depending on the mode.
	 */
	private byte[] rowFlags, rowIds;
	private byte rowCount;
	
	/** Frame counter for the arrows around the selected row. */
	private int animTick = 0;
	/**
	 * Display data built by rebuildRows and dropped when runMenu returns; cells is indexed
	 * [column][row].
	 */
	private String[] tabs;
	private String title;
	private String[] hints;
	private String[] columnHeaders;
	private String[][] cells;
	private int[] columnWidths;
	
	public ActionMenu(SoundGameCore core) {
		super(core, 16, 190);
		owner = core.owner;
	}
	
	/* Add experience; a non-positive amount forces a level-up. */
	void addExperience(int amount) {
		if(amount > 0)
			values[11] += amount;
		else
			values[11] = (short)(values[13] + 1);
		game.dirty = 127;
		
		int level = state[5];
		if(values[11] > values[13]) {
			// Surplus experience is discarded and at most one level is gained per call: with 2 of
			// 3 points, adding 5 gives 7, which resets to 0 at one level higher.
			values[11] = 0;
			if(level < 99) {
				// The thresholds advance like a Fibonacci series, 2/3 then 3/5 then 5/8, and stop
				// growing at level 99 even though points are still awarded.
				int next = values[12] + values[13];
				values[12] = values[13];
				values[13] = (short)next;
				++level;
			}
			setStats(level, 0, 0, state[23] != 0, false);
			// values[9] and values[10] are the points spent on the stats tab and the spell tab;
			// rebuildRows offers actions 1 and 2 only while they are positive.
			values[9] += 3;
			values[10]++;
			// A forced level-up (amount <= 0) comes from an item whose caller shows its own message.
			if(amount > 0)
				owner.showMessage(owner.texts[24], getLastFrame());
		}
	}
	
	/* Count the distinct item kinds sharing the given item's type.  Op 1 also
	   uses up one of each, op 2 unequips them; only op 0 reports whether the
	   type's required number is reached. */
	boolean isQuotaMet(int index, int op) {
		int score = 0;
		int kind = owner.readPackedField(game.items, index, 1, null);
		// Indexed by item index, so two slots holding the same item count once toward the quota.
		byte[] identified = new byte[32];
		
		for(int i = 0; i < 24; ++i) {
			int cur = 46 + i * 6;
			if(state[cur + 1] <= 0)
				continue;
			
			int j = state[cur] & 127;
			if(owner.readPackedField(game.items, j, 1, null) == kind) {
				switch(op) {
				case 0:
				case 1:
					if(identified[j] != 0)
						continue;
					identified[j] = 1;
					score++;
					if(op == 1)
						adjustCount(cur, -1);
					break;
				case 2:
					// Op 2 clears the equipped bit on every slot of this kind, including the
					// item's own slot.
					state[cur] &= 127;
					break;
				}
			}
		}
		
		// The kind + 1 bound also keeps itemsPerType[kind + 1] valid for the combine step.
		if(op == 0 && kind + 1 < itemsPerType.length)
			return (score >= itemsPerType[kind]);
		else
			return false;
	}
	
	/**
	 * Changes the stack size of the slot at offset item; once it drops to zero or below, all six
	 * bytes are cleared so the slot reads as empty, which trySlot treats as free.
	 */
	private void adjustCount(int item, int count) {
		state[item + 1] += count;
		if(state[item + 1] <= 0)
			for(int i = 0; i < 6; ++i)
				state[item + i] = 0;
	}
	
	/* Collect the inventory slots holding items of type below 4 (buff set) or
	   of type 4 and above (buff clear).  Returns the number of slots found. */
	private int collectSlots(byte[] items, boolean buff) {
		int count = 0;
		for(int i = 0; i < 24; ++i) {
			int cur = 46 + i * 6;
			if(state[cur + 1] <= 0)
				continue;
			
			int kind = owner.readPackedField(game.items, state[cur] & 127, 1, null);
			if(kind >= 4 && buff || kind < 4 && !buff)
				continue;
			
			// Stores the slot index 0 to 23, not its offset; callers turn it back into 46 + index
			// * 6. items must have room for 24 entries.
			items[count++] = (byte)i;
		}
		return count;
	}
	
	/* Regenerate all rows and item names from the current state. */
	private void rebuildRows() {
		// Clearing these first lets a tab that breaks early for lack of rows leave cells and
		// rowFlags null, which drawRows, paintScreen and runMenu all check.
		columnHeaders = null;
		cells = null;
		rowFlags = null;
		String[] fields;
		int columnCount = 0;
		
		switch(mode) {
		case 0:
			title = owner.getLine(11, variant > 0 ? 1 : 0);
			valueSlot = (byte)(variant > 0 ? 14 : 9);
			if(variant > 0) {
				columnCount = 2;
				// Buy list: rowIds holds item indices taken straight from the shop table.
				rowIds = shopItems[variant - 1];
				rowCount = (byte)rowIds.length;
				columnHeaders = new String[columnCount];
				columnHeaders[0] = owner.getLine(15, 0);
				columnHeaders[1] = owner.getLine(15, 2);
				cells = new String[columnCount][rowCount];
				rowFlags = new byte[rowCount];
				
				for(byte i = 0; i < rowCount; ++i) {
					fields = new String[] {""};
					owner.readPackedField(game.items, rowIds[i], 0, fields);
					cells[0][i] = fields[0];
					int price = owner.readPackedField(game.items, rowIds[i], 6, null);
					cells[1][i] = "" + price;
					// Buy is offered only when the price fits the money in values[14] and trySlot,
					// called with apply off, finds a slot; the item index is passed plus one
					// because trySlot reserves index 0 for money.
					if(price <= values[14]
							&& trySlot(rowIds[i] + 1, 1, false))
						rowFlags[i] = 5;
				}
			} else {
				// Stats page: label and value column pairs, with row count taken from the split
				// texts[12]. Row 4 is written directly, so texts[12] must split into at least five
				// lines.
				columnCount = 4;
				cells = new String[columnCount][];
				cells[0] = owner.splitLines(owner.texts[12]);
				cells[2] = owner.splitLines(owner.texts[2]);
				
				cells[1] = new String[cells[0].length];
				cells[3] = new String[cells[2].length];
				rowFlags = new byte[cells[0].length];
				
				int[] extras = new int[] {0, 0, 0, 0};
				sumStats(extras);
				
				for(int i = 0; i < 4; ++i) {
					cells[1][i] = "" + state[6 + i];
					if(state[6 + i] < 99 && values[9] > 0)
						rowFlags[i] = 1;
					
					cells[3][i] = "" + values[3 + i];
					// The first two stats show the equipped bonus from sumStats; the other two
					// show current over maximum, such as 30(60) for values[5] and values[7].
					if(i < 2)
						cells[3][i] += "(+" + extras[i] + ")";
					else
						cells[3][i] += "(" + values[5 + i] + ")";
				}
				
				cells[1][4] = "" + state[5];
				cells[3][4] = "" + values[11] + "/" + values[13];
			}
			break;
			
		case 1: // inventory lists
		case 2:
			title = owner.getLine(11, 1);
			columnCount = 3;
			valueSlot = 14;
			rowIds = new byte[24];
			columnHeaders = owner.splitLines(owner.texts[14 + mode]);
			// Mode 1 keeps item kinds below 4 and mode 2 kinds 4 and up, since collectSlots treats
			// true as the below-4 filter.
			rowCount = (byte)collectSlots(rowIds, mode == 1);
			if(rowCount <= 0)
				break;
			
			cells = new String[columnHeaders.length][rowCount];
			rowFlags = new byte[rowCount];
			
			for(int i = 0; i < rowCount; ++i) {
				int cur = 46 + rowIds[i] * 6;
				int j = state[cur] & 127;
				fields = new String[] {""};
				owner.readPackedField(game.items, j, 0, fields);
				cells[0][i] = fields[0];
				
				// Items sell for half their price, rounded down, so 7 becomes 3; a zero result
				// shows "--" and offers no sale.
				int price = owner.readPackedField(game.items, j, 6, null) >> 1;
				cells[2][i] = (price > 0) ? ("" + price) : "--";
				if(variant > 0) {
					if(price > 0)
						rowFlags[i] = 4;
				} else
					rowFlags[i] = 6;
				
				cells[1][i] = "" + state[cur + 1] + "/";
				if(mode == 1) {
					cells[1][i] +=
							hints[owner.readPackedField(game.items, j, 1, null)];
					if(isQuotaMet(j, 0))
						rowFlags[i] |= 112;
				} else {
					cells[1][i] += (state[cur + 4] > 0) ? ("" + state[cur + 4]) : "---";
					// 80 (nibble 5) marks an equipped item, 64 (nibble 4) an item that has been
					// enhanced but is not equipped.
					if((state[cur] & 128) != 0)
						rowFlags[i] |= 80;
					else if(state[cur + 4] != 0)
						rowFlags[i] |= 64;
				}
			}
			break;
			
		case 3: // spell list
			title = owner.getLine(11, 0);
			columnCount = 3;
			columnHeaders = owner.splitLines(owner.texts[13]);
			rowCount = 0;
			rowIds = new byte[8];
			// Only spell slots with a level above zero get a row, so a row index can differ from
			// its spell slot index.
			for(int i = 0; i < 8; ++i)
				if(state[27 + i * 2] > 0)
					rowIds[rowCount++] = (byte)i;
			
			if(rowCount <= 0)
				break;
			
			cells = new String[3][rowCount];
			rowFlags = new byte[rowCount];
			
			for(byte i = 0; i < rowCount; ++i) {
				int cur = 26 + rowIds[i] * 2;
				fields = new String[] {""};
				owner.readPackedField(game.spells, state[cur], 0, fields);
				cells[0][i] = fields[0];
				int cost = game.computeStat(state[cur], state[cur + 1], 3);
				
				cells[1][i] = "" + state[cur + 1];
				cells[2][i] = "" + cost;
				
				// Raising a spell level takes priority over casting; casting needs enough
				// values[6] for the cost and is never offered in a shop.
				if(values[10] > 0 && state[cur + 1] < 99)
					rowFlags[i] = 2;
				else if(cost <= values[6] && variant <= 0)
					rowFlags[i] = 3;
				
				// Shortcuts hold slot index plus one; 128 and 144 put 8 and 9 in the high nibble
				// to mark the spell bound to the first or second shortcut.
				if(rowIds[i] == state[24] - 1)
					rowFlags[i] |= 128;
				else if(rowIds[i] == state[25] - 1)
					rowFlags[i] |= 144;
			}
			valueSlot = 10;
			break;
		}
		
		columnWidths = new int[columnCount];
		int totalWidth = 0;
		for(int i = 0; i < columnCount; ++i) {
			// Each column is as wide as its widest cell or header plus 6 pixels of padding.
			columnWidths[i] = (cells != null) ? owner.measureLines(cells[i], null) : 0;
			if(columnHeaders != null)
				columnWidths[i] = Math.max(columnWidths[i],
						owner.font.stringWidth(columnHeaders[i]));
			columnWidths[i] += 6;
			totalWidth += columnWidths[i];
		}
		
		/* Spread spare screen width over the columns. */
		int width = GameCanvas.screenWidth - 32;
		// Spare width is shared evenly with the remainder dropped: with 144 available and 120 used
		// over 3 columns, each column grows by 8.
		if(totalWidth < width) {
			width = (width - totalWidth) / columnCount;
			for(int i = 0; i < columnCount; ++i)
				columnWidths[i] += width;
		}
		
		/* Constrain selection to existing rows. */
		if(cells != null && selected >= cells[0].length)
			selected = (byte)(cells[0].length - 1);
	}
	
	/** Run the character menu until it is closed. */
	void runMenu(int basicMode, int type) {
		// No menu opens while state[14], the action last passed to setAction, is 4.
		if(state[14] == 4)
			return;
		
		owner.handleInput(true);
		game.counter(0, 5, true);
		mode = (byte)basicMode;
		variant = (byte)type;
		boolean active = true;
		boolean exitAtEnd = false;
		selected = 0;
		animTick = 0;
		// The shop and the normal character menu use different tab label sets.
		tabs = owner.splitLines(type > 0 ? owner.texts[17] : owner.texts[10]);
		hints = owner.splitLines(owner.texts[28]);
		rebuildRows();
		
		while(active) {
			int input = owner.handleInput(false);
			if(input != 0) {
				byte prevMode = mode;
				
				/* Navigate between/within various lists. */
				mode = (byte)GameCanvas.wrapIndex(mode, tabs.length, input, 5);
				if(cells != null)
					selected = (byte)GameCanvas.wrapIndex(
							selected, cells[0].length, input, 6);
				if(mode != prevMode) {
					rebuildRows();
					selected = 0;
				}
				
				switch(input) {
				/* Close the menu. */
				case GameCanvas.KEY_CLEAR:
				case -7:
					active = false;
					break;
				
				/* Perform the selected row's action. */
				case -6:
				case -5:
					owner.handleInput(true);
					// Guards tabs whose rebuild left no rows.
					if(rowFlags == null || selected >= rowFlags.length)
						break;
					
					String[] fields;
					switch(rowFlags[selected] & 15) {
					case 1: // raise stats
						values[9]--;
						// Action 1 is set only on stat rows 0 to 3, so the row index is the stat
						// index applyEffect expects.
						applyEffect(selected, 1);
						rebuildRows();
						break;
					
					case 2: // raise spell level
						values[10]--;
						// applyEffect takes a spell as 4 plus its id, so this levels the spell
						// held in the selected slot.
						applyEffect(4 + state[26 + rowIds[selected] * 2], 1);
						rebuildRows();
						break;
					
					case 3: // cast selected spell
						active = false;
						// Casting happens after the loop, once the menu has been torn down and the
						// screen repainted.
						exitAtEnd = true;
						break;
					
					case 4: // sell item if confirmed
						int cur = 46 + rowIds[selected] * 6;
						int j = state[cur] & 127;
						int value = owner.readPackedField(game.items, j, 6, null) >> 1;
						// readPackedField fills fields[0] with the item name; fields[1] carries
						// the value for the confirm text.
						fields = new String[] {"", "" + value};
						owner.readPackedField(game.items, j, 0, fields);
						if(owner.confirm(owner.formatText(owner.texts[19], fields))) {
							values[14] += value;
							adjustCount(cur, -1);
							rebuildRows();
						}
						break;
					
					case 5: // buy item if confirmed
						cur = rowIds[selected];
						value = owner.readPackedField(game.items, cur, 6, null);
						fields = new String[] {"", "" + value};
						owner.readPackedField(game.items, cur, 0, fields);
						if(owner.confirm(owner.formatText(owner.texts[20], fields))) {
							// Money is taken before trySlot stores the item; rebuildRows then runs
							// because trySlot moves the item to the first slot and shifts the slot
							// indices in rowIds.
							values[14] -= value;
							trySlot(cur + 1, 1, true);
							rebuildRows();
						}
						break;
						
					case 6: // select option from sub-menu
						cur = 46 + rowIds[selected] * 6;
						j = state[cur] & 127;
						int kind = owner.readPackedField(game.items, j, 1, null);
						// The sub-menu returns 0 for use or equip, 1 for discard and 2 for combine
						// or enhance.
						int action = owner.runMenu(owner.splitLines(
								owner.texts[20 + mode]), 0, 5, 5, true);
						switch(action) {
						/* Use or equip the item. */
						case 0:
							if(mode == 1) {
								adjustCount(cur, -1);
								fields = new String[] { "" };
								owner.readPackedField(game.items, j, 0, fields);
								String msg = owner.formatText(
										owner.getLine(25, 0), fields);
								
								// toHeal stays -1 for kind 3, which skips both its message line
								// and addExperience below; kinds 0 to 2 always set it.
								int toHeal = -1;
								int toMana = 0;
								int toGold = 0;
								// multi is the percentage of the maxima values[7] and values[8]
								// restored, clamped to the maxima: with a maximum of 120 and multi
								// 50, 60 is added.
								int multi = 20;
								switch(kind) {
								case 0:
									toHeal = 1 + game.randomInt(4);
									break;
								
								case 1:
									toHeal = 25 + game.randomInt(30);
									switch(game.randomInt(18)) {
									case 0: toMana++; break;
									case 1: toGold++; break;
									}
									multi = 50;
									break;
									
								case 2:
									// Item 11 grants a point for the stats tab; other kind 2 items
									// grant one for the spell tab.
									if(j == 11)
										toMana++;
									else
										toGold++;
									toHeal = 160 + game.randomInt(300);
									multi = 80;
									break;
								
								case 3:
									toMana += 2;
									toGold += 2;
									fields[0] = "1";
									msg += '\n' + owner.formatText(
											owner.getLine(25, 4), fields);
									
									if(state[23] == 0)
										msg += '\n' + owner.getLine(25, 5);
									addExperience(0);
									
									multi = 100;
									// Kind 3 starts the values[15] timer that update counts down
									// and getStat(4) reports, and sets state[23], which later
									// setStats calls receive.
									values[15] = 160;
									state[23] = 1;
									break;
								}
								
								values[5] += values[7] * multi / 100;
								values[6] += values[8] * multi / 100;
								if(values[5] > values[7])
									values[5] = values[7];
								if(values[6] > values[8])
									values[6] = values[8];
									
								if(toHeal > 0) {
									fields[0] = "" + toHeal;
									msg += '\n' + owner.formatText(
											owner.getLine(25, 1), fields);
								}
								
								if(toMana > 0) {
									fields[0] = "" + toMana;
									msg += '\n' + owner.formatText(
											owner.getLine(25, 2), fields);
									values[9] += toMana;
								}
								
								if(toGold > 0) {
									fields[0] = "" + toGold;
									msg += '\n' + owner.formatText(
											owner.getLine(25, 3), fields);
									values[10] += toGold;
								}
								
								owner.showMessage(msg, getLastFrame());
								if(toHeal >= 0)
									addExperience(toHeal);
							} else {
								if(kind >= 4 && kind <= 7) {
									// Unequipping every item of the same kind first leaves only
									// this one equipped per kind.
									isQuotaMet(j, 2);
									state[cur] |= 128;
								}
							}
							rebuildRows();
							break;
							
						/* Remove item if confirmed. */
						case 1:
							fields = new String[] { "" };
							owner.readPackedField(game.items, j, 0, fields);
							if(owner.confirm(owner.formatText(owner.texts[23], fields))) {
								adjustCount(cur, -1);
								rebuildRows();
							}
							break;
							
						/* Combine or enhance the item. */
						case 2:
							if(mode == 1) {
								if(kind >= 3) {
									owner.showMessage(owner.getLine(27, 1), getLastFrame());
									break;
								}
								
								if(!isQuotaMet(j, 0)) {
									fields = new String[] {
											"" + itemsPerType[kind],
											hints[kind],
											hints[kind + 1],
									};
									owner.showMessage(owner.formatText(owner.getLine(
											27, 0), fields), getLastFrame());
								} else {
									// Op 1 uses up one item of each distinct index of this kind,
									// the same set op 0 just counted.
									isQuotaMet(j, 1);
									
									int toGet = 0;
									for(int i = 0; i <= kind; ++i)
										toGet += itemsPerType[i];
									// toGet sums itemsPerType over kinds 0 to kind, for example 3
									// + 4 = 7 for kind 1, and a tenth of
									// randomInt(itemsPerType[kind + 1] * 10 - 4) is added. The
									// result is an item index, hence the + 1 for trySlot.
									int reward = toGet + game.randomInt(itemsPerType[kind + 1] * 10 - 4) / 10;
									trySlot(reward + 1, 1, true);
									
									fields = new String[] {
											"", "" + itemsPerType[kind], hints[kind]
									};
									owner.readPackedField(game.items, reward, 0, fields);
									owner.showMessage(owner.formatText(owner.getLine(
											27, 2), fields), getLastFrame());
									rebuildRows();
								}
							} else {
								if(kind > 7 || kind < 4) {
									owner.showMessage(owner.getLine(26, 0),
											getLastFrame());
									break;
								}
								
								// The enhancement counter in state[cur + 4] allows five
								// enhancements, counts 0 through 4.
								if(state[cur + 4] > 4) {
									owner.showMessage(owner.getLine(26, 1),
											getLastFrame());
									break;
								}
								
								byte[] items = new byte[24];
								int itemCount = collectSlots(items, true);
								if(itemCount <= 0) {
									owner.showMessage(owner.getLine(26, 2),
											getLastFrame());	
									break;
								}
								
								String[] vals = new String[itemCount];
								for(int i = 0; i < vals.length; ++i) {
									fields = new String[] { "" };
									int index = 46 + items[i] * 6;
									owner.readPackedField(game.items, state[index],
											0, fields);
									vals[i] = fields[0] + '(' + hints[
											owner.readPackedField(game.items,
													state[index], 1, null)] + ')';
								}
								
								int use = owner.runMenu(vals, 5, 5, 5, true);
								// A negative result means the pick list was cancelled, so nothing
								// has been used up yet.
								if(use < 0)
									break;
								
								int index = 46 + items[use] * 6;
								byte equip = state[index];
								adjustCount(index, -1);
								
								int equipKind = owner.readPackedField(game.items, equip, 1, null);
								String[] stats = (String[])game.items.elementAt(0);
								String[] msg = new String[] {
										"", "", "", "", "", ""
								};
								byte[] factors = new byte[] {4, 9, 13, 15};
								// Each readPackedField writes a name into msg[0], so msg[1] ends
								// up with the equipment name and msg[0] with the name of the item
								// used.
								owner.readPackedField(game.items, j, 0, msg);
								msg[1] = msg[0];
								owner.readPackedField(game.items, equip, 0, msg);
								int pos = 2;
								for(int i = 2; i <= 5; ++i) {
									int bonus = owner.readPackedField(game.items, j, i, null);
									if(bonus <= 0)
										continue;
									
									// Shift binds after the division: bonus 10 with factor 9 gives
									// 10 * 9 / 10 = 9, then 9 >> 1 = 4, and the gain is 4 plus
									// randomInt(4). factors is indexed by the used item's kind,
									// which collectSlots limited to 0 to 3.
									bonus = bonus * factors[equipKind] / 10 >> 1;
									int gain = (bonus <= 0) ? 1 : bonus + game.randomInt(bonus);
									state[cur + 2 + (pos - 2 >> 1)] += gain;
									msg[pos] = stats[i];
									msg[pos + 1] = "" + gain;
									pos += 2;
									// pos is 4 after the first positive field, so only one stat is
									// raised, always stored in state[cur + 2], the byte sumStats
									// pairs with the first positive field.
									if(pos > 2)
										break;
								}
								
								state[cur + 4]++;
								owner.showMessage(owner.formatText(owner.getLine(
										26, 3), msg), getLastFrame());
								rebuildRows();
							}
							break;
						}
						break;
					
					}
					break;
					
				/* Assign the selected spell to a shortcut slot. */
				case GameCanvas.KEY_NUM1:
				case GameCanvas.KEY_NUM2:
					if(mode != 3)
						break;
					// KEY_NUM2 must be KEY_NUM1 + 1 so the two keys reach state[24] and state[25];
					// the slot is stored plus one so that 0 means unbound.
					state[24 + input - GameCanvas.KEY_NUM1] = (byte)(rowIds[selected] + 1);
					rebuildRows();
					break;
					
				/* Cast the selected spell and close the menu. */
				case GameCanvas.KEY_NUM5:
					if(variant > 0 || mode != 3)
						break;
					active = false;
					exitAtEnd = true;
					break;
				}
				
				owner.handleInput(true);
			}
			
			/* Redraw and advance the arrow animation. */
			if(active) {
				owner.repaintNow();
				// About 40 ms per frame; animTick drives the 0 to 2 pixel sway of the selection
				// arrows.
				owner.sleepMs(40);
				++animTick;
			}
		}
		
		tabs = null;
		cells = null;
		columnHeaders = null;
		columnWidths = null;
		rowIds = null;
		hints = null;
		owner.handleInput(true);
		game.counter(0, 4, true);
		game.dirty = 127;
		owner.repaintNow();
		if(exitAtEnd)
			tryLaunch(selected + 2);
	}
	
	/**
	 * Outlines a tab with 2-pixel chamfered top corners and an open bottom and returns its width
	 * so the next tab starts after it. An inactive tab sits 2 pixels lower in darker colors.
	 */
	private int drawTab(Graphics g, int x, int y, String label, boolean edge) {
		final Font font = g.getFont();
		int width = font.stringWidth(label) + 4;
		int hgt = font.getHeight() + 2;
			
		if(!edge) {
			y += 2;
			hgt -= 2;
		}
		
		final int[] points = {
			x, x, x + 2, x + width - 2, x + width, x + width
		};
		final int[] levels = {
			y + hgt, y + 2, y, y, y + 2, y + hgt
		};
		
		g.setColor(edge ? 0xff0000 : 0x7f0000);
		for(int i = 0; i < points.length - 1; ++i)
			g.drawLine(points[i], levels[i], points[i + 1], levels[i + 1]);
		
		g.setColor(edge ? 0xffffff : 0x7f7f7f);
		g.drawString(label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		return width;
	}
	
	/* Draw Action Menu contents. */
	private int drawRows(Graphics g, int x, int y, int w, int h) {
		int borderHgt = y;
		final int COL_LEFT = 12;
		final int[] bar = frames[frames.length - 2];
		final int rowHeight = owner.lineHeight;
		// Rows that fit, rounded up: a height of 100 with 14-pixel rows gives 8, one fewer under a
		// header row.
		int rows = (h + rowHeight - 1) / rowHeight;
		if(columnHeaders != null)
			rows--;
			
		int cur = x + COL_LEFT;
		int sel;
		g.setClip(x, y, w, h);
		
		/* Draw column headers, if any. */
		if(columnHeaders != null) {
			for(sel = 0; sel < columnHeaders.length && cur <= x + w;
					cur += columnWidths[sel], ++sel) {
				// The first header box also spans the left margin, the last one reaches the
				// screen's right edge, and headers past the right edge are skipped.
				if(sel == 0)
					owner.drawBox(x, y, columnWidths[sel] + COL_LEFT,
							rowHeight + 2, g, 1, 0x593c21);
				else if(sel == columnHeaders.length - 1)
					owner.drawBox(cur, y, GameCanvas.screenWidth - cur - 1,
							rowHeight + 2, g, 1, 0x593c21);
				else
					owner.drawBox(cur, y, columnWidths[sel],
							rowHeight + 2, g, 1, 0x593c21);
				
				g.setColor(0xfff0c0);
				g.drawString(columnHeaders[sel], cur + 3, y + 1,
						Graphics.TOP | Graphics.LEFT);
			}
			y += rowHeight + 2;
		}
		
		/* Draw rows. */
		int start = selected - rows + 3;
		if(start < 0)
			start = 0;
		
		if(cells != null)
			for(int r = start; r < start + rows && r < cells[0].length; ++r) {
				/* Highlight selected row. */
				if(r == selected) {
					g.setColor(0x816e53);
					g.fillRect(x, y, w, rowHeight);
				}
				
				/* Show row status icons. */
				for(cur = 0; cur < 8; cur += 4) {
					// Nibble n is drawn as bar frame n + 8, the low nibble on the left and the
					// high nibble on the right.
					if((sel = (rowFlags[r] >> cur) & 15) <= 0)
						continue;
					
					owner.drawFrameList(g, bar, (cur == 0) ? (x + 7) : (x + w - 11),
							y + (rowHeight / 2), sel + 8, -1, null);
				}
				
				/* Showing blinking arrows around selected item */
				if(r == selected) {
					sel = animTick % 3;
					owner.drawVectorFrames(g, owner.panelFrames,
							x + sel, y + (rowHeight / 2), 2, 1);
					owner.drawVectorFrames(g, owner.panelFrames,
							x + w - sel, y + (rowHeight / 2), 2, 0);
				}
				
				/* Write item name/info. */
				cur = 0;
				sel = x + COL_LEFT + 3;
				while(cur < cells.length && sel <= x + w) {
					g.setColor((r % 2 == 0) ? 0xffffff : 0xffffb0);
					g.drawString(cells[cur][r], sel, y,
							Graphics.TOP | Graphics.LEFT);
					sel += columnWidths[cur];
					++cur;
				}
				
				y += rowHeight;
			}
		
		// Restores the full-screen clip for the buttons drawn later.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return start;
	}
	
	/* Draw the menu screen. */
	void paintScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int rowHeight = owner.lineHeight;
		
		/* Draw frame. */
		g.setColor(0xff0000);
		g.drawLine(0, rowHeight, 0, GameCanvas.screenHeight - 1);
		g.drawLine(0, GameCanvas.screenHeight - 1, GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 1);
		g.drawLine(GameCanvas.screenWidth - 1, rowHeight, GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 1);
		
		/* Draw tabs box. */
		int offset = 0;
		int start = 0;
		// The active tab's space is only reserved here and drawn last, so its bright outline lies
		// on top and the red line under the tabs breaks beneath it.
		for(int i = 0; i < tabs.length; ++i) {
			if(i == mode) {
				start = offset;
				offset += owner.font.stringWidth(tabs[i]) + 4;
			} else
				offset += drawTab(g, offset, 0, tabs[i], false);
		}
		g.setColor(0xff0000);
		if(start > 0)
			g.drawLine(0, rowHeight, start, rowHeight);
			
		offset = start + drawTab(g, start, 0, tabs[mode], true);
		g.setColor(0xff0000);
		g.drawLine(offset, rowHeight, GameCanvas.screenWidth, rowHeight);
		
		/* Draw title bar */
		int top = owner.lineHeight + 2;
		g.setColor(0x5f);
		g.fillRect(1, top - 1, GameCanvas.screenWidth - 2, rowHeight + 2);
		g.setColor(0xa0a0ff);
		g.drawString(title, 10, top + 1, Graphics.TOP | Graphics.LEFT);
		
		/* Draw title info */
		offset = owner.font.stringWidth(title);
		g.setColor(0xa0ffa0);
		g.drawString(values[valueSlot] + "", offset + 12, top + 1,
				Graphics.TOP | Graphics.LEFT);
		offset = top + rowHeight + 2;
		
		drawRows(g, 2, offset, GameCanvas.screenWidth - 4,
				GameCanvas.screenHeight - offset - owner.lineHeight);
		
		/* Buttons */
		owner.drawButton(GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3,
				g, owner.getLine(5, 4), true, 0x9f9fbf);
		if(rowFlags == null || selected >= rowFlags.length)
			return;
		
		offset = rowFlags[selected] & 15;
		if(offset > 0) {
			String hint = owner.getLine(14, offset - 1);
			owner.drawButton(3, GameCanvas.screenHeight - 3,
					g, hint, false, 0x9f9fbf);
		}
	}
	
	/**
	 * Frame index of a spell's sprite: spell 1 has two frames and spell 7 four, so spell 0 maps to
	 * 24, spell 1 to 25 or 26, spell 2 to 27, spell 7 to 32 through 35 and spell 8 to 36.
	 */
	private int resolveSlot(int spell, int facing) {
		int offset = 24 + spell;
		if(spell > 1)
			offset++;
		if(spell > 7)
			offset += 3;
		
		// Spell 7 adds the facing to the frame index; spell 1 adds one for facings 1 and 3.
		if(spell == 7)
			offset += facing;
		else
			if(spell == 1 && (facing == 1 || facing == 3))
				offset++;
		return offset;
	}
	
	/* Called once per new game to set initial defaults */
	void resetGame() {
		values[15] = 200;
		// Both shortcuts point to spell slots 0 and 1, and slot 0 is given spell 5 at level 1; the
		// clearing loop below runs after these writes and empties slot 1 and the whole inventory.
		state[24] = 1;
		state[25] = 2;
		state[26] = 5;
		state[27] = 1;
		values[14] = 10;
		
		for(int i = 28; i < state.length; ++i)
			state[i] = 0;
		for(int i = 0; i < 3; ++i) {
			// The first three inventory slots start with items 0, 1 and 2, one of each.
			state[46 + i * 6] = (byte)i;
			state[46 + i * 6 + 1] = 1;
		}
		
		state[6] = baseStats[0][0];
		state[7] = baseStats[0][1];
		state[9] = baseStats[0][2];
		state[8] = baseStats[0][3];
		values[11] = 0;
		// Experience thresholds start at 2/3 to seed the series used in addExperience.
		values[12] = 2;
		values[13] = 3;
		// Starting stat-tab and spell-tab points.
		values[9] = 16;
		values[10] = 2;
		state[23] = 0;
		
		setStats(1, 0, 0, state[23] != 0, true);
		state[19] = 0;
	}
	
	/** Sum up all effects from equipped items. */
	void sumStats(int[] totals) {
		// This local array hides the values field inside this method.
		int[] values = new int[] { 0, 0, 0, 0, 0, 0 };
		
		for(int i = 0; i < 24; ++i) {
			int cur = 46 + i * 6;
			int j = state[cur] & 127;
			
			values[0] = state[cur + 1];
			int m = cur + 2;
			for(int k = 1; k < values.length; ++k) {
				values[k] = owner.readPackedField(game.items, j, k, null);
				// Enhancement bytes from state[cur + 2] on are matched, in order, only to the
				// item's positive fields, so an item whose only positive field is 3 gets state[cur
				// + 2] added to it.
				if(k > 1 && k < 6 && values[k] > 0)
					values[k] += state[m++];
			}
			
			// Only slots with the equipped bit count; empty slots are all zero and never have it.
			if((state[cur] & 128) != 0)
				for(int k = 0; k < totals.length; ++k)
					totals[k] += values[k + 2];
		}
	}
	
	/* Encode stats, spells and enhanced items as a '^'-separated hex code. */
	String buildChecksum() {
		// Each group packs four state bytes into one int, XORs it with a constant and appends it
		// as hex; the first group holds the four base stats.
		String c = Integer.toHexString((1001
				^ ((state[6] << 24) | (state[7] << 16) | (state[8] << 8)
				| state[9])));
		
		// j runs 26, 30, 34, 38, so each of the four groups covers two spell id and level pairs,
		// with key 1002 + i.
		for(int i = 0; i < 8; i += 2) {
			int j = 26 + i * 2;
			c += '^' + Integer.toHexString(1002 + i
					^ ((state[j] << 24) | (state[j + 1] << 16)
					| (state[j + 2] << 8) | state[j + 3]));
		}
		
		for(int i = 0; i < 24; ++i) {
			int cur = 46 + i * 6;
			// Only single, enhanced items are encoded.
			if(state[cur + 1] != 1 || state[cur + 4] <= 0)
				continue;
			
			c += '^' + Integer.toHexString(1200
					^ ((state[cur] << 24) | (state[cur + 2] << 16)
					| (state[cur + 3] << 8) | state[cur + 4]));
		}
		
		return c;
	}
	
	/** Respawn the player at the stored position, halving points, money
		and item stacks. */
	void finishDeath() {
		values[15] = 200;
		// state[11] is -1 only while the death message shows.
		state[11] = -1;
		owner.showMessage(owner.texts[18], getLastFrame());
		state[11] = 0;
		values[5] = values[7];
		// cellToScreen writes into values from the saved cell in state[2] and state[3], which also
		// becomes the current cell in state[0] and state[1].
		game.cellToScreen(state[2], state[3], values);
		state[0] = state[2];
		state[1] = state[3];
		values[9] >>= 1;
		values[10] >>= 1;
		
		for(int i = 0; i < 24; ++i) {
			int cur = i * 6 + 46;
			// Items of kind 7 and above are never reduced.
			if(owner.readPackedField(game.items, state[cur] & 127, 1, null) >= 7)
				continue;
			
			if(state[cur + 1] > 1 || game.randomInt(10) <= 5)
				adjustCount(cur, -(state[cur + 1] >> 1));
		}
		
		values[11] = 0;
		values[14] >>= 1;
		setAction(state[12], 0);
		game.scrollTo(values[0], values[1], false, false);
		owner.handleInput(true);
		game.dirty = 127;
	}
	
	/** Checks whether a specified item can be added to the inventory (or, for
		index 0, whether the money suffices).  If the requester indicates
		"apply", then changes the count by the specified amount, moving the
		item to the first slot. */
	boolean trySlot(int index, int count, boolean flag) {
		int free;
		int target;
		if(index != 0) {
			index--;
			int kind = owner.readPackedField(game.items, index, 1, null);
			int avail = -1;
			free = -1;
			
			/* Scan inventory for item and a free slot. */
			for(int i = 0; i < 24; ++i) {
				// Offsets start at 46, so a target of -1 from either scan means no slot, caught by
				// the target check below.
				int cur = 46 + i * 6;
				if(state[cur + 1] == 0) {
					if(free < 0)
						free = cur;
				} else if((kind < 4 || kind > 7)
						&& (state[cur] & 127) == index) {
					avail = cur;
					break;
				}
			}
			
			target = (avail >= 0) ? avail : free;
			if(target <= 0)
				return false;
			else if(!flag)
				return (state[target + 1] + count >= 0);
			
			/* Add to inventory. */
			if(count > 0)
				state[target + 1] += count;
			else
				adjustCount(target, count);
			
			if(state[target + 1] > 0) {
				if(state[target + 1] > 99)
					state[target + 1] = 99;
				
				state[target] = (byte)index;
				if(target > 46) {
					byte[] item = new byte[] {
						state[target], state[target + 1], state[target + 2],
						state[target + 3], state[target + 4], state[target + 5]
					};
					
					// The slots before the target move down one place and the item goes to offset
					// 46, so the last item changed comes first and any earlier slot indices become
					// stale.
					for(int i = target; i > 46; i -= 6)
						for(int j = 0; j < 6; ++j)
							state[i + j] = state[i + j - 6];
					for(int i = 0; i < 6; ++i)
						state[46 + i] = item[i];
				}
			}
		} else {
			free = values[14] + count;
			if(free < 0)
				return false;
			else if(flag)
				values[14] = (short)Math.min(values[14] + count, 30000);
		}
		return true;
	}
	
	/* Raise a base stat (0-3), learn or level a spell (4-12), or otherwise
	   set the protection timer. */
	void applyEffect(int effect, int amount) {
		if(effect < 0)
			return;
		else if(effect < 4) {
			effect += 6;
			state[effect] = (byte)Math.min(state[effect] + amount, 99);
			setStats(state[5], 0, 0, state[23] != 0, false);
		} else if(effect <= 12) {
			effect -= 4;
			int i = 0;
			
			// Takes the first slot that is empty or already holds the spell; if all eight hold
			// other spells, i stays at the last slot, 40, which then receives it.
			for(int slot = 0; slot < 8; ++slot) {
				i = 26 + slot * 2;
				if(state[i + 1] <= 0 || state[i] == effect)
					break;
			}
			
			state[i + 1] += amount;
			state[i] = (byte)effect;
		} else
			values[15] = (short)amount;
	}
	
	private void tryLaunch(int slot) {
		// Shortcut launches start the state[19] blink countdown, cleared again if the cast fails.
		if(slot < 2)
			state[19] = 4;
		// Shortcut values are slot index plus one, so after doubling, offset + 24 lands on the
		// spell pair: shortcut value 1 reads state[26] and state[27].
		int offset = (slot < 2) ? state[24 + slot] : slot - 1;
		offset <<= 1;
		byte spell = state[offset + 24];
		byte count = state[offset + 25];
		if(count <= 0) {
			state[19] = 0;
			return;
		}
		
		// The cost grows with the spell level and is paid from values[6].
		int cost = game.computeStat(spell, count, 3);
		if(cost > values[6]) {
			state[19] = 0;
			return;
		}
		
		game.playSound(1);
		game.dirty |= 4;
		values[6] -= cost;
		setAction(state[13], 5);
		state[18] = (byte)spell;
		// Uses the facing in state[13] to pick the spell's frames.
		altFrames = frames[resolveSlot(spell, state[13])];
	}
	
	/* Process player input */
	void onInput(int key, boolean end) {
		if(key == 0) {
			// When input ends, any action other than 0 returns to action 0 in the current facing.
			if(end && state[14] != 0)
				setAction(state[13], 0);
		} else {
			int t = -1;
			switch(key) {
			/* Shortcuts to set facing or attack in a particular direction. */
			case -3: t = 3; break;
			case -2: t = 0; break;
			case -4: t = 1; break;
			case -1: t = 2; break;
			
			/* Launch the spells assigned to the shortcut slots. */
			case GameCanvas.KEY_NUM1:
				tryLaunch(0);
				break;
				
			case GameCanvas.KEY_NUM2:
				tryLaunch(1);
				break;
			
			/* Start action 2 in the current facing. */
			case GameCanvas.KEY_NUM3:
			case GameCanvas.KEY_NUM5:
				setAction(state[13], 2);
				owner.handleInput(true);
				break;
			}
			
			if(t >= 0) {
				// The first press in a new direction only turns, keeping the action; a press in
				// the current facing starts action 1.
				if(state[13] != t)
					setAction(t, state[14]);
				else if(state[14] != 1) {
					setAction(t, 1);
					state[10] = 1;
					game.dirty |= 1;
				}
			}
		}
	}
	
	boolean update(int event, int key) {
		if(values[15] > 0)
			--values[15];
		// The blink countdown only advances every third tick of counter 0.
		if(game.counters[0] % 3 == 1 && state[19] > 0) {
			game.dirty |= 4;
			--state[19];
		}
		return super.update(event, key);
	}
	
	void paint(Graphics g, short[] clip) {
		super.paint(g, clip);
		if(values[15] > 0 && frames != null) {
			int x = values[0] + game.view[6] - 4;
			int y = values[1] + game.view[7] - 20;
			// The marker bobs up to 2 pixels as the timer counts down.
			y -= values[15] % 3;
			owner.drawFrameList(g, frames[frames.length - 2], x, y, 15, -1, clip);
		}
	}
	
	void drawStatus(Graphics g, Unit enemy, boolean substat) {
		if(frames == null)
			return;
		final int[] bar = frames[frames.length - 2];
		int screenWidth = GameCanvas.screenWidth;
		int screenHeight = GameCanvas.screenHeight;
		// The enemy panel is at most 30 pixels wide and narrower on small screens.
		int width = screenWidth - 109;
		if(width > 30)
			width = 30;
		
		owner.drawFrameList(g, bar, 0, screenHeight, 0, -1, null);
		g.setColor(0x663300);
		g.fillRect(screenWidth - width - 16, screenHeight - 25,
				width + 13, 22);
		
		short[] bounds = new short[] {0, 0, 0, 0};
		for(int i = 1; i < 3; ++i) {
			owner.computeFrameBounds(0, screenHeight, bar[i], bounds);
			// Bar height scales with current over maximum: values[5] of 30 out of values[7] of 60
			// over a 20-pixel frame draws 10 pixels from the bottom. values[7] and values[8] must
			// not be zero.
			int hgt = values[i + 4] * (bounds[3] - bounds[1]) / values[i + 6];
			if(hgt <= 0)
				continue;
			
			bounds[1] = (short)(bounds[3] - hgt);
			owner.drawFrameList(g, bar, 0, screenHeight, i, -1, bounds);
		}
		
		if(substat) {
			g.fillRect(39, screenHeight - 25,
					screenWidth - 45 - width, 22);
			for(int i = 39; i < screenWidth - 4; i += 39)
				owner.drawFrameList(g, bar, i, screenHeight, 3, -1, null);
			owner.drawFrameList(g, bar, screenWidth, screenHeight, 4, -1, null);
			owner.computeFrameBounds(0, screenHeight, bar[5], bounds);
			int x = bounds[0] + 1;
			owner.drawBox(x, screenHeight - 24, 52, 10, g, 0, 0x663300);
			owner.drawBox(x, screenHeight - 13, 25, 10, g, 0, 0x663300);
			owner.drawBox(x + 27, screenHeight - 13, 25, 10, g, 0, 0x663300);
			owner.drawDigits(g, x + 8, screenHeight - 23, "" + state[5], false, null);
			// Experience fill is out of 30 pixels, relative to the level-up threshold.
			int progress = 30 * values[11] / values[13];
			drawBar(g, x + 21, screenHeight - 23, 30, 8, progress, 0xb019, 0xedb200, 40);
			owner.drawDigits(g, x + 8, screenHeight - 12, "" + getStat(0), false, null);
			owner.drawDigits(g, x + 35, screenHeight - 12, "" + getStat(1), false, null);
			owner.drawFrameList(g, bar, 0, screenHeight, 5, -1, null);
		}
		
		if(enemy != null) {
			int x = screenWidth - width - 6;
			int y = screenHeight - 24;
			owner.drawFrameList(g, bar, x - 1, y, 6, -1, null);
			int hgt = Math.max(enemy.values[7], enemy.values[8]);
			owner.drawBox(x, y, width + 2, 12, g, 0, 0x663300);
			// The first nw pixels take the grey top color, so the grey part grows from the left as
			// the enemy loses values[5] or values[6]; both bars share one scale.
			drawBar(g, x + 1, y + 1, width, 5, width - enemy.values[5] * width / hgt,
					0xff4f00, 0x3f3f3f, 70);
			drawBar(g, x + 1, y + 6, width, 5, width - enemy.values[6] * width / hgt,
					0x4fff, 0x3f3f3f, 70);
		}
		
		int[] frameSet = owner.frameSets[bar[7] & 0x7fffffff];
		for(int i = 0; i < frameSet.length && i < 2; ++i) {
			int cur = state[24 + i] << 1;
			byte spell = state[cur + 24];
			// The shortcut icon of the spell last cast blinks while state[19] counts down.
			if(spell == state[18] && state[19] % 2 == 1)
				continue;
			
			byte count = state[cur + 25];
			if(count <= 0 || values[6] < game.computeStat(spell, count, 3))
				continue;
			
			int frame = resolveSlot(spell, 0);
			// Bits 20 to 30 of the spell frame's first entry are copied into the same bits of the
			// shortcut slot's entry in a shared owner.frameSets array, keeping its low 20 bits, so
			// the HUD frame shows that spell's image.
			frame = frames[frame][0] & 0x7fffffff;
			int mask = owner.frameSets[frame][0];
			mask = mask >> 20;
			mask = mask & 2047;
			frameSet[i] = frameSet[i] & 1048575;
			mask = mask << 20;
			frameSet[i] = frameSet[i] | mask;
			owner.drawFrameList(g, bar, 0, screenHeight, 7, i, null);
		}
	}
	
	private void drawBar(Graphics g, int x, int y, int w, int h, int nw, int bot,
			int top, int dark) {
		// The bar is drawn as ceil(h/2) nested layers, each 1 pixel shorter at top and bottom with
		// its tint shifted by dark; h = 5 gives heights 5, 3 and 1.
		int dist = -dark * 2;
		int erode = h + 1 >> 1;
		
		if(nw > 0) {
			for(int j = 0; j < erode; ++j) {
				owner.setTintColor(g, top, dist);
				g.fillRect(x, y + j, nw, h - j * 2);
				dist += dark;
			}
			dist = -dark * 2;
			x += nw;
			w -= nw;
		}
		for(int j = 0; j < erode; ++j) {
			owner.setTintColor(g, bot, dist);
			g.fillRect(x, y + j, w, h - j * 2);
			dist += dark;
		}
	}
	
	/* Get the level of a known spell, or 0 if it is not known. */
	int getSpellLevel(int spell) {
		for(int i = 0; i < 8; ++i)
			if(state[26 + i * 2] == spell)
				return state[27 + i * 2];
		return 0;
	}
	
	/* Add stat gains from items to the base value. */
	void recover(boolean full) {
		int[] totals = new int[] {0, 0, 0, 0};
		// A full recover is forced while either current value is below its maximum, and equipped
		// bonuses 2 and 3 are added before the base class runs.
		full |= (values[5] < values[7] || values[6] < values[8]);
		sumStats(totals);
		values[5] += totals[2];
		values[6] += totals[3];
		super.recover(full);
	}
	
	/* Get a statistic including the bonuses of equipped items; stat 4 is -1
	   while the protection timer runs. */
	int getStat(int sel) {
		// sel must be 0 to 4; 0 to 3 add the equipped item totals.
		if(sel == 4)
			return (values[15] > 0) ? -1 : 0;
		int base = super.getStat(sel);
		
		int[] totals = new int[] {0, 0, 0, 0};
		sumStats(totals);
		return base + totals[sel];
	}
}
