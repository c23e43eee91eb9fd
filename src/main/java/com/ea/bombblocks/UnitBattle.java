/*
 * Simulates a board of up to 60 rectangular units in fixed point. Each updateUnits tick moves
 * mobile units under gravity and finds nearby units through a 2x2 grid of per-cell unit bitmasks.
 * It snaps and damps colliding units, then hands contacts to type-specific reactions such as
 * explosions, paired teleports, bounces, damage and mutual removal. All state is static, held in
 * parallel arrays indexed by slot, with previous position, position, speed, size and link for each
 * axis packed into cellData. Slots are filled with addUnit and counted by unitCount before
 * initBoard prepares them; startBattle, repeated updateUnits calls and isBattleOver then run one
 * battle, and drawUnits renders the slots.
 */
package com.ea.bombblocks;

import javax.microedition.lcdui.Graphics;

public final class UnitBattle {
	/**
	 * gravity is the per-tick fall acceleration and the limit at or below which damped vertical
	 * speeds are cut to zero. stopDistance is derived from it, and its sign decides which
	 * overlapping unit initBoard keeps as a support.
	 */
	static final short gravity = GameResources.ratioToFixed(0, 10);
	/**
	 * Scales stepSize into launchSpeed, the speed at which types 5 to 8 start moving when
	 * triggered.
	 */
	private static short launchSpeedRatio = GameResources.ratioToFixed(0, 26);
	/**
	 * Speed multipliers. transferDamping applies to speed handed between moving units and
	 * reboundDamping to a speed turned back against a unit that cannot take it. staticHitDamping
	 * and mixedHitDamping apply to attacking hits in applyContact and pushUnit, and bounceDamping
	 * to the reflection off type 31.
	 */
	private static short transferDamping = GameResources.ratioToFixed(0, 85);
	private static short reboundDamping = GameResources.ratioToFixed(0, 70);
	private static short mixedHitDamping = GameResources.ratioToFixed(0, 75);
	private static short staticHitDamping = GameResources.ratioToFixed(0, 90);
	private static short bounceDamping = GameResources.ratioToFixed(0, 95);
	/**
	 * A horizontal speed at or below this lets a nearly stopped falling unit be pulled onto its
	 * support, and engaged units that slow below it are set moving at exactly this speed.
	 */
	private static short engageThreshold = GameResources.ratioToFixed(0, 10);
	/**
	 * minX, minY, cellMaxX and cellMaxY form the rectangle a moved unit must still overlap to stay
	 * on the board; cellMaxX and cellMaxY serve as its width and height, not as a far corner.
	 */
	private static short minX = (short) GameResources.QUARTER;
	private static short minY = (short) GameResources.QUARTER;
	static short cellMaxX = (short) (GameEngine.centerX - GameResources.HALF);
	static short cellMaxY = (short) (GameEngine.centerY - GameResources.HALF);
	/**
	 * maxDistance and stepSize are both ONE - 1. tryMoveUnit cuts any speed reaching maxDistance
	 * to stepSize, so a unit moves less than ONE per tick on each axis; stepSize is also the full
	 * explosion strength.
	 */
	private static short maxDistance = GameResources.ONE - 1;
	/**
	 * This is 3/8 of gravity built from shifts: 80 gives 20 + 10 = 30.
	 */
	private static short stopDistance = (short) Math
			.abs((gravity >> 2) + (gravity >> 3));

	private static short stepSize = maxDistance;

	/**
	 * Computed once when the class loads, from the stepSize at that time.
	 */
	private static short launchSpeed = GameResources.fixedMultiply(
			stepSize, launchSpeedRatio);
	/**
	 * Added to vertical speed every tick for falling units without a resting support; also the
	 * vertical push given to a reactive unit landed on and the lift a type 10 magnet subtracts.
	 */
	private static short fallAcceleration = gravity;
	/**
	 * Set by initBoard from the level's animation length; a counting type 15 explodes once its
	 * state exceeds this value.
	 */
	private static short reloadTime = 0;

	/**
	 * With shiftBits 1 the board splits into cellCols = 2 columns and 2 rows, so cellWords = 4
	 * cells. cellMask holds one long per cell with bit n set for slot n, which fits because slots
	 * stop at 59.
	 */
	private static byte shiftBits = 1;
	/**
	 * Extents passed to fillReachable when mapping a rectangle to grid columns and rows.
	 */
	private static short boardWidth = GameEngine.centerX;
	private static short boardHeight = GameEngine.centerY;

	/**
	 * Number of slots in use; addUnit does not change it and removeUnit does not lower it, removed
	 * slots staying in place with type -1.
	 */
	static byte unitCount = 0;
	/**
	 * Type per slot, with -1 for a removed unit; it selects flags in loadUnitFlags and the
	 * behaviour in triggerUnit and hitUnit.
	 */
	static byte[] unitType = new byte[60];
	/**
	 * While positive, a unit skips movement and, apart from types 15, 29, 30, 31 and 32, ignores
	 * hits and triggers.
	 */
	static byte[] unitCooldown = new byte[60];
	/**
	 * State -4 is a settled pinned unit, -3 a pinned unit in a teleport and -2 idle. Values above
	 * -2 count up by one each tick.
	 */
	static byte[] unitState = new byte[60];

	/**
	 * Neighbours found for the unit being updated in updateUnits; resolveCollision reads the same
	 * list.
	 */
	private static byte targetCount = 0;
	private static byte[] targetList = new byte[18];

	private static byte cellCols = (byte) (1 << shiftBits);
	private static byte cellWords = (byte) (1 << (shiftBits << 1));

	/**
	 * Grid cells registered by initBoard for each unit, stored in the unit's own block of
	 * cellWords bytes starting at unit * cellWords.
	 */
	private static byte[] cellCount = new byte[60];
	private static byte[] unitCells = new byte[60 * cellWords];
	private static long[] cellMask = new long[cellWords];

	/**
	 * Scratch outputs of fillReachable, one entry per covered column or row.
	 */
	private static byte[] xSpan = new byte[cellCols];
	private static byte[] ySpan = new byte[cellCols];

	/**
	 * One flag per slot per property, filled from typeHasFlag by loadUnitFlags; removeUnit clears
	 * most of them.
	 */
	private static boolean[] isMobile = new boolean[60];
	private static boolean[] canAttack = new boolean[60];
	private static boolean[] canFall = new boolean[60];
	private static boolean[] isSupport = new boolean[60];
	private static boolean[] isActive = new boolean[60];
	private static boolean[] isReactive = new boolean[60];
	private static boolean[] isPinned = new boolean[60];
	private static boolean[] isCover = new boolean[60];
	private static boolean[] isMagnet = new boolean[60];
	private static boolean[] isEngaged = new boolean[60];

	/**
	 * 60 slots times 10 shorts each; getCell shows how an index is formed.
	 */
	static short cellDataLength = 600;
	// per unit: 5 fields (previous position, position, speed, size, link), each for x and y
	static short[] cellData = new short[cellDataLength];

	/**
	 * Two contact counters per slot, one per axis; contactSlots holds four partners for each
	 * counter.
	 */
	private static short cellLimit = 120;
	private static byte[] contactCount = new byte[cellLimit];
	private static byte[] contactSlots = new byte[cellLimit << 2];

	/**
	 * Shared result buffer returned by computeOffsets.
	 */
	private static int[] scratchPair = new int[2];
	/**
	 * Type 9 units waiting to explode inside explode. Each unit is queued at most once through
	 * queuedMask, so queued stays at most 60 and the read at chainQueue[queued] stays inside the
	 * 61 entries.
	 */
	private static byte[] chainQueue = new byte[61];
	/**
	 * Scratch lists for one explode step: candidates to push or hit, and cover units that can
	 * shield diagonal candidates.
	 */
	private static byte[] candidateList = new byte[36];
	private static byte[] blockList = new byte[18];

	/**
	 * Cover rectangles from one explode step, already stretched toward the outer ring; the outer
	 * pass tests candidates against them.
	 */
	private static short[] coverLeft = new short[36];
	private static short[] coverWidth = new short[36];
	private static short[] coverTop = new short[36];
	private static short[] coverHeight = new short[36];

	/**
	 * battleActive runs from startBattle until isBattleOver first reports true; battleOver holds
	 * the result of the latest updateUnits.
	 */
	private static boolean battleActive = false;
	private static boolean battleOver = false;

	/**
	 * tickCounter counts toward the 675-tick limit, stalledTicks counts ticks in which every unit
	 * settled, and removeUnit resets both.
	 */
	private static short tickCounter = 0;
	private static byte stalledTicks = 0;

