/*
 * Runs the per-frame game logic and the key handling for several menu screens on top of Painter.
 * Each frame, updateAnimations advances the animation slots and lets UnitBattle update its units.
 * It then moves a thrown projectile through moveState 2 to 7 and carries floating score texts
 * through four stages: slide-in, pause, straight-line flight, and arrival, which adds their value
 * to cursorCol. Each key handler serves one screen, returns true when it consumed the key, and
 * switches screens through changeState, always passing screenState first. dirtyFlags bits 0x1 and
 * 0x20 are raised whenever something must be redrawn, and isSequenceDone reports when the
 * projectile, the units and every score text have all finished.
 */
package com.ea.bombblocks;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable
{
	private static Image backgroundImage = null;

	/** 语言代码 */
	private static String[] languageCodes =
	{ "en", "fr", "de", "es", "it" };

	private static byte[] codesB =
	{ 3, 5, 6, 2 };
	private static byte[] codesC =
	{ 0, 7, 4, 2 };
	private static byte[] codesD =
	{ 1, 7, 0, 4, 2 };
	private static byte[] itemsSetJ =
	{ 4, 7, 0, 2 };
	private static byte[] dirTableB =
	{ 0, 7, 4, 2 };
	private static byte[] columnIds =
	{ 11, 10, 13, 12 };

	/** 滚动列表各项的静止位置 */
	private static short[] labelOffsets = null;

	/** 每帧滚动的距离 */
	private static short columnCount = 0;

	/**
	 * Height used with an 8-pixel inset when handleSideKey re-shows the current text page.
	 */
	private static short listHeight = 0;

	/**
	 * Passed as the first argument of every changeState call made by the key handlers.
	 */
	private static byte screenState = -1;

	/**
	 * Second changeState argument used when handleKeyAction receives key 512.
	 */
	private static byte actionArg = -1;

	/** 没有等待中的得分文字时为 true */
	private static boolean finished = false;

	/**
	 * handleCommand swallows every key while this is below 3.
	 */
	private static short comboCount = 0;

	/** 空字符串 */
	private static String blankText = "";

	/** 设置存档数据，[1] 为声音开关 */
	private static byte[] saveData = null;

	/** 改写存档标记 */
	private static boolean dirty = false;

	private static byte difficulty2 = 0;

	/** 当前选中项目索引 */
	private static byte selectedIndex2 = 0;

	/**
	 * Wraps over the cellTypes length in step with selectedIndex2 whenever a scroll completes.
	 */
	private static byte scrollOffset = 0;

	/**
	 * Entries handed to dispatchCommand for the selected index of the scrolling list.
	 */
	private static byte[] cellTypes = null;

	/**
	 * Only ever 0 or 1, toggled by keys 1 and 2 in handleKeyAction.
	 */
	private static byte focusedButton = 0;

	/** 列表滚动状态：0 静止，2/3 向两个方向滚动 */
	private static byte cursorPos = 0;

	/** 滚动列表各项的当前位置 */
	private static short[] currentPos = null;

	/**
	 * Menu item ids indexed by selectedIndex2: item 0 cycles the language, 26 toggles sound, 28,
	 * 30 and 32 set difficulty2 to 0, 1 and 2, and 10 leaves the settings menu.
	 */
	private static short[] activeShortList = null;

	/** 当前语言索引 */
	private static byte languageIndex2 = 0;

	/**
	 * Page index into activeListItems; it is clamped at both ends rather than wrapped.
	 */
	private static byte direction = 0;

	private static short[] activeListItems = null;

	static short centerX = GameResources.toFixed(12);
	static short centerY = GameResources.toFixed(14);

	/**
	 * originX, originY, areaWidth and areaHeight form the rectangle that score texts slide into
	 * and are clamped within.
	 */
	private static short originX = 0;

	private static short originY = 0;

	private static short areaWidth = 0;

	private static short areaHeight = 0;

	/**
	 * animStep and animDelay are subtracted from bulletCount and explosionMaxY before halving,
	 * giving the offsets that centre an explosion on its cell in showSprite.
	 */
	private static byte animStep = 0;

	private static byte animDelay = 0;

	private static short explosionSprite = 0;

	private static short chemExplosionSprite = 0;

	private static short comboSprite = 0;

	private static short bulletCount = 0;

	private static short explosionMaxY = 0;

	private static short coinCount = 0;

	private static short cellX = 0;

	private static short cellY = 0;

	private static short bportalAnim = 0;

	private static short chemicalAnim = 0;

	/** 动画列表：当前帧，-1 为空位 */
	private static short[] enemyX = null;

	/** 动画列表：动画ID */
	private static short[] enemyY = null;

	/**
	 * enemyVx, enemyVy and enemyHp are only shifted along with the frame and id arrays when a slot
	 * is compacted.
	 */
	private static short[] enemyVx = null;

	private static short[] enemyVy = null;

	private static short[] enemyHp = null;

	/** 动画列表中的条数 */
	private static short frameTimer = 0;

	/**
	 * Decremented when a throw starts and incremented by bumpTurnCounter.
	 */
	private static byte cursorRow = 0;

	/**
	 * Running total that every landed score text adds its signed delta to.
	 */
	private static byte cursorCol = 0;

	/** 重绘标记位 */
	private static byte dirtyFlags = (byte) 0x0;

	/**
	 * touchX and touchY are the target point copied into startTime and endTime when a throw
	 * starts.
	 */
	private int touchX = 0;

	private int touchY = 0;

	/**
	 * Projectile stage: 2 starts a throw, 3 is the flight, 4 is the landing, 5 and 6 are the fall,
	 * and 7 means done, which isSequenceDone waits for.
	 */
	private byte moveState = 0x00;

	private byte animSpeed = 0;

	private byte dirZ = 0;

	/**
	 * startTime and endTime hold the target x and y of the throw despite their names.
	 */
	private int startTime = 0;

	private int endTime = 0;

	private int curX = 0;

	private int curY = 0;

	/**
	 * resumeTime and totalTime are the per-frame x and y velocity of the projectile.
	 */
	private int resumeTime = 0;

	private int totalTime = 0;

	/** 得分文字的最大条数 */
	private static byte bufferRows = 20;
	/**
	 * Each score text uses 8 bytes in bufferCells: state, delta, slide kind, pause counter and
	 * four step signs. It also uses 8 shorts in dictionaryIndex: slide stop, major length, error
	 * accumulator, minor length, x, y, step total and steps taken.
	 */
	private static byte entryStride = 8;
	private static byte gridStride = 8;
	private static byte[] bufferCells = null;
	private static short[] dictionaryIndex = null;
	private static byte entryCount = 0;

	/**
	 * Reused for every score label so that no new buffer is built per entry.
	 */
	private static StringBuffer textBuffer2 = null;

	/** 推进各动画的帧，播放结束的从列表中移除 */
	private static void compactSlots()
	{

		// Walks backwards so that shifting later slots down never skips a slot still to be
		// visited.
		for (int i = (frameTimer - 1); i > -1; --i)
		{
			if (0 > enemyX[i])
			{
				continue;
			}
			// A slot is removed once its frame reaches the last frame of its animation. For
			// example, with frameTimer 3, when slot 1 ends, slot 2 moves to 1, slot 2 is marked -1
			// and the count becomes 2.
			if ((GameResources.getAnimLength(enemyY[i]) - 1) <= enemyX[i])
			{
				if (63 > i)
				{
					int n = (frameTimer - i - 1);
					System.arraycopy(enemyX, (i + 1), enemyX, i, n);
					System.arraycopy(enemyY, (i + 1), enemyY, i, n);
					System.arraycopy(enemyVx, (i + 1), enemyVx, i, n);
					System.arraycopy(enemyVy, (i + 1), enemyVy, i, n);
					System.arraycopy(enemyHp, (i + 1), enemyHp, i, n);
				}
				enemyX[(frameTimer - 1)] = -1;
				--frameTimer;
			}
			else
			{
				++enemyX[i];
			}
		}
	}

	/** 推进列表滚动，到位后切换选中项 */
	private static void stepScroll()
	{

		switch (cursorPos)
		{
		case 0x0:
			break;
		case 0x1:

			break;
		// Every item moves by columnCount each frame until item 2 reaches item 3's rest position.
		// All items then snap to rest and the selection moves back one, wrapping from 0 to the
		// last cell.
		case 0x2:
			for (int i = 0; i < currentPos.length; ++i)
			{
				currentPos[i] += columnCount;
			}
			if (currentPos[2] >= labelOffsets[3])
			{
				for (int i = 0; i < currentPos.length; ++i)
				{
					currentPos[i] = labelOffsets[i];
				}

				--selectedIndex2;
				if (0 > selectedIndex2)
				{
					selectedIndex2 = (byte) (cellTypes.length - 1);
				}
				--scrollOffset;
				if (0 > scrollOffset)
				{
					scrollOffset = (byte) (cellTypes.length - 1);
				}
				cursorPos = (byte) 0x0;
			}
			break;
		// Mirrors the case above: items move the other way until item 2 reaches item 1's rest
		// position, and the selection advances with wraparound to 0.
		case 0x3:
			for (int i = 0; i < currentPos.length; ++i)
			{
				currentPos[i] -= columnCount;
			}
			if (currentPos[2] <= labelOffsets[1])
			{
				for (int i = 0; i < currentPos.length; ++i)
				{
					currentPos[i] = labelOffsets[i];
				}

				++selectedIndex2;
				if (cellTypes.length <= selectedIndex2)
				{
					selectedIndex2 = (byte) 0x0;
				}
				++scrollOffset;
				if (cellTypes.length <= scrollOffset)
				{
					scrollOffset = (byte) 0x0;
				}
				cursorPos = (byte) 0x0;
			}
			break;
		default:
			break;
		}
	}

	private final void updateDropState()
	{
		switch (moveState)
		{
		// The launch point comes from centerX and centerY. The step count dx is the straight-line
		// distance divided by (ratioToFixed(0, animSpeed)·3 + HALF), so the per-frame velocity is
		// sx/dx and sy/dy and both axes arrive on the same frame.
		case 2:
			// 投掷开始
			dirZ = (byte) 0x5;
			curX = GameResources.fixedMultiply(centerX, GameResources.HALF);
			curY = centerY + GameResources.HALF;
			startTime = touchX;
			endTime = touchY;

			int sx = (startTime - curX);
			int sy = (endTime - curY);
			short dx = GameResources.fixedDivide(GameResources.fixedSqrt(GameResources.fixedMultiplyInt(sx, sx, (byte) 0x1)
					+ GameResources.fixedMultiplyInt(sy, sy, (byte) 0x1)),
					GameResources.fixedMultiply(GameResources.ratioToFixed(0, animSpeed), GameResources.toFixed(3)) +
					GameResources.HALF);
			resumeTime = GameResources.fixedDivide(sx, dx);
			totalTime = GameResources.fixedDivide(sy, dx);
			moveState = (byte) 3;
			--cursorRow;
			dirtyFlags |= (byte) 0x1;

			Painter.playSound((byte) 2, false);
			return;
		case 3:
			// x advances only while it is short of the target in the direction of travel, and it
			// is clamped so it never overshoots.
			if ((0 < resumeTime) && (curX < startTime) ||
					(0 > resumeTime) && (curX > startTime))
			{
				curX += resumeTime;
				if ((0 < resumeTime) && (curX >= startTime) ||
						(0 > resumeTime) && (curX <= startTime))
				{
					curX = startTime;
				}
			}
			curY += totalTime;
			// 尚未到达目标
			if (curY > endTime)
			{
				break;
			}
			curX = startTime;
			curY = endTime;
			moveState = (byte) 4;
			break;
		case 4:
			Painter.playSound((byte) 3, false);

			// The order covers a dropSize square centred on the landing point. Horizontal speed is
			// then halved and vertical speed zeroed, so the following fall starts level.
			short dropSize = GameResources.ratioToFixed(0, 80);
			UnitBattle.issueOrder((short) (curX - (dropSize >> 1)),
					(short) (curY - (dropSize >> 1)), dropSize, dropSize, animSpeed);
			moveState = (byte) 5;
			resumeTime >>= 1;
			totalTime = 0;
			return;
		case 5:
		case 6:
			curX += resumeTime;
			// Adds UnitBattle.zeroThreshold to vertical speed each frame until curY passes centerY
			// + ONE, which ends the sequence at state 7.
			totalTime += UnitBattle.zeroThreshold;
			curY += totalTime;
			if ((centerY + GameResources.ONE) < curY)
			{
				moveState = (byte) 7;
			}
			break;
		default:
			break;
		}
	}

	/** 每帧更新动画、单位、投掷物和得分文字 */
	private final void updateAnimations()
	{

		// Order matters: animations are advanced and compacted, units and the projectile are
		// updated, and the score texts are updated last.
		GameResources.advanceAnimFrame(bportalAnim);
		GameResources.advanceAnimFrame(cellY);
		GameResources.advanceAnimFrame(chemicalAnim);

		// 清除动画结束的元素
		compactSlots();

		UnitBattle.updateUnits();

		updateDropState();

		// Entries are visited from the last to the first so that removing one by shifting later
		// entries down leaves unvisited entries in place.
		int i = ((entryCount - 1) * entryStride);
		int j = ((entryCount - 1) * gridStride);
		for (int k = (entryCount - 1); k > -1; --k, i -= entryStride, j -= gridStride)
		{
			switch (bufferCells[i])
			{
			// 滑入
			case 1:
				// Kinds 1 and 2 move x by +10 or -10 per frame and kind 3 moves y up by 10, each
				// until it reaches the stop value. The entry then enters the pause with its
				// counter reset.
				switch (bufferCells[i + 2])
				{
				case 1:
					dictionaryIndex[j + 4] += 10;
					if (dictionaryIndex[j + 4] >= dictionaryIndex[j])
					{
						dictionaryIndex[j + 4] = dictionaryIndex[j];
						bufferCells[i] = 2;
						bufferCells[i + 3] = (byte) 0;
					}
					break;
				case 2:
					dictionaryIndex[j + 4] -= 10;
					if (dictionaryIndex[j + 4] <= dictionaryIndex[j])
					{
						dictionaryIndex[j + 4] = dictionaryIndex[j];
						bufferCells[i] = 2;
						bufferCells[i + 3] = (byte) 0;
					}
					break;
				case 3:
					dictionaryIndex[j + 5] -= 10;
					if (dictionaryIndex[j + 5] <= dictionaryIndex[j])
					{
						dictionaryIndex[j + 5] = dictionaryIndex[j];
						bufferCells[i] = 2;
						bufferCells[i + 3] = (byte) 0;
					}
					break;
				default:
					break;
				}
				break;
			// 停留，随后计算飞向目标的直线
			case 2:
				++bufferCells[i + 3];
				// After 15 paused frames the text aims at x = screenWidth/3. The line uses only
				// integer steps: the major axis moves one pixel every step, and the minor axis
				// moves when the half-length-seeded accumulator overflows. For example, deltaX 30
				// and deltaY 10 make x major, and the accumulator goes 15, 25, 35→5, so y moves on
				// the third step.
				if (15 <= bufferCells[i + 3])
				{
					int finishX = Painter.screenWidth / 3;
					short finishY = (short) ((Painter.screenHeight - areaHeight - tableValue(0, 4, (byte) 3)) >> 1);
					short deltaX = (short) (finishX - dictionaryIndex[j + 4]);
					short deltaY = (short) (finishY - dictionaryIndex[j + 5]);
					if (0 > deltaX)
					{

						deltaX = (short) -deltaX;
					}
					if (0 > deltaY)
					{
						deltaY = (short) -deltaY;
					}
					if (finishX >= dictionaryIndex[j + 4])
					{
						bufferCells[i + 4] = (byte) 1;
						bufferCells[i + 5] = (byte) 1;
					}
					else
					{
						bufferCells[i + 4] = (byte) -1;
						bufferCells[i + 5] = (byte) -1;
					}
					if (finishY >= dictionaryIndex[j + 5])
					{
						bufferCells[i + 6] = (byte) 1;
						bufferCells[i + 7] = (byte) 1;
					}
					else
					{
						bufferCells[i + 6] = (byte) -1;
						bufferCells[i + 7] = (byte) -1;
					}

					if (deltaX >= deltaY)
					{
						bufferCells[i + 4] = (byte) 0;
						bufferCells[i + 7] = (byte) 0;
						dictionaryIndex[j + 1] = deltaX;
						dictionaryIndex[j + 2] = (short) (deltaX / 2);
						dictionaryIndex[j + 3] = deltaY;
						dictionaryIndex[j + 6] = deltaX;
					}
					else
					{
						bufferCells[i + 5] = (byte) 0;
						bufferCells[i + 6] = (byte) 0;
						dictionaryIndex[j + 1] = deltaY;
						dictionaryIndex[j + 2] = (short) (deltaY / 2);
						dictionaryIndex[j + 3] = deltaX;
						dictionaryIndex[j + 6] = deltaY;
					}
					dictionaryIndex[j + 7] = (byte) 0x0;
					bufferCells[i] = (byte) 0x3;

				}
				break;
			// 沿直线移动，每帧最多 10 步
			case 3:
				// At most 10 line steps are taken per frame. Since steps count from 0 to the step
				// total inclusive, the text travels major length + 1 steps.
				for (short l = 0; (dictionaryIndex[j + 7] <= dictionaryIndex[j + 6]) && (l < 10); ++l)
				{

					dictionaryIndex[j + 2] += dictionaryIndex[j + 3];
					if (dictionaryIndex[j + 2] >= dictionaryIndex[j + 1])
					{
						dictionaryIndex[j + 2] -= dictionaryIndex[j + 1];
						dictionaryIndex[j + 4] += bufferCells[i + 4];
						dictionaryIndex[j + 5] += bufferCells[i + 6];
					}
					dictionaryIndex[j + 4] += bufferCells[i + 5];
					dictionaryIndex[j + 5] += bufferCells[i + 7];
					dictionaryIndex[j + 7]++;
				}
				if (dictionaryIndex[j + 7] > dictionaryIndex[j + 6])
				{
					bufferCells[i] = (byte) 0x4;
				}
				// A redraw is requested only once the text has reached or crossed originY.
				if (dictionaryIndex[j + 5] <= originY)
				{
					dirtyFlags |= (byte) 0x1;
				}
				break;
			// 到达：计入数值并从列表中移除
			case 4:
				byte b0 = bufferCells[i + 1];
				// The delta is applied on arrival. A positive delta plays sound 7 and a zero or
				// negative one plays sound 8.
				cursorCol += b0;
				bufferCells[i] = (byte) 0x0;

				if (0 < b0)
				{
					Painter.playSound((byte) 7, false);
				}
				else
				{
					Painter.playSound((byte) 8, false);
				}

				if (((bufferRows - 1) > k))
				{
					int n = (entryCount - k - 1);
					System.arraycopy(bufferCells, (i + entryStride), bufferCells, i, (n * entryStride));
					System.arraycopy(dictionaryIndex, (j + gridStride), dictionaryIndex, j, (n * gridStride));
				}
				// After the shift, the last slot's state byte is cleared so that the scan below
				// does not count it.
				bufferCells[((entryCount - 1) * entryStride)] = 0;
				--entryCount;

				boolean bClear = false;
				// finished is set only when no slot anywhere in the buffer is still in a live
				// state.
				for (int l = 0; l < bufferCells.length; l += entryStride)
				{
					if (0 < bufferCells[l])
					{
						bClear = true;
						break;
					}
				}

				if (!bClear)

				{
					finished = true;
				}
				dirtyFlags |= (byte) 0x1;
				break;
			default:
				break;
			}
		}
	}

	/** 播放爆炸效果
	  * @param touchScreen 为 23 时使用化学爆炸效果
	  * @param i 格子x
	  * @param j 格子y */
	public final static void showSprite(byte touchScreen, int i, int j)
	{
		Painter.playSound((byte) 9, false);

		// Kind 23 selects the chemical explosion sprite. Both sprites are centred on the cell
		// using the same half-size offsets.
		if (23 != touchScreen)
		{
			pushOpen(coinCount, explosionSprite, (short) (originX + scaledOffset(i) - ((bulletCount - animStep) >> 1)),
					(short) (originY + scaledOffset(j) -
					((explosionMaxY - animDelay) >> 1)));
		}
		else
		{
			pushOpen(coinCount, chemExplosionSprite, (short) (originX + scaledOffset(i) -
					((bulletCount - animStep) >> 1)),
					(short) (originY + scaledOffset(j) -
					((explosionMaxY - animDelay) >> 1)));
		}
	}

	public final static void bumpTurnCounter()
	{
		// Raises the redraw bit so the changed counter is shown.
		++cursorRow;
		dirtyFlags |= 1;

	}

	/** 按种类加入一条得分文字，列表已满时直接计入
	  * @param kind 种类
	  * @param gridX 格子x
	  * @param gridY 格子y */
	public static final void queueMove(int kind, int gridX, int gridY)
	{
		// Kinds map to deltas as follows: 1→+2, 2→+1, 3→-2, 4→-1, 18 and 19→+4 with the combo
		// sprite at the cell, and 33→-2. Any other kind is ignored.
		int delta = 0;
		if (1 == kind)
		{
			delta = 2;
		}
		else if (2 == kind)
		{
			delta = 1;
		}
		else if (3 == kind)
		{
			delta = -2;
		}
		else if (4 == kind)
		{
			delta = -1;

		}
		else if ((18 == kind) || (19 == kind))
		{
			delta = 4;

			pushOpen(cellX, comboSprite, (short) (originX + scaledOffset(gridX)), (short) (originY + scaledOffset(gridY)));
		}
		else if (33 == kind)
		{
			delta = -2;
		}
		else
		{
			return;
		}
		// A new entry is appended only while fewer than bufferRows entries exist. Otherwise the
		// delta is applied at once.
		if (bufferRows > entryCount)
		{
			int j = (entryCount * entryStride);
			int k = (entryCount * gridStride);

			bufferCells[j] = 1;
			bufferCells[(j + 1)] = (byte) delta;

			textBuffer2.delete(0, textBuffer2.length());
			// Non-negative deltas get an explicit '+', so a kind-1 entry reads "+2" and a kind-4
			// entry reads "-1". The width is measured for clamping.
			if (0 <= delta)
			{
				textBuffer2.append('+');
			}
			textBuffer2.append(delta);

			int textWidth = GameResources.textWidthPrefix(textBuffer2.toString(), -1);

			// Cells at or beyond cellMaxY slide up from the bottom edge and stop fontHeight + 5
			// above it, with x kept inside 5-pixel side margins.
			if (UnitBattle.cellMaxY <= gridY)
			{
				bufferCells[(j + 2)] = 3;

				dictionaryIndex[(k + 5)] = (short) (originY + areaHeight);
				dictionaryIndex[k] = (short) (dictionaryIndex[(k + 5)] - GameResources.getFontHeight() - 5);

				short x = (short) (originX + scaledOffset(gridX));
				if ((originX + 5) > x)
				{
					x = (short) (originX + 5);
				}
				if (((originX + areaWidth) - 5 - textWidth) < x)
				{
					x = (short) (originX + areaWidth - 5 - textWidth);
				}
				dictionaryIndex[(k + 4)] = x;
			}
			else
			{
				// Other cells slide in from the nearer side. The left half starts just off the
				// left edge and stops 5 pixels inside it. The right half starts at the right edge
				// and stops 5 pixels plus the text width inside it.
				if ((centerX >> 1) > gridX)
				{
					bufferCells[(j + 2)] = 1;
					dictionaryIndex[(k + 4)] = (short) (originX - textWidth);
					dictionaryIndex[k] = (short) (originX + 5);
				}
				else
				{
					bufferCells[(j + 2)] = 2;
					dictionaryIndex[(k + 4)] = (short) (originX + areaWidth);
					dictionaryIndex[k] = (short) (dictionaryIndex[(k + 4)] - textWidth - 5);
				}

				// y is clamped so that the whole line of text stays inside the area.
				short y = (short) (originY + scaledOffset(gridY));
				if (originY > y)
				{
					y = originY;
				}
				if (((originY + areaHeight) - GameResources.getFontHeight()) < y)
				{
					y = (short) (originY + areaHeight - GameResources.getFontHeight());
				}
				dictionaryIndex[(k + 5)] = y;
			}
			++entryCount;
			finished = false;
		}
		else
		{
			cursorCol += delta;
			dirtyFlags |= 1;
		}
	}

	/** 投掷、单位和得分文字是否都已结束
	  * @return 都已结束时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean isSequenceDone()
	{
		// All three must hold: the projectile has reached state 7, UnitBattle reports the battle
		// over, and no score text is still live.
		if (7 != moveState)
		{
			return false;
		}
		if (!UnitBattle.isBattleOver())
		{
			return false;
		}

		for (int j = 0; j < bufferCells.length; j += entryStride)
		{
			if (0 < bufferCells[j])
			{
				return false;
			}
		}
		// A true result also clears finished.
		finished = false;
		return true;
	}

	/** 两个按钮之间切换焦点的按键处理
	  * @param i 键
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean handleKeyAction(int i)
	{
		boolean b = false;
		switch (i)
		{
		// Keys 2 and 1 move focus to button 1 and button 0. A sound plays only when focus actually
		// changes, but the key is consumed either way.
		case 2:
			if (0 == focusedButton)
			{
				focusedButton = 1;
				Painter.playSound((byte) 1, false);
			}
			b = true;
			break;
		case 1:
			if (1 == focusedButton)
			{
				focusedButton = 0;
				Painter.playSound((byte) 1, false);
			}
			b = true;
			break;
		case 512:
			Painter.playSound((byte) 3, false);
			changeState(screenState, actionArg);
			b = true;
			break;
		default:
			break;
		}
		return b;
	}

	/** 菜单画面的按键处理
	  * @param keyType 键
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean handleMenuKey(int keyType)
	{
		boolean ret = false;
		switch (keyType)
		{
		// Keys 4 and 8 move the selection, wrapping over activeShortList.
		case 4:
			--selectedIndex2;
			if (0 > selectedIndex2)
			{
				selectedIndex2 = (byte) (activeShortList.length - 1);
			}
			Painter.playSound((byte) 1, false);
			ret = true;
			break;
		case 8:
			++selectedIndex2;
			if (activeShortList.length <= selectedIndex2)
			{
				selectedIndex2 = (byte) 0x0;
			}
			Painter.playSound((byte) 1, false);
			ret = true;
			break;
		case 1:
		case 2:
			switch (activeShortList[selectedIndex2])
			{
			// 语言
			case 0:
				// Key 2 moves forward and key 1 moves backward through languageCodes with
				// wraparound. The change is applied immediately and marked for saving.
				if (2 == keyType)
				{
					++languageIndex2;
					if (languageCodes.length <= languageIndex2)
					{
						languageIndex2 = (byte) 0x0;
					}
				}
				else
				{
					--languageIndex2;
					if (0 > languageIndex2)
					{
						languageIndex2 = (byte) (languageCodes.length - 1);
					}
				}
				Painter.playSound((byte) 1, false);
				selectLanguage(languageIndex2);
				dirty = true;
				dirtyFlags |= (byte) 0x20;
				ret = true;
				break;
			// 声音开关
			case 26:
				// The sound cue plays only on the path that has just enabled sound.
				if (0 != saveData[1])
				{
					saveData[1] = (byte) 0x0;
					Painter.setSoundEnabled(false);
				}
				else
				{
					saveData[1] = (byte) 0x1;
					Painter.setSoundEnabled(true);
					Painter.playSound((byte) 2, false);
				}
				dirty = true;
				ret = true;
				break;
			default:
				break;
			}
			break;
		// Keys 16 and 256 on a difficulty item store the level and call changeState(3, 16). Other
		// items leave the key unhandled so the caller can try it.
		case 16:
		case 256:
			switch (activeShortList[selectedIndex2])
			{
			case 28:
				Painter.playSound((byte) 2, false);
				difficulty2 = (byte) 0x0;
				changeState((byte) 3, (byte) 16);
				ret = true;
				break;
			case 30:
				Painter.playSound((byte) 2, false);
				difficulty2 = (byte) 0x1;
				changeState((byte) 3, (byte) 16);
				ret = true;
				break;
			case 32:
				Painter.playSound((byte) 2, false);
				difficulty2 = (byte) 0x2;
				changeState((byte) 3, (byte) 16);
				ret = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/** 文字列表翻页的按键处理
	  * @param id 键
	  * @param detail 与键一同传入的值
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private static boolean handleSideKey(int id, int detail)
	{
		boolean b = false;
		// handleBaseKey gets the first chance at every key.
		if ((b = handleBaseKey(id, detail)))
		{

		}
		else
		{
			switch (id)
			{
			case 1:
				// Keys 1 and 2 page backwards and forwards without wrapping. Both are reported
				// handled even at the first or last page.
				if (0 < direction)
				{
					Painter.playSound((byte) 1, false);
					--direction;
					showTextAt(activeListItems[direction], (short) (Painter.screenWidth - 8), listHeight - 8);
					dirtyFlags |= 0x20;
				}
				b = true;
				break;
			case 2:
				if (activeListItems.length > (direction + 1))
				{
					Painter.playSound((byte) 1, false);
					++direction;
					showTextAt(activeListItems[direction], (short) (Painter.screenWidth - 8), listHeight - 8);
					dirtyFlags |= 0x20;
				}
				b = true;
				break;
			default:
				break;
			}
		}
		return b;
	}

	/** 滚动列表画面的按键处理
	  * @param i 键
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean handleCommand(int i)
	{
		boolean b = false;
		// Until comboCount reaches 3, every key is reported handled and nothing else happens.
		if (3 > comboCount)
		{
			return true;
		}
		switch (i)
		{
		case 1:
			startLoadingB();
			b = true;
			break;
		case 2:
			startLoadingA();
			b = true;
			break;
		case 16:
		case 256:
			Painter.playSound((byte) 2, false);
			// 滚动中不执行选中项
			if (0 == cursorPos)
			{
				b = dispatchCommand(cellTypes[selectedIndex2]);
			}
			else
			{
				b = true;
			}
			break;

		case 512:
			Painter.playSound((byte) 3, false);
			changeState(screenState, (byte) 21);
			b = true;
			break;
		default:
			break;
		}
		return b;
	}

	/** 设置菜单的按键处理，离开时保存改动过的设置
	  * @param i 键
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean handleAction(int i)
	{
		boolean b = false;
		if ((b = handleMenuKey(i)))
		{
		}
		else if (((512 == i) || (((16 == i) || (256 == i)) && (10 == activeShortList[selectedIndex2]))))
		{
			Painter.playSound((byte) 3, false);
			if (dirty)
			{
				Painter.saveRecord(saveData, "r", 0);
				dirty = false;
			}
			changeState(screenState, (byte) 22);
			b = true;
		}
		return b;
	}

	/** 文字列表画面的按键处理，返回键回到上一画面
	  * @param i 键
	  * @param detail 与键一同传入的值
	  * @return 处理了键时返回 <code>true</code>，否则返回 <code>false</code> */
	private final boolean handleKeyPair(int i, int detail)
	{
		boolean b = false;
		// The paging keys are tried first, and only key 512 is handled here.
		if ((b = handleSideKey(i, detail)))
		{
		}
		else
		{

			switch (i)
			{
			case 512:
				Painter.playSound((byte) 3, false);
				changeState(screenState, (byte) 22);
				b = true;
				break;
			default:
				break;
			}
		}
		return b;
	}
}
