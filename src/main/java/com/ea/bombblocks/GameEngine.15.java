/*
 * Draws the menu-style screens and handles their keys: a list of items shown with either a second
 * text or a split bar, twenty option slots, two stacked high-score tables, a progress bar, and
 * pairs of buttons; it also takes input for an email address split over three text boxes and for a
 * yyyy/mm/dd date. All state is static and shared: layoutFlags bits request one-time redraws,
 * scroll and selection indexes pick the visible window and the cursor, and the layout metrics
 * place rows. Each list painter clears the list area, draws rows from its scroll index, then
 * redraws the separators and scroll arrows. Both key handlers offer the key to
 * GameResources.handleKey first and only then move box focus or check a committed date.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {
	/***********************************************************************/
	/*				Static Data Declarations (Class Fields)				   */
	/***********************************************************************/

	private static Image backgroundImage = null;

	private static byte[][] tileGroups = { new byte[] {9, }, new byte[] {5,6,8,7,}, new byte[] {16,17,}, 
		new byte[] {10,11,}, new byte[] {23,29,30,}, new byte[] {15,18,19,}, new byte[] {32,31,14,}, new byte[] {33,20,}};

	private static byte[] codesA = new byte[] {3,0,5,6,2};
	private static byte[] itemsSetF = new byte[] {3,7,0,5,6,2};
	private static byte[] codesD = new byte[] {1,7,0,4,2};
	private static byte[] itemsSetJ = new byte[] {4,7,0,2};
	private static byte[] dirTableB = new byte[] {0,7,4,2};
	private static byte[] keySetF = new byte[] {3,7,0,5,6,48};
	private static byte[] keySetG = new byte[] {0,7,48};
	private static byte[] keySetH = new byte[] {50,51,52};
	private static short[][] bonusTable = new short[][] { new short[] {236,}, new short[] {237,}, new short[] {238,}, new short[] {239,}, new short[] {240,246,}, new short[] {241,245,}, new short[] {242,244,}, new short[] {243,247,}};

	private static short buttonWidth = 0;
	private static short headerOffset = 0;
	private static short footerY = 0;
	private static short headerHeight = 0;
	private static short contentHeight = 0;
	private static short buttonHeight = 0;
	private static short entryStartX = GameResources.ratioToFixed(5, 50);

	static Random random = null;
	private static short boxStartX = 0;
	private static short boxTextMaxWidth = 0;

	// 점수 목록 (위쪽 표 / 아래쪽 표)
	private static int[] upperRanks = new int[5];
	private static String[] upperNames = new String[5];
	private static int[] upperScores = new int[5];
	private static int[] lowerRanks = new int[5];
	private static String[] lowerNames = new String[5];
	private static int[] lowerScores = new int[5];
	/**
	 * Number of valid rows in the parallel upper and lower rank, name and score arrays;
	 * paintHighScores reads indexes from scrollIndex up to this count, and the arrays hold five
	 * entries each.
	 */
	private static int scoreCount = 0;

	private static byte selectedOption = 0;
	private static byte scrollIndex = 0;
	private static byte selectedButton = 0;
	private static byte barUnit = 0;
	private static byte barHeight = 0;
	private static byte separatorHeight = 0;
	private static short boxTextPadding = 0;
	private static short buttonY = 0;

	/**
	 * Bit flags checked by the painters: bit 32 asks for the header message (and, in paintButtons,
	 * the separators) to be drawn, bit 2 asks for a full black clear; each painter except
	 * paintButtons clears the bit it has drawn, so that work happens once per request.
	 */
	private static byte layoutFlags = 0;

	/**
	 * Shared scratch buffers, emptied before each use; drawRow needs both because wrapText reads
	 * the text from tempBuffer and writes the fitted text into compareBuffer.
	 */
	private static StringBuffer tempBuffer = null;
	private static StringBuffer compareBuffer = null;

	private static byte itemCount;
	private static StringBuffer[] helpTexts = null;
	private static int[] barValues = null;
	private static int[] barMaxValues = null;
	private static StringBuffer[] altLines = null;

	private static byte layoutMode;
	private static byte rowHeight;
	private static byte visibleRows;
	private static byte currentLine;
	private static byte listBaseX;
	private static byte scoreRows;

	private static StringBuffer emailBuffer = new StringBuffer(48);
	private static StringBuffer dateBuffer = new StringBuffer(16);
	/**
	 * Set by handleCommandKey when GameResources.handleKey consumes a key other than 2 or 5.
	 */
	private static boolean inputsDirty;


	/**
	 * Draws rows listBaseX up to listBaseX+visibleRows, clamped to itemCount; layoutMode selects
	 * whether each row shows an altLines text (mode 0) or a bar split between barValues and
	 * barMaxValues (any other mode).
	 */
	private final void paintItemList(Graphics g) {
		if(0!=(layoutFlags&32)) {
			tempBuffer.delete(0,tempBuffer.length());
			appendTypeName(layoutMode,tempBuffer);
			drawMessage(g,tempBuffer.toString(),4);
			layoutFlags &= ~32;
		} // end if(...)
		clearListArea(g);
		
		int itemX = tableValue(6,0,(byte)2)<<1;
		// Centres the block of visibleRows rows vertically: e.g. footerY 200, headerOffset 40,
		// separatorHeight 4, 5 rows of 20 leave 56, so rows start 28 below headerHeight.
		int itemY = headerHeight+((footerY-headerOffset-separatorHeight-visibleRows*rowHeight)>>1);
		// Example: listBaseX 3, visibleRows 5, itemCount 6 gives itemLast 8, clamped to 6, so only
		// rows 3 to 5 are drawn.
		int itemLast = listBaseX+visibleRows;
		if(itemCount<itemLast)
			itemLast = itemCount;
		for(byte itemIdx = listBaseX;itemIdx<itemLast;itemIdx++) {
			final byte itemType = layoutMode;
			final int endX = itemX;
			final int endY = itemY+(rowHeight>>1);
			// 항목명 가로 출력 길이 제한   
			final int itemString = itemIdx;
			// The name text may use the width left after its start and five barUnits kept for the
			// value column on the right.
			final int itemWidth = screenWidth - endX - (barUnit<<2) - barUnit;
			final int endItem = 32; // endX, endY에 대한 Alignment 값 
			final String ellString = "...";
			// wrapText fits the name into itemWidth using "..." as the ellipsis string, writing
			// into tempBuffer, which is then drawn.
			GameResources.wrapText(helpTexts[itemString].toString(),tempBuffer,itemWidth,ellString);
			GameResources.drawAlignedString(g,tempBuffer.toString(),endX,endY,endItem);
			
			switch(itemType) {
				case 0: {
					tempBuffer.delete(0,tempBuffer.length());
					tempBuffer.append(altLines[itemString]);									
					final int startX = screenWidth-4;
					final int endY2 = itemY+(rowHeight>>1);
					final int align = 36; // endX, endY에 대한 Alignment 값 		
					GameResources.drawAlignedString(g,tempBuffer.toString(),startX,endY2,align);
					break; 
				} // end case 0:
				
				case 1:
				default: {
					final int valueA = barValues[itemString] ;
					final int valueB = barMaxValues[itemString];
					final int startX1 = screenWidth-(barUnit*5);
					final int startX2 = startX1+tableValue(6,9,(byte)2);
					final int startY = itemY+((rowHeight-barHeight)>>1);
					// The bar is three barUnits wide and the green part takes valueA's share:
					// barUnit 4 gives 12 pixels, and valueA 3, valueB 1 give 12*3/4 = 9 green and
					// 3 red; when both are 0 the split is 6 and 6, which also avoids dividing by
					// zero.
					final int endX1 = barUnit*3;
					// 두 값의 비율만큼 막대를 나누어 출력 (합이 0이면 절반)
					final int endX2 = ((valueA+valueB)>0)?(endX1*valueA)/(valueA+valueB):(endX1>>1);
					final int endX3 = endX1;
	
					// The two image pieces from table 6 (entries 9 and 10) frame the filled bar on
					// the left and right; the fill starts after piece 9's width.
					drawClipped(g,6,9,startX1,startY,false,false,0);
					g.setColor(0x255B25);                                
					g.fillRect(startX2,startY,endX2,tableValue(6,20,(byte)3));
					g.setColor(0x5C2828);
					g.fillRect(startX2+endX2,startY,(endX3-endX2),tableValue(6,20,(byte)3));
					drawClipped(g,6,10,startX2+endX3,startY,false,false,0); 
					
					// The sum of both values is written centred over the bar's five-barUnit
					// column.
					GameResources.drawAlignedString(g,""+(valueA+valueB),startX1+((barUnit*5)/2),startY+(tableValue(6,9,(byte)3)>>1),34);
					
					break; 
				} // end default, case 1:										
			} // end switch(itemType) 
		
			// cursor
			if(5!=layoutMode) {
				// Mode 5 rows never get the cursor corners; in every other mode the row equal to
				// currentLine is marked.
				if(itemIdx==currentLine)
					drawCorners(g,(itemX>>1),itemY+(rowHeight>>1),(byte)0);
			} // end if(5!=layoutMode)
			
			// 다음 항목 출력 위치 
			itemY += rowHeight;
	   	} // end for(byte itemIdx = listBaseX...

		drawSeparator(g,0,headerOffset,screenWidth);
		drawSeparator(g,0,footerY,screenWidth);
		// The up arrow shows while rows exist above listBaseX, the down arrow while itemCount
		// extends past the visible window.
		drawArrows(g,0<listBaseX,itemCount>listBaseX+visibleRows,headerOffset,footerY);
    
	} // end paintItemList(...)
    
    private final void paintBackground(Graphics g) {
		
     	// Bit 2 blacks out the whole screen once; drawCanvas then runs on every call.
     	if(0!=(layoutFlags&2)) {
			g.setColor(0x0);
			g.fillRect(0,0,screenWidth,screenHeight);
			layoutFlags &= ~2;
     	} // end if(0!=(...
     	
		drawCanvas(g);
 		
    } // end paintBackground(...)
	
	private final void paintButtons(Graphics g) {
     	// Local copy of the static buttonY used for both separators and the button band.
     	final short buttonY = this.buttonY;
     	// Bit 32 is tested but not cleared here, so the separators are redrawn as long as the bit
     	// stays set.
     	if(0!=(layoutFlags&32)) { 
			drawSeparator(g,0,buttonY,screenWidth);
			drawSeparator(g,0,buttonY+separatorHeight+buttonHeight,screenWidth);
     	} // end if(0!=(...
		
		int bmY = buttonY+separatorHeight;

		final int startY = bmY;
		final int endY   = buttonHeight;
		
		g.setColor(0x0);	                       
		// Clears only the band between the two separators before the text area and buttons are
		// redrawn.
		g.fillRect(0,startY,screenWidth,endY);
		
		GameResources.drawTextArea(g,(short)4,(short)bmY);
	        
		final int fontHeight = GameResources.getFontHeight();
		final int areaHeight = GameResources.getAreaHeight();
		
		// Buttons sit four pixels below the text area, whose height comes from
		// GameResources.getAreaHeight.
		bmY += areaHeight+4;
		// Buttons are placed buttonWidth apart, centred on centerX; the label is drawn above each
		// image, which starts one font height lower.
		int bmX = centerX-(buttonWidth>>1);
		
		// 왼쪽 버튼
		int startIdx = 18;
		
		// Left button uses image 18 of table 6 and label string 170; selectedButton 0 puts the
		// cursor on it.
		drawClipped(g,6,startIdx,bmX,bmY+fontHeight,false,false,2);
		// cursor
		if(0==selectedButton)
			drawCorners(g,bmX,bmY+fontHeight+(tableValue(6,18,(byte)3)>>1),(byte)3);
		
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(GameResources.getString((short)170));	 
		GameResources.drawAlignedString(g,tempBuffer.toString(),bmX,bmY,2);
      
		// 오른쪽 버튼
		startIdx = 19;
		
		// Right button uses image 19 and label string 171; selectedButton 1 puts the cursor on it.
		bmX = centerX+(buttonWidth>>1);
		drawClipped(g,6,startIdx,bmX,bmY+fontHeight,false,false,2);
	 	  
		// cursor
		if(1==selectedButton)
			drawCorners(g,bmX,bmY+fontHeight+(tableValue(6,19,(byte)3)>>1),(byte)3);
		
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(GameResources.getString((short)171));	 
		GameResources.drawAlignedString(g,tempBuffer.toString(),bmX,bmY,2);
	
	} //  end paintButtons(...)

	/**
	 * Lists twenty fixed slots from scrollIndex, showing the entry text of filled slots and '-'
	 * for empty ones, with the cursor on selectedOption.
	 */
	private final void paintOptionList(Graphics g) {
        if(0!=(layoutFlags&32)) {
			drawMessage(g,GameResources.getString((short)265),4);
			layoutFlags &= ~32;
		} // end if(0!=(...
     
		clearListArea(g);
		
		int itemX = tableValue(6,0,(byte)2)<<1;
		// Rows are centred in contentHeight here, not in the footerY-based height used by
		// paintItemList.
		int itemY = headerHeight+((contentHeight-visibleRows*rowHeight)>>1);
		int itemLast = scrollIndex+visibleRows;
		// The slot count is fixed at 20, so the window is clamped to that rather than to a stored
		// count.
		if(20<itemLast)
			itemLast = 20;
	
		for(byte idx = scrollIndex;idx<itemLast;idx++) {            
            final String message;
            tempBuffer.delete(0,tempBuffer.length());
            if(hasEntry(idx)) {
            	appendEntryText(idx,tempBuffer);
            } // end if(hasEntry(idx))
            else
            	tempBuffer.append('-');
            message = tempBuffer.toString();
			GameResources.drawAlignedString(g,message,itemX,itemY+(rowHeight>>1),32);
            
			// cursor
			if(idx==selectedOption)
				drawCorners(g,(itemX>>1),itemY+(rowHeight>>1),(byte)0);
            
			// 다음 항목 출력 위치 
			itemY += rowHeight;
         
        } // end for(byte idx = scrollIndex;
        
		drawSeparator(g,0,headerOffset,screenWidth);
		drawSeparator(g,0,footerY,screenWidth);
		// The up arrow depends on selectedOption being above 0 and the down arrow on slots
		// remaining past scrollIndex+visibleRows.
		drawArrows(g,0<selectedOption,20>scrollIndex+visibleRows,headerOffset,footerY);
        
    } // end paintOptionList(...)

	private final void paintHighScores(Graphics g) {
		if(0!=(layoutFlags&32)) {
			drawMessage(g,GameResources.getString((short)260),4);
			layoutFlags &= ~32;
		} // end if(0!=(...

		clearListArea(g);

		// Both tables scroll together: the same scrollIndex window, clamped to scoreCount, is
		// applied to the upper and lower arrays.
		int rowLast = scrollIndex+scoreRows;
		if(scoreCount<rowLast)
			rowLast = scoreCount;

		// 위쪽 표: 목록 영역의 위쪽 절반
		int rowY = headerHeight+(((contentHeight>>1)-scoreRows*rowHeight)>>1);
		// Upper rows are centred in the top half of contentHeight: contentHeight 200 with 4 rows
		// of 20 starts them 10 below headerHeight.
		for(int idx = scrollIndex;idx<rowLast;idx++) {
			drawRow(g,upperRanks[idx],upperNames[idx],upperScores[idx],rowY);
			rowY += rowHeight;
		} // end for(int idx = scrollIndex...

		// The middle separator is centred on the half-way line, so each table gets half the
		// content height less half a separator.
		drawSeparator(g,0,headerHeight+(contentHeight>>1)-(separatorHeight>>1),screenWidth);

		// 아래쪽 표: 구분선 아래 절반
		rowY = headerHeight+(contentHeight>>1)+(separatorHeight>>1)+(((contentHeight>>1)-scoreRows*rowHeight)>>1);
		// Lower rows start below the separator and are centred in the bottom half the same way as
		// the upper rows.
		for(int idx = scrollIndex;idx<rowLast;idx++) {
			drawRow(g,lowerRanks[idx],lowerNames[idx],lowerScores[idx],rowY);
			rowY += rowHeight;
		} // end for(int idx = scrollIndex...

		drawSeparator(g,0,headerOffset,screenWidth);
		drawSeparator(g,0,footerY,screenWidth);
		// The down arrow shows while scoreCount rows remain beyond the scoreRows window.
		drawArrows(g,0<scrollIndex,scoreCount>scrollIndex+scoreRows,headerOffset,footerY);

	} // end paintHighScores(...)
     
    /**
	 * @param index
	 * @param name
	 * @param score
	 * @param rowY
	 */
	private static void drawRow(Graphics g,int index,
		String name,int score,int rowY) {
	
		// Builds "rank name" and fits it into the screen width minus margins and six '0' widths,
		// leaving room for the score right-aligned at screenWidth-4.
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(index).append(' ').append(name);
		
		GameResources.wrapText(tempBuffer.toString(),compareBuffer,screenWidth-8-GameResources.charWidth('0')*6,"...");
		GameResources.drawAlignedString(g,compareBuffer.toString(),4,rowY,0);
		
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(score);
		GameResources.drawAlignedString(g,tempBuffer.toString(),screenWidth-4,rowY,4);
		
     } // end drawRow(...)
	
	/**
	 * @param g
	 * @param message
	 */
	private final void paintProgress(Graphics g,short message) {
    	// The header and message string are drawn only when hasModeBits accepts layoutFlags; bit
    	// 32 is cleared and the result passed through consumeFlag.
    	if(hasModeBits(layoutFlags)) {
			drawMessage(g,GameResources.getString((short)152),4);
			GameResources.drawAlignedString(g,GameResources.getString(message),4,headerHeight+4,0);
			layoutFlags = consumeFlag(layoutFlags &= ~32);
		} // end if(...
		
		int value = 0;

		g.setColor(0,0,0);
		g.fillRect(0,centerY-5,screenWidth,10);	 	
		
		// The bar width is this percentage of the screen: screenWidth 176 and value 50 give an
		// 88-pixel bar starting at centerX-44.
		value = GameResources.randomPercent(0,100);
		
		g.setColor(128,0,0);                          
		g.fillRect(centerX-((screenWidth*value/100)>>1),centerY-5,(screenWidth*value/100),10);
    
    } // end paintProgress(...)
	
	private final void paintActionButtons(Graphics g) {
     	if(0!=(layoutFlags&32)) { 
			drawMessage(g,GameResources.getString((short)152),4);
			GameResources.drawTextArea(g,(short)4,(short)(headerHeight+4));
		    layoutFlags &= ~32;
		} // end if(...
		
		// The button row is placed above the footer, leaving room for one font line and the height
		// of image 8 of table 3 plus four pixels.
		final int startY = footerY-GameResources.getFontHeight()-tableValue(3,8,(byte)3)-4;
		
		g.setColor(0x0);	                       
		// Clears a band a quarter of contentHeight plus eight pixels high before the buttons are
		// redrawn.
		g.fillRect(0,startY,screenWidth,(contentHeight>>2)+8);		
		
		int bmY = startY;
		// These buttons sit eight pixels further out on each side than in paintButtons; labels are
		// strings 207 and 221, images 7 and 8 of table 3.
		int bmX = centerX-(buttonWidth>>1)-8;
		
		int fontHeight = GameResources.getFontHeight();
		
		// 왼쪽 버튼
		int startIdx = 7;
		
		drawClipped(g,3,startIdx,bmX,bmY+fontHeight,false,false,2); 
		// cursor
		if(0==selectedButton)
			drawCorners(g,bmX,bmY+GameResources.getFontHeight()+(tableValue(3,7,(byte)3)>>1),(byte)3);
		
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(GameResources.getString((short)207));
		GameResources.drawAlignedString(g,tempBuffer.toString(),bmX,bmY,2);		
		bmX = centerX+(buttonWidth>>1)+8;
          	
		// 오른쪽 버튼
		startIdx = 8;
		
		drawClipped(g,3,startIdx,bmX,bmY+fontHeight,false,false,2);               			 		
		// cursor
		if(1==selectedButton)
			drawCorners(g,bmX,bmY+fontHeight+(tableValue(3,8,(byte)3)>>1),(byte)3);
		
		tempBuffer.delete(0,tempBuffer.length());
		tempBuffer.append(GameResources.getString((short)221));
		GameResources.drawAlignedString(g,tempBuffer.toString(),bmX,bmY,2);
	   
	} // end paintActionButtons(...)
	
	/**
	 * @param buf
	 * @return
	 */
	private final boolean isValidEmail(StringBuffer buf) {
		// Appends the three box texts into buf joined as box0 '@' box1 '.' box2.
		GameResources.appendBoxText(buf,0);
		buf.append('@');
		GameResources.appendBoxText(buf,1);
		buf.append('.'); 
		GameResources.appendBoxText(buf,2);
		buf.toString();
		
		// The checks read emailBuffer: an '@' or '.' that is missing or at the first position
		// rejects it, and an empty buffer fails here since indexOf returns -1.
		if((1>emailBuffer.toString().indexOf('@')) || (1>emailBuffer.toString().indexOf('.')))
			return false;

		// 허용되지 않는 문자가 있으면 false
		char c;
		// Any character outside a-z, A-Z, 0-9 and '.', '@', '_', '-' rejects the address.
		for(int i=0;i<emailBuffer.length();i++) {
			c = emailBuffer.charAt(i);
			if((c<'a') || (c>'z')) {
				if((c<'A') || (c>'Z')) {
					if((c<'0') || (c>'9')) {
						if('.' != c) {
							if('@' != c) {
								if('_' != c) {
									if('-' != c)
										return false;
								} // end if('_' != c)
							} // end if('@' != c)
						} // end if('.' != c)
					} // end if((c<'0') || (c>'9'))
				} // end if((c<'A') || (c>'Z'))
			} // end if((c<'a') || (c>'z'))
		} // end for(...)

		return true;
	} // end isValidEmail(...)
	
	/**
	 * @param email
	 */
	private static void parseEmailParts(String email) {
        // Splits an address back into the three boxes; with no '@', or no '.' after it, the boxes
        // are left unchanged.
        final int atSign = email.indexOf('@');
        if(-1 != atSign) {
        	final int dotAfter = email.indexOf('.', atSign);
        	if(-1 != dotAfter) {
        		GameResources.setBoxText(email.substring(0, atSign), 0);           
        		GameResources.setBoxText(email.substring(atSign + 1, dotAfter), 1);
        		GameResources.setBoxText(email.substring(dotAfter + 1), 2);
        		// Focus is left on the last box after a successful split.
        		GameResources.setActiveBox(2);
        	} // end if(-1 != dotAfter)
        } // end if(-1 != atSign) 
	} // end parseEmailParts(...)
	
	/**
	 * @param behavior
	 * @param key
	 */
	private static boolean handleCommandKey(int behavior,int key) {
	
		// Keys consumed by GameResources.handleKey take priority over focus moves; keys 2 and 5
		// are consumed without marking the inputs dirty.
		if(GameResources.handleKey(key)) {
			if((2!=key) && (5!=key))
				inputsDirty = true;
			return true;	
		} // end if(GameResources.handleKey(key))
		
		// Screen key가 발생하면 이전 Box로 이동
		if(-7==key) {
			// Key -7 steps focus back one box (2 to 1, 1 to 0); on box 0 it falls through to the
			// behavior switch.
			if(GameResources.getActiveBox()==2) { // ".xx"
				GameResources.setActiveBox(1); // to "@xx"
				return true;
			} // end if(GameResources.getActiveBox()==2)
			
			if(GameResources.getActiveBox()==1) { // "@xx"
				GameResources.setActiveBox(0); // to "xx"
				return true;
			} // end if(GameResources.getActiveBox()==1)
		} // end if(-7==key)
		
		// behavior에 따라 Box 포커스 이동
		switch(behavior) {
			// Behavior 1 moves focus back one box with sound 1; on box 0 nothing moves and the
			// method returns false.
			case 1: {
				if(GameResources.getActiveBox()==2) { // 포커스가 도메인의 맨끝에 있는 .xx 박스인 경우
					// 효과음 play 
					playSound((byte)1,false); 
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==2)
				
				if(GameResources.getActiveBox()==1) { // 포커스가 @xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(0);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				break;
			} // end case 1:
		
			// Behaviors 2 and 16 both move focus forward one box (0 to 1, 1 to 2) with sound 1; on
			// box 2 nothing moves.
			case 2: {
				if(GameResources.getActiveBox()==1) { // 포커스가 @xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(2);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				if(GameResources.getActiveBox()==0) { // 포커스가 xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 2:
			
			// Behavior 4 jumps straight back to box 0 from either later box.
			case 4: {
				if(GameResources.getActiveBox()==1 || GameResources.getActiveBox()==2) { // xx 박스로 포커스를 바꾸어 주어야 한다.
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(0);
					return true;
				} // end if(...)
				break;
			} // end case 4:
			
			// Behavior 8 only moves from box 0 to box 1.
			case 8: {
				if(GameResources.getActiveBox()==0) { // 포커스가 xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
					
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 8:
		
			case 16: {
				if(GameResources.getActiveBox()==1) { // 포커스가 @xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(2);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				if(GameResources.getActiveBox()==0) { // 포커스가 xx 박스인 경우
					// 효과음 play
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 16:
		} // end switch(behavior)
		
		// Reached when no box moved and the key was not consumed, telling the caller the key is
		// unhandled.
		return false;
	} // end handleCommandKey(...)
		
   /**
     * @param options
     * @param key
     */
   private final boolean handleDateKey(int options,int key) {      
      
		// The '*' and '#' key codes are swallowed and reported as handled without changing input.
		if ( 0x2a == key ){ // *
		   return true;
		}
		else if ( 0x23 == key ){ // #
		   return true;
	    }
  
		// When getCursorLimit for this key and active box returns more than 10, the key is
		// reported unhandled before the text box sees it.
		if(10<GameResources.getCursorLimit(key,GameResources.getActiveBox()))
			return false;
		
    	if(GameResources.handleKey(key))
			return true; 
	
		// NEXT EVENT에 대한 처리를 위한 Switch Case	
		switch(options) {
			// Option 16 commits the date: it copies the active box text into dateBuffer and checks
			// length, year, month and day, each failure showing a message and calling
			// changeState(8,-32).
			case 16: { // yyyy/mm/dd 날짜 입력 완료
				
               	playSound((byte)2,false);  
				dateBuffer.delete(0,dateBuffer.length());
				GameResources.appendBoxText(dateBuffer,GameResources.getActiveBox());
				
				//1. yyyy/mm/dd 형식의 길이 체크
				if( 10 != dateBuffer.length() ){
					// Only text of exactly ten characters, as in "1999/07/15", gets past this
					// check.
					showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
					changeState((byte)8,(byte)-32);
					return true;
				} // end if( 10 != dateBuffer.length() )
				
				//2. '/'를 제거하여 yyyymmdd 숫자로 파싱
				dateBuffer.deleteCharAt(4);
				dateBuffer.deleteCharAt(6);
           	 
				try{
					// The year is the first four digits: 19990715/10000 = 1999; it must lie from
					// 1880 to 2008, and a failure clears the buffer instead of restoring the
					// slashes.
					int year = Integer.parseInt(dateBuffer.toString())/10000;
					
					if( 1880 > year || 2008 < year ){
						dateBuffer.delete(0, dateBuffer.length());
						showMessage(GameResources.getString((short)224),(byte)8,(byte)-11);
						changeState((byte)8,(byte)-32);
						return true;
					}
					
					// Month is the middle pair: (19990715 - 19990000)/100 = 7; values outside 1 to
					// 12 restore the slashes at 4 and 7 and fail.
					int month = (Integer.parseInt(dateBuffer.toString())-(year*10000))/100;
									  
					if ( 12 < month || 1 > month ) {
						dateBuffer.insert( 4, '/');
						dateBuffer.insert( 7, '/');
						showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
						changeState((byte)8,(byte)-32);
						return true;
					}
						
					// Day is the last two digits: 19990715 % 100 = 15.
					int date = Integer.parseInt(dateBuffer.toString())%100;
				 
					// Each month group breaks out of the switch when the day is in range and
					// otherwise restores the slashes and fails; months 1, 3, 5, 7, 8, 10 and 12
					// allow 1 to 31.
					switch ( month ) {
						case 1:
						case 3:
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
							if ( 31 >= date && 1 <= date ) {
								break;
							}						  
						
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
							
						// February accepts days 1 to 29 for every year, and April, June, September
						// and November accept 1 to 30.
						case 2:
							if ( 29 >= date && 1 <= date ) {
								break;
							}
						  
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
						
						case 4:
						case 6:
						case 9:
						case 11:
							if ( 30 >= date && 1 <= date )
								break;
					   
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
					}
				}catch(Exception e){
					// Non-digit text makes parseInt throw; the slashes are put back at 4 and 7
					// before the same error message and state change.
					dateBuffer.insert( 4, '/');
					dateBuffer.insert( 7, '/');
					showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
					changeState((byte)8,(byte)-32);
					return true;
				}
 	
				//3. 날짜가 올바를 경우 다음 상태로 이동		 
				changeState((byte)8,(byte)-35);
				// Reached only after every check passes, following changeState(8,-35).
				return true;
			} // end case 16:

			// Option 512 plays sound 3 and moves to state -11 without checking the date.
			case 512: {
				playSound((byte)3, false);
				changeState((byte)8,(byte)-11);
				return true;	
			} // end case 512 
		} // end switch(options)
		
		// Any other option, for a key GameResources.handleKey did not consume, is reported
		// unhandled.
		return false;
	} // end handleDateKey(...)
	
} // end class GameEngine