	/**
	 * One simulation tick, with slots processed in index order, so later units see positions and
	 * speeds already changed this tick by earlier ones and by the reactions they caused. Each unit
	 * gets its magnet effect, then movement and collision handling when its cooldown is zero or
	 * below, or one cooldown step otherwise. Engaged drift and state counting follow, and the
	 * end-of-battle test runs after the loop.
	 */
	public static final void updateUnits() {
		// Starts true and any unsettled unit clears it below; outside a battle nothing clears it,
		// so it stays true.
		battleOver = true;

		// Contact slots are rebuilt every tick. Each unit has one count per axis and up to four
		// partners per axis, stored at unit * 8 + slot * 2 + axis in contactSlots.
		for (int slot = cellLimit - 1; slot >= 0; slot--)
			contactCount[slot] = 0;

		for (int unit = 0; unit < unitCount; unit++) {
			int cooldown = unitCooldown[unit];
			// Magnets act before the cooldown test, so they work every tick even while cooling
			// down.
			if (true == isMagnet[unit])
				applyMagnet(unit, false);

			if (0 >= cooldown) {
				// Pinned units never move here; they only try to leave teleport state -3.
				if (true == isPinned[unit]) trySettle(unit, true);
				else if (true == isMobile[unit]) {
					// accelY stays 0 for units that cannot fall, so they keep their speed under
					// only the stop and clamp rules of tryMoveUnit.
					short accelY = 0;

					if (true == canFall[unit]) {
						// Gravity is zero while the unit rests on a non-pinned support: vertical
						// speed zero, above the support, touching it vertically and overlapping it
						// horizontally. Otherwise fallAcceleration is added to vertical speed
						// every tick.
						short support = getCell(1, unit, 4);
						accelY = -1 != support && false == isPinned[support]
								&& getCell(1, unit, 2) == 0
								&& getCell(1, unit, 1) < getCell(1, support, 1)
								&& true == overlapsOnAxis(1, unit, support, true, 1)
								&& true == overlapsOnAxis(0, unit, support, false, 1) ? 0
								: fallAcceleration;
					}

					// The single | evaluates both moves, so the y step runs even when x changed.
					// Only a unit whose position changed goes on to removal and collision work, so
					// a resting unit never clears battleOver.
					if (true == (tryMoveUnit(0, unit, 0) | tryMoveUnit(1, unit,
							accelY))) {
						boolean removed;

						// The unit is kept when it can fall and is at y <= 0, or when it still
						// overlaps the rectangle at (minX, minY) with width cellMaxX and height
						// cellMaxY. Otherwise it is removed with quiet set.
						if (false != canFall[unit] && getCell(1, unit, 1) <= 0
								|| false != overlapsBothAt(minY, minX, cellMaxX,
										cellMaxY, unit, false, 1)) {
							removed = false;
						} else {
							removeUnit(unit, true);
							removed = true;
						}

						if (false == removed) {
							// Targets are searched in a ring ONE wider than the unit on every
							// side, and buildCellMask also registers the unit in the cells of that
							// ring.
							int top = getCell(1, unit, 1) - GameResources.ONE;
							int left = getCell(0, unit, 1) - GameResources.ONE;
							int width = getCell(0, unit, 3) + GameResources.TWO;
							int height = getCell(1, unit, 3) + GameResources.TWO;

							long nearMask = buildCellMask(unit, top, left, width, height);
							targetCount = 0;

							// Bit 0 of nearMask belongs to the current other because the mask
							// shifts once per slot. Removed slots and units with cooldown above 1
							// are not targets.
							for (int other = 0; other < unitCount; ++other) {
								if (1L == (nearMask & 1L) && unitType[other] != -1
										&& 1 >= unitCooldown[other]
										&& true == overlapsBothAt(top, left, width,
												height, other, false, 1))
									targetList[targetCount++] = (byte) other;

								nearMask >>= 1;
							}

							if (targetCount > 0) {
								// A true result means a contact was resolved and the unit may
								// still overlap another target, so one more pass runs; a pinned
								// reactive target makes it return false.
								if (true == resolveCollision(unit)) resolveCollision(unit);

								// A horizontally moving attacker checks every target it touches
								// vertically and overlaps horizontally, for damping and for a
								// change of support.
								if (true == canAttack[unit]) {
									short speedX = getCell(0, unit, 2);
									if (0 != speedX) {
										short unitY = getCell(1, unit, 1);
										short unitX = getCell(0, unit, 1);
										short unitW = getCell(0, unit, 3);
										short unitH = getCell(1, unit, 3);

										for (int t = 0; t < targetCount; ++t) {
											byte target = targetList[t];

											if (true == overlapsOnAxisAt(1, unitY, unitH,
													target, true, 1)
													&& true == overlapsOnAxisAt(0, unitX,
															unitW, target, false, 1)) {
												// Mode 2 damps only this unit's horizontal speed: by
												// staticHitDamping against a target that is not
												// mobile, by transferDamping otherwise.
												if (true == canAttack[target])
													applyContact(0, unit, target, 2);

												short support = getCell(1, unit, 4);
												short targetY = getCell(1, target, 1);

												// When the unit is above the target and has moved
												// past the current support's x in its direction of
												// travel, or has no support, the target becomes the
												// new support.
												if (target != support && unitY < targetY) {
													// With no support, supportX is 0, but the -1 test in
													// the next condition decides first.
													short supportX = -1 == support ? 0 : getCell(0, support, 1);
													if (-1 == support || speedX < 0 && unitX < supportX
															|| speedX > 0 && unitX > supportX) {
														setCell(1, unit, 4, target);

														byte targetType = unitType[target];
														if (true == isReactive[target]
																&& targetType != 32
																&& false == isEngaged[target]) {
															// Types 18, 19 and 23 go to triggerUnit, which pairs
															// them. Other reactive units get hitUnit with a
															// vertical push of fallAcceleration.
															if (targetType != 18
																	&& targetType != 19
																	&& targetType != 23)
																hitUnit(unit, target, 1,
																		fallAcceleration, 0, 0);
															else triggerUnit(unit, target);
														}
													}
												}
											}
										}
									}
								}

								// A nearly stopped falling unit is drawn flush onto a support that
								// overlaps it horizontally by more than 0 and less than EIGHTH,
								// when that support can attack or this unit is engaged.
								if (Math.abs(getCell(0, unit, 2)) <= engageThreshold) {
									if (true == canFall[unit]) {
										short support = getCell(1, unit, 4);

										if (-1 != support) {
											short unitY = getCell(1, unit, 1);
											short unitX = getCell(0, unit, 1);
											short unitH = getCell(1, unit, 3);
											int gap;

											if ((true == isEngaged[unit] || true == canAttack[support])
													&& true == overlapsOnAxisAt(1, unitY, unitH,
															support, true, 1)
													&& (gap = gapBetween(0, unit, support,
															false)) > 0
													&& gap < GameResources.EIGHTH) {
												short speedX = getCell(0, unit, 2);
												short supportX = getCell(0, support, 1);

												// The snap happens when the unit stands still or
												// sits past the support's x in its direction of
												// travel. For example, speedX < 0 with unitX below
												// supportX qualifies.
												if (speedX == 0
														|| speedX < 0 && unitX < supportX
														|| speedX > 0 && unitX > supportX) {
													applyContact(0, unit, support, 1);

													byte landing = -1;
													// Positions are read again because mode 1 has just
													// moved the unit beside the support.
													short newY = getCell(1, unit, 1);
													short newX = getCell(0, unit, 1);
													short newW = getCell(0, unit, 3);
													short newH = getCell(1, unit, 3);

													for (int t = 0; t < targetCount; ++t) {
														byte target = targetList[t];

														if (true == overlapsBothAt(newY, newX,
																newW, newH, target, false, 1)) {
															landing = target;
															break;
														}
													}

													// The unit is then snapped flush to the first target
													// it still overlaps, so it does not stay inside a
													// neighbour after the first snap.
													if (-1 != landing)
														applyContact(0, unit, landing, 1);
												}
											}
										}
									}
								}
							}

							if (true == battleActive) {
								boolean settled = false;

								// A unit is settled when it did not move this tick, is engaged, or
								// (if it can fall) touches an engaged or magnet target. One unsettled
								// unit keeps battleOver false.
								if (getCell(0, unit, 0) == getCell(0, unit, 1)
										&& getCell(1, unit, 0) == getCell(1, unit, 1)
										|| true == isEngaged[unit]) {
									settled = true;
								} else if (true == canFall[unit]) {
									for (int t = targetCount - 1; t >= 0; --t) {
										byte target = targetList[t];

										if (true == isEngaged[target]
												|| true == isMagnet[target]) {
											settled = true;
											break;
										}
									}
								}

								if (false == settled) battleOver = false;
							}
						}
					}
				}
			} else {
				// A cooling unit neither moves nor clears battleOver.
				cooldown--;
				unitCooldown[unit] = (byte) cooldown;

				// The cooldown of 9 set in teleport counts down here. While it is still 4 or
				// more, teleport(-1) moves the linked unit: halfway each tick above 4, and to
				// the exit at exactly 4.
				if (cooldown >= 4 && isPinned[unit]) teleport(-1, unit);
			}

			// An engaged unit that has nearly stopped with no vertical speed is set moving at
			// engageThreshold. It keeps the sign of its speed, with 0 counting as positive, unless
			// it overlaps its x-link unit, in which case it heads away from that unit.
			if (true == isEngaged[unit]) {
				short speedX = getCell(0, unit, 2);
				short speedY = getCell(1, unit, 2);

				if (Math.abs(speedX) < engageThreshold && speedY == 0) {
					short partner = getCell(0, unit, 4);
					int direction;
					if (speedX >= 0) direction = 1;
					else direction = -1;

					if (-1 != partner && true == overlapsOnAxis(0, unit, partner, true, 1)) {
						if (getCell(0, unit, 1) > getCell(0, partner, 1)) direction = 1;
						else direction = -1;
					}

					setCell(0, unit, 2, direction * engageThreshold);
				}
			}

			// States -2, -3 and -4 hold; higher values count up. A type 15 counts from -1 after
			// its fuse starts. With reloadTime 20 it explodes on the tick its state becomes 21,
			// then returns to -2.
			byte state = unitState[unit];
			if (-2 < state) {
				int nextState = state + 1;
				unitState[unit] = (byte) nextState;

				switch (unitType[unit]) {
				case 15:
					if (reloadTime >= nextState) break;
					triggerUnit(-1, unit);
					unitState[unit] = -2;
					break;
				default:
					break;
				}
			}
		}

		// After more than 30 settled ticks the battle ends unless a type 15 fuse is counting,
		// which restarts that count; otherwise it ends once tickCounter reaches 675. An unsettled
		// tick does not clear stalledTicks; only removeUnit or a running fuse does.
		if (true == battleActive) {
			boolean over;
			if (stalledTicks > 30) {
				over = true;
				for (int unit = 0; unit < unitCount; ++unit)
					if (unitType[unit] == 15 && unitState[unit] > -2) {
						stalledTicks = 0;
						over = false;
						break;
					}
			} else {
				if (true == battleOver) ++stalledTicks;
				over = 675 <= ++tickCounter;
			}
			battleOver = over;
		}
	}

	/**
	 * Draws every slot below unitCount in index order, passing its type, current position and
	 * state to GameEngine.drawSpriteFrame together with the caller's region and scroll arguments.
	 */
	public static final void drawUnits(Graphics g, int regX, int regY,
			int regW, int regH, int scrX, int scrY) {
		for (int i = 0; i < unitCount; i++)
			GameEngine.drawSpriteFrame(g, regX, regY, regW, regH, scrX, scrY,
					unitType[i], getCell(0, i, 1), getCell(1, i, 1), unitState[i]);
	}

	/**
	 * True while any unit has the isActive flag (types 1 to 4, 18, 19, 20 and 33); removeUnit
	 * clears the flag, so removed units never count.
	 */
	public static final boolean anyActive() {
		for (int i = 0; i < unitCount; i++)
			if (true == isActive[i]) return true;
		return false;
	}

	/**
	 * Fills one slot: previous and current position (x, y), zero speed, size (width, height) and
	 * both links -1; slots 60 and above are ignored. Flags, cooldown, state and grid cells are set
	 * later by initBoard.
	 */
	public static final void addUnit(int type, int unit, int x, int y, int width,
			int height) {
		if (60 > unit) {
			unitType[unit] = (byte) type;
			setCell(0, unit, 1, x);
			setCell(1, unit, 1, y);
			setCell(0, unit, 0, x);
			setCell(1, unit, 0, y);
			setCell(0, unit, 2, 0);
			setCell(1, unit, 2, 0);
			setCell(0, unit, 3, width);
			setCell(1, unit, 3, height);
			setCell(0, unit, 4, -1);
			setCell(1, unit, 4, -1);
		}
	}

	/**
	 * Prepares a level after all addUnit calls, and reads unitCount, so that must already count
	 * the filled slots. It reorders slots, loads flags, resets cooldown and state, picks supports,
	 * pairs pinned units and registers grid cells.
	 */
	public static final void initBoard() {
		for (int word = cellWords - 1; word >= 0; --word)
			cellMask[word] = 0L;
		for (int unit = 59; unit >= 0; --unit)
			cellCount[unit] = 0;

		// The fuse length for type 15 units comes from the level's animation length.
		reloadTime = GameResources.getAnimLength(GameEngine.levelId);

		int front = 0;
		int back = unitCount - 1;

		for (int unit = 0; unit <= back; unit++) {
			// Types 16 and 17 gather at the front and type 33 at the back; swapping stops once the
			// two ends meet, and a unit swapped in from the back is examined in turn. swapUnits
			// moves only type and cell data, so this has to run before loadUnitFlags.
			if (front < back) switch (unitType[unit]) {
			case 16:
			case 17:
				swapUnits(unit, front);
				front++;
				break;
			case 33:
				swapUnits(unit, back);
				back--;
				unit--;
				break;
			default:
				break;
			}
		}

		for (int unit = 0; unit < unitCount; unit++) {
			// Every type 31 starts as 32, the form that bounces a source at full stepSize.
			if (31 == unitType[unit]) unitType[unit] = 32;

			loadUnitFlags(unit);

			unitCooldown[unit] = 0;
			// Pinned units start at -4, which trySettle treats as settled; all others start idle
			// at -2.
			unitState[unit] = (byte) (isPinned[unit] ? -4 : -2);

			// A falling unit's y-link ends as one of the units it overlaps horizontally and
			// touches or overlaps vertically, whatever their type.
			if (true == canFall[unit]) for (int other = 0; other < unitCount; other++) {
				if (other == unit) continue;

				if (true == overlapsOnAxis(1, unit, other, true, 1)
						&& true == overlapsOnAxis(0, unit, other, false, 1)) {
					int support = getCell(1, unit, 4);
					if (-1 != support) {
						// Example with positive gravity: candidates at y 40 and then 60 leave 60,
						// and 60 then 40 also leave 60.
						short supportY = getCell(1, support, 1);
						short otherY = getCell(1, other, 1);
						// When several units overlap, the one kept depends on their y and the sign
						// of gravity.
						if (gravity < 0 && otherY < supportY
								|| gravity > 0 && otherY > supportY)
							support = other;
					} else support = other;
					setCell(1, unit, 4, support);
				}
			}

			// pair each pinned unit with the next one of the same type
			if (true == isPinned[unit] && getCell(0, unit, 4) == -1) {
				// The search stops at the first later unit of the same type; if that one already
				// has an x-link, this unit stays unpaired.
				int partner = unit + 1;
				byte type = unitType[unit];

				while (partner < unitCount && type != unitType[partner])
					partner++;

				if (partner < unitCount && -1 == getCell(0, partner, 4)) {
					setCell(0, unit, 4, partner);
					setCell(0, partner, 4, unit);
				}
			}

			// cellCount restarts at 0 and one byte of unitCells is used for each covered cell.
			cellCount[unit] = 0;
			long unitBit = 1L << unit;
			int top = getCell(1, unit, 1);
			int left = getCell(0, unit, 1);
			int width = getCell(0, unit, 3);
			int height = getCell(1, unit, 3);

			// Magnet units register cells for a rectangle ONE larger on each side, the same ring
			// that applyMagnet searches.
			if (true == isMagnet[unit]) {
				top -= GameResources.ONE;
				left -= GameResources.ONE;
				width += GameResources.TWO;
				height += GameResources.TWO;
			}

			// fillReachable lists the column and row indices the rectangle covers, and every
			// column-row pair becomes a registered cell.
			int columns = fillReachable(xSpan, left, width, 0, boardWidth);
			int rows = fillReachable(ySpan, top, height, 0, boardHeight);

			int base = unit * cellWords;

			for (int col = columns - 1; col >= 0; --col) {
				for (int row = rows - 1; row >= 0; --row) {
					// The cell index is column * cellCols + row, so 0 to 3 on the 2x2 grid. This
					// matches the cellWords masks and the cellWords slots each unit owns in
					// unitCells.
					int cell = xSpan[col] * cellCols + ySpan[row];

					unitCells[base + cellCount[unit]] = (byte) cell;
					++cellCount[unit];

					cellMask[cell] |= unitBit;
				}
			}
		}

		System.gc();
	}

	/**
	 * Loads every flag from the current type; flag 9 is never read. The type changes made
	 * elsewhere in this class (31 to 32, 10 to 11, 29 to 30) stay within pairs that share the same
	 * flags, so those need no reload.
	 */
	public static final void loadUnitFlags(int unit) {
		byte type = unitType[unit];
		isMobile[unit] = typeHasFlag(type, 0);
		canAttack[unit] = typeHasFlag(type, 1);
		canFall[unit] = typeHasFlag(type, 2);
		isSupport[unit] = typeHasFlag(type, 3);
		isActive[unit] = typeHasFlag(type, 4);
		isReactive[unit] = typeHasFlag(type, 5);
		isPinned[unit] = typeHasFlag(type, 6);
		isCover[unit] = typeHasFlag(type, 7);
		isMagnet[unit] = typeHasFlag(type, 8);
		isEngaged[unit] = typeHasFlag(type, 10);
	}

	/**
	 * Begins a battle with both end counters at zero; battleOver is cleared so the first
	 * isBattleOver call before an update returns false.
	 */
	public static final void startBattle() {
		battleActive = true;
		battleOver = false;
		stalledTicks = 0;
		tickCounter = 0;
	}

	/**
	 * The first true result also ends battleActive, so later updateUnits calls skip the end test.
	 */
	public static final boolean isBattleOver() {
		if (true == battleOver) battleActive = false;
		return battleOver;
	}

	/**
	 * Returns true for any unit not in teleport state -3. A unit in -3 goes back to -4 and returns
	 * true only when nothing overlaps it, including its y-link. When checkPartner is set, its
	 * x-link partner must settle as well.
	 */
	private static final boolean trySettle(int unit, boolean checkPartner) {
		if (unitState[unit] == -3) {
			short linked = getCell(1, unit, 4);

			// Still overlapping the unit that teleported keeps state -3.
			if (linked != -1 && true == overlapsBoth(unit, linked, false, 1)) return false;

			// Any other overlapping unit becomes the new y-link, and the next tick checks that
			// unit instead.
			int neighbor = findNeighbor(unit, -1, false);

			if (-1 != neighbor) {
				setCell(1, unit, 4, neighbor);
				return false;
			}

			short partner = getCell(0, unit, 4);

			// The partner is checked with checkPartner false, so the two calls never recurse into
			// each other.
			if (true == checkPartner && false == trySettle(partner, false)) return false;

			unitState[unit] = -4;
		}
		return true;
	}

	/**
	 * Advances one axis by speed plus accel and returns whether the position changed. A speed of
	 * size at most stopDistance becomes 0, and one reaching maxDistance is cut to stepSize with
	 * its sign kept.
	 */
	private static final boolean tryMoveUnit(int axis, int unit, int accel) {
		short position = getCell(axis, unit, 1);
		short speed = getCell(axis, unit, 2);

		// The previous position is saved before moving; entry tests and applyContact mode 1
		// compare against it.
		setCell(axis, unit, 0, position);
		int newSpeed = speed + accel;

		// Example with stopDistance 30: a speed of 25 and no accel becomes 0, so the unit stays
		// and false is returned.
		if (Math.abs(newSpeed) <= stopDistance) newSpeed = 0;
		else if (Math.abs(newSpeed) >= maxDistance) newSpeed = newSpeed < 0 ? -stepSize : stepSize;

		int newPosition = position + newSpeed;

		setCell(axis, unit, 1, newPosition);
		setCell(axis, unit, 2, newSpeed);

		return position != newPosition;
	}

	/**
	 * Registers unit's bit in every grid cell the rectangle covers and returns the bits of all
	 * other units registered in those cells. Only initBoard clears bits, so the mask can name
	 * units that have since left a cell, and every caller rechecks actual overlap.
	 */
	private static final long buildCellMask(int unit, int y, int x, int width,
			int height) {
		long unitBit = 1L << unit;
		long others = 0L;

		int columns = fillReachable(xSpan, x, width, 0, boardWidth);
		int rows = fillReachable(ySpan, y, height, 0, boardHeight);

		for (int col = columns - 1; col >= 0; --col)
			for (int row = rows - 1; row >= 0; --row) {
				int cell = xSpan[col] * cellCols + ySpan[row];

				others |= cellMask[cell];
				cellMask[cell] |= unitBit;
			}

		// Equals others with unit's own bit cleared: others 0b1011 with unit 1 give 0b1001.
		return ~(unitBit | ~others);
	}

	// writes the indices of the grid cells covered by [start, start + length) into out
	private static final int fillReachable(byte[] out, int start, int length,
			int first, int extent) {
		// Returns the count written. The first covered index is found by halving extent shiftBits
		// times and moving right whenever the range misses the left half; following indices are
		// added while the range still overlaps the next span. Example with extent 200 and span
		// 100: [150, 170) gives cell 1 only, and [80, 120) gives cells 0 and 1.
		int cell = 0;
		int offset = 0;
		int span = extent;

		for (int bit = shiftBits - 1; bit >= 0; --bit) {
			span >>= 1;
			if (false == rangesOverlap(start, offset, length, span)) {
				offset += span;
				cell += 1 << bit;
			}
		}

		int count = 0;
		do {
			out[count++] = (byte) cell++;
			offset += span;
		} while (true == rangesOverlap(start, offset, length, span) && extent > offset);

		return count;
	}

	/**
	 * Finds the target the unit has just entered most deeply and resolves that contact. depth is
	 * positive for an x entry and negative for a y entry, so bestDepth also carries the axis. A
	 * true result tells updateUnits to run one more pass.
	 */
	private static final boolean resolveCollision(int unit) {
		int bestDepth = 0;
		byte best = -1;
		byte tied = -1;

		for (int t = 0; t < targetCount; ++t) {
			byte target = targetList[t];

			short unitY = getCell(1, unit, 1);
			short unitX = getCell(0, unit, 1);
			short unitW = getCell(0, unit, 3);
			short unitH = getCell(1, unit, 3);
			short targetY = getCell(1, target, 1);
			short targetX = getCell(0, target, 1);
			short targetW = getCell(0, target, 3);
			short targetH = getCell(1, target, 3);

			int depth = 0;
			if (true == rectsOverlap(unitX, unitY, unitW, unitH, targetX, targetY,
					targetW, targetH)) {
				short lastY = getCell(1, unit, 0);
				short lastX = getCell(0, unit, 0);
				int lastDepthX = overlapDepth(lastX, unitW, targetX, targetW);
				int lastDepthY = overlapDepth(lastY, unitH, targetY, targetH);
				int depthX = overlapDepth(unitX, unitW, targetX, targetW);
				int depthY = overlapDepth(unitY, unitH, targetY, targetH);

				// An axis counts only when its overlap is new since the previous position.
				// Example: a unit of width 20 moving from x 70 to 90 toward a target at 105 of
				// width 30 has previous depth -15 and current depth 5, so depth is 5. A new y
				// overlap replaces it only if deeper.
				if (lastDepthX <= 0 && depthX > 0) depth = depthX;
				if (lastDepthY <= 0 && depthY > 0 && depthY > depth) depth = -depthY;
			}

			if (depth != 0) {
				// A tie needs the same signed depth, so the same axis too; tied holds the last
				// target whose depth equalled bestDepth when it was seen.
				if (Math.abs(depth) > Math.abs(bestDepth)) {
					bestDepth = depth;
					best = target;
				} else if (depth == bestDepth) tied = target;
			}
		}

		if (bestDepth != 0) {
			boolean keepGoing = true;
			int axis;
			if (bestDepth < 0) axis = 1;
			else axis = 0;
			boolean result;

			if (-1 != tied) {
				boolean handled;
				// Equal gaps on the entry axis mean both were hit together. Unless both are
				// pinned, unit is snapped against best and tied is recorded as a contact. Between
				// supports, speeds are shared, and sideways transfer applies to each neighbour
				// overlapping less than HALF on the other axis.
				if (gapBetween(axis, unit, best, false) == gapBetween(axis, unit,
						tied, false)) {
					int crossAxis;
					if (axis == 0) crossAxis = 1;
					else crossAxis = 0;

					if (false == isPinned[best] || false == isPinned[tied])
						pushUnit(axis, unit, best, tied, 1);
					if (true == isSupport[unit]
							&& (true == isSupport[best] || true == isSupport[tied])) {
						pushUnit(axis, unit, best, tied, 0);

						if (false == isReactive[unit]) {
							int gapBest = gapBetween(crossAxis, unit, best, false);
							int gapTied = gapBetween(crossAxis, unit, tied, false);

							if (gapBest < GameResources.HALF) {
								transferSideways(axis, crossAxis, unit, best);
								transferSideways(axis, crossAxis, best, unit);
							}

							if (gapTied < GameResources.HALF) {
								transferSideways(axis, crossAxis, unit, tied);
								transferSideways(axis, crossAxis, tied, unit);
							}
						}
					}

					handled = true;
				} else handled = false;

				result = handled;
				// With unequal gaps, the x entry is tried against best and then tied, and the
				// returned result comes from the y entry.
				if (false == result) {
					if (false == collideOnAxis(0, unit, best)) collideOnAxis(0, unit, tied);

					result = collideOnAxis(1, unit, best);
					if (false == result) result = collideOnAxis(1, unit, tied);
				}

				// Reactive targets are triggered with unit as source; a pinned one, which
				// teleports the unit, stops the extra pass.
				if (true == isReactive[tied]) {
					triggerUnit(unit, tied);
					if (true == isPinned[tied]) keepGoing = false;
				}
			} else result = collideOnAxis(axis, unit, best);

			if (true == isReactive[best]) {
				triggerUnit(unit, best);
				if (true == isPinned[best]) keepGoing = false;
			}

			// The unit reacts with best as source and, if nothing happened, with tied. It is
			// skipped only when a pinned target stopped the pass and there was no tie.
			if (true == isReactive[unit]
					&& (true == keepGoing || false == keepGoing && -1 != tied)
					&& false == triggerUnit(best, unit) && -1 != tied)
				triggerUnit(tied, unit);
			if (false == keepGoing) return false;
			return result;
		}
		return false;
	}

	/**
	 * Searches the units that share this unit's registered cells within a ring ONE wide. With
	 * afterToggle set it triggers nearby reactive units that cannot fall. Type 10 halves the speeds of touching
	 * units that can fall, subtracts fallAcceleration from their vertical speed and pulls them in.
	 * Other types push such units out at half stepSize.
	 */
	private static final void applyMagnet(int unit, boolean afterToggle) {
		short unitY = getCell(1, unit, 1);
		short unitX = getCell(0, unit, 1);
		short unitW = getCell(0, unit, 3);
		short unitH = getCell(1, unit, 3);
		int top = unitY - GameResources.ONE;
		int left = unitX - GameResources.ONE;
		int width = unitW + GameResources.TWO;
		int height = unitH + GameResources.TWO;

		long others = 0L;
		int base = unit * cellWords;

		// Neighbours come from the cells this magnet registered in initBoard for its expanded
		// rectangle, where moving units add their bits through buildCellMask; each candidate's
		// overlap is still checked.
		for (int n = cellCount[unit] - 1; n >= 0; --n)
			others |= cellMask[unitCells[base + n]];

		long nearMask = ~(1L << unit | ~others);

		if (true == afterToggle) {
			for (int other = 0; other < unitCount; ++other) {
				if (1L == (nearMask & 1L) && true == isReactive[other]
						&& false == canFall[other]
						&& true == overlapsBothAt(top, left, width, height, other,
								false, 1))
					triggerUnit(-1, other);

				nearMask >>= 1;
			}

			return;
		}

		if (unitType[unit] == 10) {
			for (int other = 0; other < unitCount; ++other) {
				if (1L == (nearMask & 1L) && true == canFall[other]
						&& true == overlapsBothAt(top, left, width, height, other,
								false, 1)) {
					setCell(0, other, 2, getCell(0, other, 2) >> 1);
					setCell(1, other, 2, (getCell(1, other, 2) >> 1) - fallAcceleration);

					nudgeUnit(0, unit, other);
					nudgeUnit(1, unit, other);
				}

				nearMask >>= 1;
			}

			return;
		}

		int innerTop = unitY - GameResources.HALF;
		int innerLeft = unitX - GameResources.HALF;
		int innerWidth = unitW + GameResources.ONE;
		int innerHeight = unitH + GameResources.ONE;

		int push = stepSize >> 1;

		for (int other = 0; other < unitCount; ++other) {
			if (1L == (nearMask & 1L) && true == canFall[other]) {
				short otherY = getCell(1, other, 1);
				short otherX = getCell(0, other, 1);
				short otherW = getCell(0, other, 3);
				short otherH = getCell(1, other, 3);

				// tryPush first works against the rectangle HALF larger than the magnet, and only
				// when the unit misses it, against the ONE-wide ring.
				if (true == rectsOverlap(left, top, width, height, otherX, otherY,
						otherW, otherH)
						&& false == tryPush(otherX, otherY, otherW, otherH,
								innerLeft, innerTop, innerWidth, innerHeight, other,
								push))
					tryPush(otherX, otherY, otherW, otherH, left, top, width,
							height, other, push);
			}

			nearMask >>= 1;
		}
	}

	/**
	 * Moves target toward source on one axis. Apart, it moves half the gap; overlapping, a quarter
	 * of the position difference; just touching, not at all. Example: source at 100 of size 50 and
	 * target at 170 of size 20 are 20 apart, so target moves 10 to 160.
	 */
	private static final void nudgeUnit(int axis, int source, int target) {
		short sourcePos = getCell(axis, source, 1);
		short targetPos = getCell(axis, target, 1);
		int shift = 0;
		int gap;

		if ((gap = gapBetween(axis, target, source, false)) < 0)
			shift = Math.abs(gap) >> 1;
		else if (gap > 0) shift = Math.abs(targetPos - sourcePos) >> 2;

		if (targetPos > sourcePos) shift = -shift;

		if (shift != 0) {
			setCell(axis, target, 1, targetPos + shift);
			int neighbor = findNeighbor(target, source, false);

			// A unit now overlapping the moved target, other than source, that did not overlap it
			// on this axis at previous positions gets the target snapped flush against it by mode
			// 1.
			if (-1 != neighbor && false == overlapsOnAxis(axis, target, neighbor, false, 0))
				applyContact(axis, target, neighbor, 1);
		}
	}

	/**
	 * Handles a pinned type 16 or 17 touched by linker, or with linker -1, one step of moving the
	 * unit it took. On first contact both units of the pair enter state -3 and unit's y-link
	 * records linker. If both pair areas are clear except for linker, unit and linker also get
	 * cooldown 9, during which updateUnits calls back with -1.
	 */
	private static final void teleport(int linker, int unit) {
		if (-1 != unit) {
			if (0 >= unitCooldown[unit]) {
				short partner = getCell(0, unit, 4);

				if (-1 == findNeighbor(partner, -1, false)
						&& -1 == findNeighbor(unit, linker, false)) {
					unitCooldown[unit] = 9;
					unitCooldown[linker] = 9;
				}

				unitState[unit] = -3;
				unitState[partner] = -3;
				setCell(1, unit, 4, linker);
				return;
			}

			if (-1 == linker) {
				short linked = getCell(1, unit, 4);
				// The taken unit must itself still be cooling down, which holds when first contact
				// gave both cooldown 9.
				if (-1 != linked && unitCooldown[linked] > 0) {
					if (unitCooldown[unit] == 4) {
						int exitUnit = getCell(0, unit, 4);

						// At cooldown 4 the taken unit goes to the partner's position. If the
						// partner is blocked, it goes back to this unit's own position; if this
						// unit is blocked too by anything except it, it is removed.
						if (-1 != findNeighbor(exitUnit, -1, false)) {
							if (-1 != findNeighbor(unit, linked, false)) {
								removeUnit(linked, false);
								return;
							}
							exitUnit = unit;
						}

						// Both current and previous positions are set, so the jump leaves no
						// previous-to-current change for collision entry tests; the exit's y-link
						// then records the unit for trySettle.
						short exitY = getCell(1, exitUnit, 1);
						short exitX = getCell(0, exitUnit, 1);
						setCell(0, linked, 1, exitX);
						setCell(1, linked, 1, exitY);
						setCell(0, linked, 0, exitX);
						setCell(1, linked, 0, exitY);
						setCell(1, exitUnit, 4, linked);
						return;
					}

					// Before that, the taken unit moves halfway toward this unit each tick.
					// Example: this unit at x 100 and the taken unit at 140 give 120, 110, 105 and
					// 102 over the four steps at cooldown 8 to 5.
					short unitY = getCell(1, unit, 1);
					short unitX = getCell(0, unit, 1);
					short linkedY = getCell(1, linked, 1);
					short linkedX = getCell(0, linked, 1);
					int midX = (linkedX - unitX >> 1) + unitX;
					int midY = (linkedY - unitY >> 1) + unitY;
					setCell(0, linked, 1, midX);
					setCell(1, linked, 1, midY);
				}
			}
		}
	}

	/**
	 * Each processed unit pushes units that can fall and triggers reactive units in two rings:
	 * within ONE at full stepSize, and within two ONE at half strength less any shielding by cover
	 * units.
	 */
	private static final void explode(int unit) {
		int next = 0;
		int queued = 0;
		long queuedMask = 0L;

		// Processes the starting unit, then each queued type 9 in order. With one unit queued, the
		// body runs twice: once for the starting unit and once for chainQueue[0].
		do {
			short strength = stepSize;
			int crowding = 0;

			short unitY = getCell(1, unit, 1);
			short unitX = getCell(0, unit, 1);
			short unitW = getCell(0, unit, 3);
			short unitH = getCell(1, unit, 3);

			int top = unitY - GameResources.ONE;
			int left = unitX - GameResources.ONE;
			int width = unitW + GameResources.TWO;
			int height = unitH + GameResources.TWO;

			int outerTop = top - GameResources.ONE;
			int outerLeft = left - GameResources.ONE;
			int outerWidth = width + GameResources.TWO;
			int outerHeight = height + GameResources.TWO;

			// The unit is shown and removed before the scan; removal clears its cover, fall and
			// reactive flags, so the scan cannot pick it.
			GameEngine.showSprite(unitType[unit], unitX, unitY);

			removeUnit(unit, false);
			int blockCount = 0;
			int candCount = 0;
			int coverCount = 0;

			// Cover units overlapping the inner ring are recorded as stretched cover rectangles,
			// and as candidates too if they can fall or react. Every other falling or reactive
			// unit that overlaps the outer ring is a candidate.
			for (int other = 0; other < unitCount; ++other) {
				if (true == isCover[other]) {
					int otherY = getCell(1, other, 1);
					int otherX = getCell(0, other, 1);
					int otherW = getCell(0, other, 3);
					int otherH = getCell(1, other, 3);

					if (true == rectsOverlap(left, top, width, height, otherX, otherY,
							otherW, otherH)) {
						int depthY = overlapDepth(unitY, unitH, otherY, otherH);
						int depthX;

						// A cover unit covering only part is stretched past the outer ring on the
						// side away from the unit, so the outer pass treats it as cover.
						if ((depthX = overlapDepth(unitX, unitW, otherX, otherW)) < unitW) {
							if (otherX < unitX) {
								otherW = otherX + otherW - (outerLeft - GameResources.ONE);
								otherX = outerLeft - GameResources.ONE;
							} else {
								otherW = outerWidth - (otherX - outerLeft) + GameResources.ONE;
							}
						} else if (depthX > unitW) {
							otherX = outerLeft - GameResources.ONE;
							otherW = outerWidth + GameResources.TWO;
						}

						if (depthY < unitH) {
							if (otherY < unitY) {
								otherH = otherY + otherH - (outerTop - GameResources.ONE);
								otherY = outerTop - GameResources.ONE;
							} else {
								otherH = outerHeight - (otherY - outerTop) + GameResources.ONE;
							}
						} else if (depthY > unitH) {
							otherY = outerTop - GameResources.ONE;
							otherH = outerHeight + GameResources.TWO;
						}

						if (true == canFall[other] || true == isReactive[other])
							candidateList[candCount++] = (byte) other;

						coverLeft[coverCount] = (short) otherX;
						coverTop[coverCount] = (short) otherY;
						coverWidth[coverCount] = (short) otherW;
						coverHeight[coverCount] = (short) otherH;

						// A cover unit whose stretched rectangle still overlaps the inner ring,
						// with positive depth on an axis, becomes a blocker for the diagonal test
						// below.
						if (true == rectsOverlap(left, top, width, height, otherX,
								otherY, otherW, otherH) && (depthY > 0 || depthX > 0))
							blockList[blockCount++] = (byte) other;

						++coverCount;
						continue;
					}
				}

				if (true == canFall[other] || isReactive[other]) {
					short otherY = getCell(1, other, 1);

					if (true == rectsOverlap(outerLeft, outerTop, outerWidth,
							outerHeight, getCell(0, other, 1), otherY,
							getCell(0, other, 3), getCell(1, other, 3)))
						candidateList[candCount++] = (byte) other;
				}
			}

			int innerTop = unitY - GameResources.HALF;
			int innerLeft = unitX - GameResources.HALF;
			int innerWidth = unitW + GameResources.ONE;
			int innerHeight = unitH + GameResources.ONE;

			// Inner pass at full strength. Only candidates overlapping the inner ring are handled,
			// and each is then marked -1 so the outer pass skips it.
			for (int c = 0; c < candCount; c++) {
				byte other = candidateList[c];

				if (-1 == other) continue;

				short otherY = getCell(1, other, 1);
				short otherX = getCell(0, other, 1);
				short otherW = getCell(0, other, 3);
				short otherH = getCell(1, other, 3);

				if (false == rectsOverlap(left, top, width, height, otherX, otherY,
						otherW, otherH)) continue;

				boolean exposed = true;
				// A candidate sharing no x range and no y range with the exploding unit sits
				// diagonally. It is shielded when two blockers within ONE of it overlap or touch
				// each other; the second blocker is the last one found.
				if (false == rangesOverlap(unitX, otherX, unitW, otherW)
						&& false == rangesOverlap(unitY, otherY, unitH, otherH)) {
					int nearTop = otherY - GameResources.ONE;
					int nearLeft = otherX - GameResources.ONE;
					int nearWidth = otherW + GameResources.TWO;
					int nearHeight = otherH + GameResources.TWO;

					byte firstBlock = -1;
					byte secondBlock = -1;

					for (int b = 0; b < blockCount; ++b) {
						byte block = blockList[b];

						if (block != other) {
							short blockY = getCell(1, block, 1);

							if (true == rectsOverlap(nearLeft, nearTop, nearWidth,
									nearHeight, getCell(0, block, 1), blockY,
									getCell(0, block, 3), getCell(1, block, 3))) {
								if (firstBlock == -1) firstBlock = block;
								else secondBlock = block;
							}
						}
					}

					if (firstBlock != -1 && secondBlock != -1
							&& true == overlapsBoth(firstBlock, secondBlock, true, 1))
						exposed = false;
				}

				if (true == exposed) {
					int[] offsets = null;

					// A reactive magnet toggles type and gets no hit. Other reactive units get
					// offsets against the HALF-larger rectangle, or else against the ONE ring; a
					// type 15 hit this way starts its fuse through hitUnit and triggerUnit.
					if (true == isReactive[other] && false == tryToggleType(other)) {
						offsets = computeOffsets(otherX, otherY, otherW, otherH,
								innerLeft, innerTop, innerWidth, innerHeight, strength);
						if (null == offsets) offsets = computeOffsets(otherX, otherY,
								otherW, otherH, left, top, width, height, strength);

						// Type 9 units are queued once each and explode later in this same loop
						// instead of being hit now.
						if (9 == unitType[other] && 0L == (queuedMask >> other & 1L)) {
							queuedMask |= 1L << other;
							chainQueue[queued++] = other;
						} else if (null == offsets) hitUnit(unit, other, 0, 0, 1, 0);
						else hitUnit(unit, other, 0, offsets[0], 1, offsets[1]);
					}

					// Falling candidates reuse the offsets found for them as reactive units;
					// otherwise tryPush tries the HALF-larger rectangle, then the ONE ring.
					if (true == canFall[other]) {
						if (null == offsets) {
							if (false == tryPush(otherX, otherY, otherW, otherH,
									innerLeft, innerTop, innerWidth, innerHeight,
									other, strength))
								tryPush(otherX, otherY, otherW, otherH, left, top,
										width, height, other, strength);
						} else {
							addVelocity(0, other, offsets[0]);
							addVelocity(1, other, offsets[1]);
						}
					}
				}

				candidateList[c] = -1;
			}

			// Outer pass at half strength. The shell rectangle lies HALF beyond the ONE ring and
			// is tried before the full outer ring.
			int halfStrength = strength >> 1;
			int shellTop = top - GameResources.HALF;
			int shellLeft = left - GameResources.HALF;
			int shellWidth = width + GameResources.ONE;
			int shellHeight = height + GameResources.ONE;

			for (int c = 0; c < candCount; ++c) {
				byte other = candidateList[c];

				if (-1 == other) continue;

				short otherY = getCell(1, other, 1);
				short otherX = getCell(0, other, 1);
				short otherW = getCell(0, other, 3);
				short otherH = getCell(1, other, 3);

				boolean exposed = true;

				for (int h = 0; h < coverCount; ++h) {
					int coverY = overlapDepth(coverTop[h], coverHeight[h], otherY, otherH);
					int coverX = overlapDepth(coverLeft[h], coverWidth[h], otherX, otherW);

					// Full cover by one cover rectangle shields the candidate. Each half cover
					// lowers force, first by a quarter of strength and then to zero. With stepSize
					// 100, halfStrength is 50, so one half cover gives 25 and two give 0.
					if (coverY >= otherH && coverX >= otherW) {
						exposed = false;
						break;
					}
					if (coverY >= otherH >> 1 && coverX >= otherW >> 1)
						crowding = crowding == 0 ? halfStrength >> 1 : halfStrength;
				}

				if (true == exposed) {
					int force = halfStrength - crowding;
					int[] offsets = null;

					if (true == isReactive[other] && false == tryToggleType(other)) {
						offsets = computeOffsets(otherX, otherY, otherW, otherH,
								shellLeft, shellTop, shellWidth, shellHeight, force);
						if (null == offsets) offsets = computeOffsets(otherX, otherY,
								otherW, otherH, outerLeft, outerTop, outerWidth,
								outerHeight, force);

						if (9 == unitType[other] && 0L == (queuedMask >> other & 1L)) {
							queuedMask |= 1L << other;
							chainQueue[queued++] = other;
						} else if (null == offsets) hitUnit(unit, other, 0, 0, 1, 0);
						else hitUnit(unit, other, 0, offsets[0], 1, offsets[1]);
					}

					if (true == canFall[other]) {
						if (null == offsets) {
							if (false == tryPush(otherX, otherY, otherW, otherH,
									shellLeft, shellTop, shellWidth, shellHeight, other,
									force))
								tryPush(otherX, otherY, otherW, otherH, outerLeft,
										outerTop, outerWidth, outerHeight, other, force);
						} else {
							addVelocity(0, other, offsets[0]);
							addVelocity(1, other, offsets[1]);
						}
					}
				}

				crowding = 0;
			}

			// chainQueue[next] is read before next < queued is tested, so the entry read once the
			// queue is exhausted is never processed.
			unit = chainQueue[next];
		} while (next++ < queued);
	}

	/**
	 * Turns a quarter of unit's speed on axis into a push on crossAxis away from other, half that
	 * quarter in size; other gets the opposite push if it can fall. Example with stopDistance 30:
	 * speed 400 gives transfer 100, unit keeps 300 and a push of 50 is applied, since 50 is at
	 * least 30.
	 */
	private static final void transferSideways(int axis, int crossAxis, int unit,
			int other) {
		short speed = getCell(axis, unit, 2);
		int transfer;

		if ((transfer = speed >> 2) == -1 || Math.abs(transfer >> 1) < stopDistance)
			transfer = 0;

		if (transfer != 0) {
			setCell(axis, unit, 2, speed - transfer);
			short unitPos = getCell(crossAxis, unit, 1);
			short otherPos = getCell(crossAxis, other, 1);
			int amount = Math.abs(transfer >> 1);
			int push = unitPos < otherPos ? -amount : amount;
			addVelocity(crossAxis, unit, push);

			if (true == canFall[other]) addVelocity(crossAxis, other, -push);
		}
	}

	/**
	 * Acts only when the overlap on this axis is new: unit's previous range did not overlap
	 * other's current one. Unit is then snapped flush to other unless other is pinned. Between two
	 * supports, speeds are exchanged by mode 0, with sideways transfer when their overlap on the
	 * other axis is under HALF. Returns whether the axis was new.
	 */
	private static final boolean collideOnAxis(int axis, int unit, int other) {
		if (overlapDepth(getCell(axis, unit, 0), getCell(axis, unit, 3),
				getCell(axis, other, 1), getCell(axis, other, 3)) <= 0) {
			int crossAxis;
			if (axis == 0) crossAxis = 1;
			else crossAxis = 0;

			if (false == isPinned[other]) applyContact(axis, unit, other, 1);

			if (true == isSupport[unit] && true == isSupport[other]) {
				applyContact(axis, unit, other, 0);

				if (false == isReactive[unit]
						&& gapBetween(crossAxis, unit, other, false) < GameResources.HALF) {
					transferSideways(axis, crossAxis, unit, other);
					transferSideways(axis, crossAxis, other, unit);
				}
			}
			return true;
		}
		return false;
	}

	private static final int overlapDepth(int start1, int length1, int start2, int length2) {
		// A positive result is the overlap of [start1, start1 + length1) and [start2, start2 +
		// length2), measured from the nearer edge; zero means the ranges touch and a negative value
		// is a gap. With start1 = 0 and length1 = 10, start2 = 7 and length2 = 10 give
		// min(3, 17) = 3, while start2 = 12 gives -2.
		return Math.min((start1 + length1) - start2, (start2 + length2) - start1);
	}

	/**
	 * Returns overlapDepth of the two current ranges: positive is an overlap and negative a gap;
	 * inclusive is not read.
	 */
	private static final int gapBetween(int axis, int unit, int other,
			boolean inclusive) {
		short unitPos = getCell(axis, unit, 1);
		short otherPos = getCell(axis, other, 1);
		return overlapDepth(unitPos, getCell(axis, unit, 3), otherPos,
				getCell(axis, other, 3));
	}

	/**
	 * Works on the given axis only. Mode 0 exchanges or reverses speed on contact, mode 1 snaps
	 * unit flush against other and records the contact, mode 2 damps an attacker's speed, and any
	 * other mode does nothing.
	 */
	private static final void applyContact(int axis, int unit, int other,
			int mode) {
		boolean dampUnit = false;
		boolean dampOther = false;
		int factor;

		switch (mode) {
		case 0:
			// Against a mobile falling other, speeds are exchanged and then damped by
			// transferDamping.
			if (false != isMobile[other] && false != canFall[other]) {
				factor = transferDamping;

				// A unit that cannot fall hands its speed to other outright; no damping follows,
				// because neither damp flag is set.
				if (false == canFall[unit]) {
					setCell(axis, other, 2, getCell(axis, unit, 2));
					break;
				}

				// pass the speed on to a falling unit resting against the other one
				byte slots = contactCount[(other << 1) + axis];
				boolean handled = false;

				for (int s = 0; s < slots; ++s) {
					byte third = s < 4 ? contactSlots[(other << 2 << 1) + (s << 1) + axis]
							: -1;

					if (third == unit || true != canFall[third]) continue;

					short unitPos = getCell(axis, unit, 1);
					short otherPos = getCell(axis, other, 1);
					short thirdPos = getCell(axis, third, 1);
					short thirdSpeed = getCell(axis, third, 2);
					int speed;

					// If other lies beyond both unit and third on the same side, other's speed
					// doubles and unit takes half of third's speed; otherwise unit and third swap
					// speeds. Third then gets that speed damped, and only the first qualifying
					// third is used.
					if (otherPos < unitPos && otherPos < thirdPos
							|| otherPos > unitPos && otherPos > thirdPos) {
						addVelocity(axis, other, getCell(axis, other, 2));
						speed = thirdSpeed >> 1;
						setCell(axis, unit, 2, speed);
						handled = true;
					} else {
						swapCellValue(axis, unit, third, 2);
						speed = getCell(axis, third, 2);
						handled = false;
					}

					short damped = GameResources.fixedMultiply(speed, transferDamping);
					if (axis == 1 && Math.abs(damped) <= Math.abs(gravity))
						damped = 0;

					setCell(axis, third, 2, damped);
					break;
				}

				// When the first case did not happen, unit and other swap speeds; the closing
				// block then damps both.
				if (false == handled) swapCellValue(axis, unit, other, 2);

				dampUnit = true;
				dampOther = true;
				break;
			}

			// Against any other partner, unit's speed is reversed and scaled by reboundDamping,
			// and other is unchanged.
			factor = -reboundDamping;
			dampUnit = true;
			break;
		case 1: {
			// Unit is placed against the side of other it came from, judged by previous positions.
			// Example: unit of size 20 with previous 70, against other at 105 with previous 100,
			// ends at 85; from the other side it would end at 105 plus other's size.
			short unitLast = getCell(axis, unit, 0);
			short otherLast = getCell(axis, other, 0);
			short otherPos = getCell(axis, other, 1);
			short unitSize = getCell(axis, unit, 3);
			short otherSize = getCell(axis, other, 3);

			if (unitLast < otherLast) setCell(axis, unit, 1, otherPos - unitSize);
			else setCell(axis, unit, 1, otherPos + otherSize);

			setCell(axis, unit, 4, other);
			addContact(axis, unit, other);
			addContact(axis, other, unit);
			return;
		}
		// Only unit is damped: by staticHitDamping against a non-mobile other, by transferDamping
		// otherwise.
		case 2:
			if (false == isMobile[other]) factor = staticHitDamping;
			else factor = transferDamping;

			dampUnit = true;
			break;
		default:
			return;
		}

		// Damping is skipped when factor equals GameResources.toFixed(1); a damped vertical speed
		// no bigger than gravity becomes 0.
		if (factor != GameResources.toFixed(1)) {
			if (true == dampUnit) {
				short damped = GameResources.fixedMultiply(getCell(axis, unit, 2), factor);
				if (axis == 1 && Math.abs(damped) <= Math.abs(gravity)) damped = 0;
				setCell(axis, unit, 2, damped);
			}

			if (true == dampOther) {
				short damped = GameResources.fixedMultiply(getCell(axis, other, 2), factor);
				if (axis == 1 && Math.abs(damped) <= Math.abs(gravity)) damped = 0;
				setCell(axis, other, 2, damped);
			}
		}
	}

	/**
	 * Handles a unit meeting first and second at once. Mode 0 shares speed among the three, mode 1
	 * snaps unit against first and records second as a contact both ways, and mode 2 damps an
	 * attacking hit; resolveCollision uses modes 0 and 1.
	 */
	private static final void pushUnit(int axis, int unit, int first, int second,
			int mode) {
		short speed = getCell(axis, unit, 2);

		switch (mode) {
		case 0: {
			// With two non-mobile neighbours, or a unit that cannot fall, this becomes a plain
			// mode 0 contact with first alone.
			if (false == isMobile[first] && false == isMobile[second]
					|| false == canFall[unit]) {
				applyContact(axis, unit, first, mode);
				return;
			}

			// mover is the neighbour whose speed unit takes: first if it is mobile and can fall,
			// otherwise second.
			int mover;
			if (false != isMobile[first] && false != canFall[first]) {
				// When both neighbours are mobile and can fall, unit takes the damped sum of their
				// speeds and each neighbour gets half of unit's damped speed.
				if (false != isMobile[second] && false != canFall[second]) {
					short shared = GameResources.fixedMultiply(getCell(axis, first, 2)
							+ getCell(axis, second, 2), transferDamping);
					if (axis == 1 && Math.abs(shared) <= Math.abs(gravity))
						shared = 0;

					setCell(axis, unit, 2, shared);

					short half = GameResources.fixedMultiply(speed >> 1, transferDamping);
					if (axis == 1 && Math.abs(half) <= Math.abs(gravity))
						half = 0;

					setCell(axis, first, 2, half);
					setCell(axis, second, 2, half);
					return;
				}

				mover = first;
			} else mover = second;

			short moverSpeed = getCell(axis, mover, 2);

			if (false == canFall[unit]) {
				setCell(axis, mover, 2, GameResources.fixedMultiply(speed - moverSpeed,
						transferDamping));
				return;
			}

			// Unit gets the mover's damped speed less half its own speed scaled by reboundDamping,
			// and the mover gets half of unit's old speed damped; vertical results no bigger than
			// gravity become 0.
			int unitSpeed = GameResources.fixedMultiply(moverSpeed, transferDamping)
					- (GameResources.fixedMultiply(speed, reboundDamping) >> 1);
			if (axis == 1 && Math.abs(unitSpeed) <= Math.abs(gravity))
				unitSpeed = 0;

			setCell(axis, unit, 2, unitSpeed);

			short half = GameResources.fixedMultiply(speed >> 1, transferDamping);
			if (axis == 1 && Math.abs(half) <= Math.abs(gravity)) half = 0;

			setCell(axis, mover, 2, half);
			return;
		}
		// Snaps unit flush against first and lists second as a contact of unit and unit as a
		// contact of second, without moving against second.
		case 1:
			applyContact(axis, unit, first, mode);
			addContact(axis, unit, second);
			addContact(axis, second, unit);
			return;
		case 2:
			if (true == isMobile[first] && true == isMobile[second]
					|| true == isReactive[first] && true == isReactive[second]) {
				applyContact(axis, unit, first, mode);
				return;
			}

			// Applies half of the staticHitDamping result plus half of the mixedHitDamping result.
			setCell(axis, unit, 2, (GameResources.fixedMultiply(speed, staticHitDamping) >> 1)
					+ (GameResources.fixedMultiply(speed, mixedHitDamping) >> 1));
			return;
		default:
			return;
		}
	}

	/**
	 * Resets both battle timers, so any removal restarts the end-of-battle wait. The slot stays in
	 * the arrays with type -1, parked at -GameEngine.centerY on y.
	 */
	private static final void removeUnit(int unit, boolean quiet) {
		stalledTicks = 0;
		tickCounter = 0;
		byte type = unitType[unit];

		// Active units are reported on removal: type 20 bumps the turn counter, type 19 reports
		// nothing, type 18 is reported unless quiet, and every other type queues a move with its
		// type and position.
		if (true == isActive[unit]) {
			if (type == 20) GameEngine.bumpTurnCounter();
			else if ((true != quiet || type != 18) && type != 19)
				GameEngine.queueMove(type, getCell(0, unit, 1), getCell(1, unit, 1));
		}

		unitType[unit] = -1;
		isMobile[unit] = false;
		canAttack[unit] = false;
		canFall[unit] = false;
		isSupport[unit] = false;
		isActive[unit] = false;
		isReactive[unit] = false;
		isCover[unit] = false;
		isEngaged[unit] = false;
		setCell(1, unit, 1, -GameEngine.centerY);
	}

	/**
	 * Strict overlap on both axes, so rectangles sharing only an edge do not overlap. Arguments go
	 * x, y, w, h per rectangle, unlike overlapsBothAt, which takes y first.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		boolean overlapX = rangesOverlap(x1, x2, w1, w2);
		boolean overlapY = rangesOverlap(y1, y2, h1, h2);
		if (overlapX && overlapY) return true;
		return false;
	}

	/**
	 * True when the two half-open ranges share an interior point. Example: [0, 10) and [10, 20)
	 * give false because end1 10 does not pass start2.
	 */
	private static final boolean rangesOverlap(int start1, int start2,
			int length1, int length2) {
		int end1 = start1 + length1;
		int end2 = start2 + length2;
		if (start1 <= start2 && end1 <= start2 || start1 >= end2 && end1 >= end2)
			return false;
		return true;
	}

	/**
	 * Like rangesOverlap, but edges that meet count: [0, 10) and [10, 20) give true, while [0, 10)
	 * and [11, 20) give false.
	 */
	private static final boolean rangesTouch(int start1, int start2,
			int length1, int length2) {
		int end1 = start1 + length1;
		int end2 = start2 + length2;
		if (start1 < start2 && end1 < start2 || start1 > end2 && end1 > end2)
			return false;
		return true;
	}

	/**
	 * Returns the lowest slot other than ignore whose current rectangle overlaps this unit's
	 * (touching counts when inclusive), or -1. Through buildCellMask it also registers the unit in
	 * the cells it now covers.
	 */
	private static final int findNeighbor(int unit, int ignore,
			boolean inclusive) {
		short unitY = getCell(1, unit, 1);
		short unitX = getCell(0, unit, 1);
		short unitW = getCell(0, unit, 3);
		short unitH = getCell(1, unit, 3);
		long nearMask = buildCellMask(unit, unitY, unitX, unitW, unitH);

		for (int other = 0; other < unitCount; other++) {
			if (1L == (nearMask & 1L) && other != ignore
					&& true == overlapsBothAt(unitY, unitX, unitW, unitH, other,
							inclusive, 1))
				return other;

			nearMask >>= 1;
		}
		return -1;
	}

	/**
	 * Compares current positions on both axes; the field argument is not read.
	 */
	private static final boolean overlapsBoth(int unit, int other,
			boolean inclusive, int field) {
		if (overlapsOnAxis(1, unit, other, inclusive, 1)
				&& overlapsOnAxis(0, unit, other, inclusive, 1))
			return true;
		return false;
	}

	/**
	 * field picks the position compared: 1 for current, 0 for previous, as nudgeUnit uses; sizes
	 * always come from field 3.
	 */
	private static final boolean overlapsOnAxis(int axis, int unit, int other,
			boolean inclusive, int field) {
		short unitPos = getCell(axis, unit, field);
		short unitSize = getCell(axis, unit, 3);
		short otherPos = getCell(axis, other, field);
		short otherSize = getCell(axis, other, 3);

		if (true == inclusive) return rangesTouch(unitPos, otherPos, unitSize, otherSize);
		return rangesOverlap(unitPos, otherPos, unitSize, otherSize);
	}

	/**
	 * Tests a given rectangle, y before x, against other's current position; field is not read
	 * here.
	 */
	private static final boolean overlapsBothAt(int y, int x, int width,
			int height, int other, boolean inclusive, int field) {
		if (overlapsOnAxisAt(1, y, height, other, inclusive, 1)
				&& overlapsOnAxisAt(0, x, width, other, inclusive, 1))
			return true;
		return false;
	}

	/**
	 * Tests [pos, pos + size) on one axis against other's position from field and its size.
	 */
	private static final boolean overlapsOnAxisAt(int axis, int pos, int size,
			int other, boolean inclusive, int field) {
		short otherPos = getCell(axis, other, field);
		short otherSize = getCell(axis, other, 3);

		if (true == inclusive) return rangesTouch(pos, otherPos, size, otherSize);
		return rangesOverlap(pos, otherPos, size, otherSize);
	}

	/**
	 * Index is unit * 10 + field * 2 + axis, with axis 0 for x and 1 for y. Example: unit 3, field
	 * 2 (speed), axis 1 gives 65.
	 */
	private static short getCell(int axis, int unit, int field) {
		return cellData[(unit << 1) * 5 + (field << 1) + axis];
	}

	/**
	 * The value is cast to short, so anything outside the short range wraps.
	 */
	private static final void setCell(int axis, int unit, int field, int value) {
		cellData[(unit << 1) * 5 + (field << 1) + axis] = (short) value;
	}

	/**
	 * Records other as a contact of unit on this axis. Once four are stored, further ones are
	 * dropped; updateUnits clears the counts at the start of every tick.
	 */
	private static final void addContact(int axis, int unit, int other) {
		int index = (unit << 1) + axis;
		int count;

		if ((count = contactCount[index]) < 4) {
			contactSlots[(unit << 2 << 1) + (count << 1) + axis] = (byte) other;
			count++;
			contactCount[index] = (byte) count;
		}
	}

	/**
	 * Affects every unit overlapping the rectangle with strength ratioToFixed(0, percent).
	 * Reactive magnets toggle; other reactive units are hit, with no source, using offsets against
	 * the rectangle. Mobile falling units get those offsets or a tryPush. Always returns true.
	 */
	public static final boolean pushArea(int x, int y, int width, int height,
			int percent) {
		short strength = GameResources.ratioToFixed(0, percent);
		// Slot -1 makes the shift 1L << -1, which Java treats as a shift by 63, so bit 63 is
		// registered and cleared; slots stop at 59, so no unit is lost from the mask.
		long nearMask = buildCellMask(-1, y, x, width, height);

		for (int other = 0; other < unitCount; ++other) {
			if (1L == (nearMask & 1L)) {
				short otherY = getCell(1, other, 1);
				short otherX = getCell(0, other, 1);
				short otherW = getCell(0, other, 3);
				short otherH = getCell(1, other, 3);

				if (true == rectsOverlap(otherX, otherY, otherW, otherH, x, y, width,
						height)) {
					int[] offsets = null;

					if (true == isReactive[other] && false == tryToggleType(other)) {
						offsets = computeOffsets(otherX, otherY, otherW, otherH, x, y,
								width, height, strength);

						if (null == offsets) hitUnit(-1, other, 0, 0, 1, 0);
						else hitUnit(-1, other, 0, offsets[0], 1, offsets[1]);
					}

					if (true == isMobile[other] && true == canFall[other]) {
						if (null == offsets) tryPush(otherX, otherY, otherW,
								otherH, x, y, width, height, other, strength);
						else {
							addVelocity(0, other, offsets[0]);
							addVelocity(1, other, offsets[1]);
						}
					}
				}
			}

			nearMask >>= 1;
		}

		return true;
	}

	/**
	 * Adds computeOffsets of the two rectangles to unit's speed; returns false, with nothing
	 * changed, when they do not overlap on both axes.
	 */
	private static final boolean tryPush(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2, int unit, int strength) {
		int[] offsets;

		if ((offsets = computeOffsets(x1, y1, w1, h1, x2, y2, w2, h2, strength)) != null) {
			addVelocity(0, unit, offsets[0]);
			addVelocity(1, unit, offsets[1]);
			return true;
		}

		return false;
	}

	/**
	 * Returns null unless the rectangles overlap on both axes. Each offset is negative when the
	 * first rectangle starts before the second, positive otherwise. Deeper than HALF on x keeps
	 * only the y push; else deeper than HALF on y keeps only x; else both are halved. Example with
	 * strength 100: (±50, ±50), or (0, ±100).
	 */
	private static final int[] computeOffsets(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2, int strength) {
		int depthX = overlapDepth(x1, w1, x2, w2);
		int depthY = overlapDepth(y1, h1, y2, h2);

		if (depthX > 0 && depthY > 0) {
			int offsetX = x1 < x2 ? -strength : strength;
			int offsetY = y1 < y2 ? -strength : strength;

			if (depthX > GameResources.HALF) offsetX = 0;
			else if (depthY > GameResources.HALF) offsetY = 0;
			else {
				offsetX >>= 1;
				offsetY >>= 1;
			}

			// The shared scratchPair is returned, so its values last only until the next
			// computeOffsets call.
			scratchPair[0] = offsetX;
			scratchPair[1] = offsetY;
			return scratchPair;
		}

		return null;
	}

	/**
	 * The sum goes through setCell, so it wraps at the short range.
	 */
	private static final void addVelocity(int axis, int unit, int delta) {
		setCell(axis, unit, 2, getCell(axis, unit, 2) + delta);
	}

	/**
	 * Applies a hit carrying an amount on each of two axes. Types 29 and 30 accumulate damage,
	 * type 33 may be destroyed, and other types are passed to triggerUnit. Returns whether the
	 * unit reacted, which also sets cooldown 1.
	 */
	private static final boolean hitUnit(int source, int unit,
			int firstAxis, int firstAmount, int secondAxis, int secondAmount) {
		boolean advanced = false;
		byte t = unitType[unit];

		// Units in cooldown are left alone, except types 15, 29, 30, 31 and 32, which react
		// whatever their cooldown.
		if (0 >= unitCooldown[unit] || 31 == t || 32 == t || 15 == t || 29 == t
				|| 30 == t) {
			switch (t) {
			case 29:
			case 30: {
				int pushFirst = 0;
				int pushSecond = 0;

				// Types 29 and 30 are not mobile, so their speed cells serve as running damage
				// totals. A mobile source adds the size of its speed on each axis where its
				// previous position did not overlap this unit.
				if (-1 != source && true == isMobile[source]) {
					if (false == overlapsOnAxis(firstAxis, source, unit, false, 0))
						pushFirst = Math.abs(getCell(firstAxis, source, 2));
					if (false == overlapsOnAxis(secondAxis, source, unit, false, 0))
						pushSecond = Math.abs(getCell(secondAxis, source, 2));
				}

				short damageFirst = getCell(firstAxis, unit, 2);
				short damageSecond = getCell(secondAxis, unit, 2);
				int totalFirst = damageFirst + Math.abs(pushFirst) + Math.abs(firstAmount);
				int totalSecond = damageSecond + Math.abs(pushSecond)
						+ Math.abs(secondAmount);
				setCell(firstAxis, unit, 2, totalFirst);
				setCell(secondAxis, unit, 2, totalSecond);

				int total = totalFirst + totalSecond;
				int half = stepSize >> 1;

				// Example with stepSize 100: a type 29 whose totals reach 30 and 30 has a total of
				// 60, below 100 but at least 50. It becomes type 30 and its first total drops to
				// -20; a later hit bringing the total to 50 or more removes it.
				if (t == 29 && total >= stepSize || t == 30 && total >= half) {
					GameEngine.queueMove(GameEngine.hitEffect, GameEngine.hitSound,
							getCell(0, unit, 1), getCell(1, unit, 1));
					removeUnit(unit, false);
				} else if (total >= half) {
					setCell(firstAxis, unit, 2, getCell(firstAxis, unit, 2) - half);
					unitType[unit] = 30;
				}

				advanced = true;
				break;
			}
			// A type 33 is removed by a source of any type except 23 when the hit carries a
			// nonzero amount; hits with no source, or with zero amounts, leave it.
			case 33: {
				byte sourceType;
				if (-1 != source
						&& ((sourceType = unitType[source]) == 9 || sourceType == 15 || sourceType != 23)
						&& (firstAmount != 0 || secondAmount != 0)) {
					removeUnit(unit, false);
					advanced = true;
				}
				break;
			}
			// Every other type goes to triggerUnit with no source, so its own trigger rule
			// decides.
			default:
				return triggerUnit(-1, unit);
			}

			if (true == advanced) unitCooldown[unit] = 1;
		}

		return advanced;
	}

	/**
	 * Runs the reaction of unit's type, with source as the unit that caused it or -1. It returns
	 * whether anything happened; then a non-pinned unit gets cooldown 1.
	 */
	private static final boolean triggerUnit(int source, int unit) {
		boolean acted = false;
		byte t = unitType[unit];

		if (0 >= unitCooldown[unit] || 31 == t || 32 == t || 15 == t || 29 == t
				|| 30 == t) {
			byte sourceType = -1;
			if (-1 != source) sourceType = unitType[source];

			byte state = unitState[unit];

			switch (t) {
			case 5:
				// For types 5 to 8, a hit while moving stops the unit. Otherwise it starts at
				// launchSpeed: 5 along negative x, 6 along positive x, 7 along positive y, 8 along
				// negative y.
				if (-1 != source && getCell(0, unit, 2) != 0) {
					setCell(0, unit, 2, 0);
					setCell(1, unit, 2, 0);
				} else {
					setCell(0, unit, 2, -launchSpeed);
					setCell(1, unit, 2, 0);
				}

				acted = true;
				break;
			case 6:
				if (-1 != source && getCell(0, unit, 2) != 0) {
					setCell(0, unit, 2, 0);
					setCell(1, unit, 2, 0);
					acted = true;
					break;
				}

				setCell(0, unit, 2, launchSpeed);
				setCell(1, unit, 2, 0);
				acted = true;
				break;
			case 7:
				if (-1 != source && getCell(1, unit, 2) != 0) {
					setCell(1, unit, 2, 0);
					setCell(0, unit, 2, 0);
				} else {
					setCell(1, unit, 2, launchSpeed);
					setCell(0, unit, 2, 0);
				}

				acted = true;
				break;
			case 8:
				if (-1 != source && getCell(1, unit, 2) != 0) {
					setCell(1, unit, 2, 0);
					setCell(0, unit, 2, 0);
				} else {
					setCell(1, unit, 2, -launchSpeed);
					setCell(0, unit, 2, 0);
				}

				acted = true;
				break;
			case 9:
			case 15:
				// An idle type 15 (state -2 or below) only starts its fuse at state -1; acted
				// stays false, so it gets no cooldown.
				if (15 == t && -2 >= state) {
					unitState[unit] = -1;
					break;
				}
				// Type 9 always explodes. Type 15 explodes only once its counting state exceeds
				// reloadTime, so a hit while the fuse runs does nothing.
				if (9 != t && reloadTime >= state) break;

				explode(unit);
				acted = true;
				break;
			// Any trigger breaks a type 14: it queues the break effect at its position and is
			// removed.
			case 14:
				GameEngine.queueMove(GameEngine.breakEffect, GameEngine.breakSound,
						getCell(0, unit, 1), getCell(1, unit, 1));
				removeUnit(unit, false);
				acted = true;
				break;
			// Only a unit that touched them is teleported; a trigger with no source does nothing.
			case 16:
			case 17:
				if (source != -1) {
					teleport(source, unit);
					acted = true;
				}

				break;
			// An 18 and a 19 that meet remove each other; two of the same type, or no source,
			// leave both.
			case 18:
			case 19:
				if (-1 != source && (t != 18 || sourceType == 19)
						&& (t != 19 || sourceType == 18)) {
					removeUnit(unit, false);
					removeUnit(source, false);
					acted = true;
				}

				break;
			// Two type 23 units that meet both explode, this one first.
			case 23:
				if (-1 != source && sourceType == 23) {
					explode(unit);
					explode(source);
					acted = true;
				}

				break;
			// These three types go to hitUnit with zero amounts. hitUnit handles exactly these
			// types itself and passes all others here, so the two methods never call each other in
			// a loop.
			case 29:
			case 30:
			case 33:
				return hitUnit(source, unit, 0, 0, 1, 0);
			// The source must touch this unit vertically and overlap it horizontally. Then a
			// vertically moving source is bounced and the capture effect queued, and in every such
			// case the source's y-link becomes this unit. A source beside it rebounds through mode
			// 0 instead, since types 31 and 32 are not mobile.
			case 31:
			case 32:
				if (-1 != source) {
					if (true == overlapsOnAxis(1, unit, source, true, 1)
							&& true == overlapsOnAxis(0, unit, source, false, 1)) {
						short sourceSpeedY;
						if ((sourceSpeedY = getCell(1, source, 2)) != 0) {
							short unitY = getCell(1, unit, 1);
							short sourceY = getCell(1, source, 1);

							// Type 32 bounces a vertically moving source away at full stepSize and
							// becomes 31. Type 31 only reflects a source moving toward it, at
							// bounceDamping of its speed.
							if (32 == t) {
								int bounce;
								if (unitY > sourceY) bounce = -stepSize;
								else bounce = stepSize;

								setCell(1, source, 2, bounce);
								unitType[unit] = 31;
							} else if (unitY > sourceY && sourceSpeedY > 0
									|| unitY < sourceY && sourceSpeedY < 0) {
								short bounce = GameResources.fixedMultiply(-sourceSpeedY,
										bounceDamping);
								if (Math.abs(bounce) <= Math.abs(gravity)) bounce = 0;

								setCell(1, source, 2, bounce);
							}

							GameEngine.queueMove(GameEngine.captureEffect,
									GameEngine.captureSound, getCell(0, unit, 1),
									getCell(1, unit, 1));
						}

						setCell(1, source, 4, unit);
						acted = true;
						break;
					}

					applyContact(0, source, unit, 0);
				}

				break;
			default:
				break;
			}

			// Pinned units get no cooldown here; teleport sets theirs.
			if (true == acted && false == isPinned[unit]) unitCooldown[unit] = 1;
		}

		return acted;
	}

	/**
	 * When off cooldown, this toggles between types 10 and 11 and alerts nearby reactive units. It
	 * returns true only when it toggled, and callers then skip the push.
	 */
	private static final boolean tryToggleType(int unit) {
		if (0 >= unitCooldown[unit]) {
			switch (unitType[unit]) {
			case 10:
				unitType[unit] = 11;
				break;
			case 11:
				unitType[unit] = 10;
				break;
			default:
				return false;
			}

			// The afterToggle search triggers reactive units that cannot fall next to the magnet;
			// the cooldown of 1 then blocks an immediate second toggle.
			applyMagnet(unit, true);
			unitCooldown[unit] = 1;
			return true;
		}
		return false;
	}

	/**
	 * Flag numbers match loadUnitFlags, and flag 9 has no case. Any type or flag not listed gives
	 * false, which includes type -1 of a removed slot.
	 */
	private static final boolean typeHasFlag(int type, int flag) {
		switch (flag) {
		case 0: // mobile
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 15:
			case 18:
			case 19:
			case 20:
			case 23:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 1: // canAttack
			switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 23:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 2: // canFall
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 15:
			case 18:
			case 19:
			case 20:
			case 23:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 3: // isSupport
			switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 23:
			case 29:
			case 30:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 4: // isActive
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 18:
			case 19:
			case 20:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 5: // isReactive
			switch (type) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 6: // isPinned
			switch (type) {
			case 16:
			case 17:
				return true;
			default:
				break;
			}
			break;
		case 7: // isCover
			switch (type) {
			case 0:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 14:
			case 15:
			case 23:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				return true;
			default:
				break;
			}
			break;
		case 8: // isMagnet
			switch (type) {
			case 10:
			case 11:
				return true;
			default:
				break;
			}
			break;
		case 10: // isEngaged
			switch (type) {
			case 33:
				return true;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Exchanges two slots' types and all ten cell values; flags, cooldown, state and grid cells
	 * stay with the slot index.
	 */
	private static final void swapUnits(int unit, int other) {
		if (unit != other) {
			GameResources.swapBytes(unitType, unit, other);

			for (int field = 0; field < 5; ++field) {
				for (int axis = 0; axis < 2; ++axis)
					swapCellValue(axis, unit, other, field);
			}
		}
	}

	/**
	 * Swaps one axis of one field between two slots; applyContact uses it to exchange speeds.
	 */
	private static final void swapCellValue(int axis, int unit, int other, int field) {
		short saved = getCell(axis, unit, field);
		setCell(axis, unit, field, getCell(axis, other, field));
		setCell(axis, other, field, saved);
	}
}
