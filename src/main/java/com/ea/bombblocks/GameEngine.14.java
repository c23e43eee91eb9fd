/*
 * Runs the game's network puzzle work on a worker thread and keeps the lists and records that this
 * work fills. processCommand dispatches on screenState and subState to fetch a puzzle list, reload
 * one puzzle, post a puzzle, upload pending scores or run an account step. It stores the outcome
 * in hudTimer and the progress step in hudMode. Fetched rows go into parallel static arrays
 * indexed by row, and puzzle bytes travel as upper-case hex text, decoded by loadPage and encoded
 * in the post case. Fixed-width byte records are kept in levelData, menuData, listData and
 * tableData and saved through Painter, while handleKey moves the selection through a 20-entry list
 * and drawProgress draws a bar from animFrame.
 */
package com.ea.bombblocks;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {

    private static Image                bgImage = null;
    private static Image            backgroundImage = null; 
    private static boolean          busy             = false;
    private static boolean []            blockedTiles           = new boolean[ 38 ];
    private static byte [] []           menuOptionGroups        = { { 9 }, { 5, 6, 8, 7 }, { 16, 17 }, { 10, 11 }, { 23, 29, 30 }, { 15, 18, 19 }, { 32, 31, 14 }, { 33, 20 } };
    private static byte []              menuOptions             = { 21, 22, 24, 25, 26, 27, 53, 28 };
    private static byte []      itemsSetJ                        = { 4, 7, 0, 2 };
    private static byte []          dirTableB            = { 0, 7, 4, 2 };
    private static byte []              menuPathU     = { 3, 0, 5, 6, 48 };
    private static short []            codeSetE                  = { 231, 230, 233 };
    private static short [] []         bonusTable                = new short[][] { { 236 }, { 237 }, { 238 }, { 239 }, { 240, 246 }, { 241, 245 }, { 242, 244 }, { 243, 247 } };
    
    private static short              exitX = GameUtil.ratioToFixed(5, 50);
    
    private static boolean            isVictory                      = false;

    private static boolean     alive            = false;                      //Is this thread running or not
    private static byte              screenState                    = -1;           //Current game state
    static byte              subState                =  -1;
    private static Thread             loopThread                     = null;                   //Thread running the current command
    /**
     * drawProgress treats this as a percentage of screen width, so 0 draws no bar and 100 draws
     * the full width.
     */
    static int                animFrame                      = 0;           //Current Loading Percentage
    private static int              errorCode                      = 0;

    private static byte []               itemData                   = null;
    private static byte []              levelData                 = null;

    private static byte []         menuData                   = null;
    private static byte selectedIndex2 = 0;
    private static byte              scrollOffset                   = 0;          //First visible row
    private static byte              selectedItem                   = 0;
    
    private static StringBuffer         compareBuffer                 = null;
    
    private static byte                itemCount;

    /**
     * Parallel per-row arrays filled by the list fetch; each must be allocated, and the
     * StringBuffer arrays filled with buffers, for at least as many rows as a fetch returns before
     * case 102 runs. Incomplete rows get -1 in the numeric arrays.
     */
    private static int []                hiScores                 = null;
    private static StringBuffer []       hiNames                   = null;
    private static StringBuffer []       descLines             = null;
    private static byte []               hiLevels                 = null;
    private static byte []               hiFlags                     = null;
    private static int []               barValues                     = null;
    private static int []               barMaxValues                     = null;
    private static StringBuffer []      altLines                      = null;
    /**
     * hiRatings[i] is the number of valid bytes at the start of hiTable[i]; 0 means the row has no
     * puzzle data.
     */
    private static short []            hiRatings                  = null;
    private static byte [] []           hiTable                   = null;

    private static byte              dirMode;         //Current list search mode

    private static byte              visibleRows;                   //Number of visible rows in current layout
    private static byte              currentIndex;               //Currently selected entry

    private static byte              hudMode       = 0;		        //Progress step of the current command
    private static int                 hudTimer        = 0;
    
    private static byte              attempt             = 0;           //Current retry count
    private static byte              currentCount            = 0;
    
	 /**
	  * Also fixes the size of the pending lists: 2 header bytes plus 40 entries of 5 bytes, i.e.
	  * 202 bytes.
	  */
	 private static byte                 maxEntries                 = 40;						//Capacity of the pending lists
	    /**
	     * Pending-list layout: byte 0 is the entry count, byte 1 is the next slot to overwrite
	     * once the list is full, and entries start at byte 2, each a 4-byte key followed by a kind
	     * byte.
	     */
	    private static byte []              listData                 = null;
	    private static byte []              tableData                 = null;
	 private static StringBuffer         queryBuffer                    = new StringBuffer(16);       //Search text
	 /**
	  * headerOffset and dataOffset are both the first entry's offset, flagOffset and kindFailed
	  * are both the kind byte's offset within an entry, and entrySize and entrySize2 are both the
	  * entry width; kindActive is used as the index of the overwrite-slot byte, not as a kind
	  * value.
	  */
	 private static byte                 headerOffset                 = (byte)2;
	 private static byte                 flagOffset                   = (byte)4;   
	 private static byte                 entrySize                 = (byte)5;   
	 private static byte                 kindActive                   = (byte)1;  
	 private static byte                 dataOffset               = (byte)2;   
	 private static byte                 kindFailed                = (byte)4;
	 private static byte                 entrySize2                 = (byte)5;
	 /**
	  * Scratch arrays refilled from a pending list before each ratePuzzles or postScores call;
	  * only the first count entries are meaningful.
	  */
	 private static int []                      keyValues = (int [])new int[ 50 + maxEntries ];
	 private static byte []                     keyTypes = (byte [])new byte[ 50 + maxEntries ];

	 /**
	  * Input buffers for the account steps; dateBuffer is read as plain digits and then gets
	  * separators inserted, so it changes after the age check.
	  */
	 private static StringBuffer             commandBuffer           = new StringBuffer( 48 );
	 private static StringBuffer             argBuffer               = new StringBuffer( 16 );
	 private static StringBuffer             keyBuffer2            = new StringBuffer( 16 );	 
	 private static StringBuffer             dateBuffer              = new StringBuffer( 16 );

	 // Updates the entry for value, or appends it; when the list is full the oldest entry is overwritten
	 private void addToList( byte [ ] list, int value, byte kind ) 
     {
         // A key already present only has its kind raised, never lowered, and the count does not
         // change. For example, stored kind 1 with new kind 4 becomes 4, while stored kind 4 with
         // new kind 1 stays 4.
         for ( int i = 0, j = list[ 0 ], ptr = dataOffset; i < j; i++, ptr = ( ptr + entrySize2) ) 
         {
             if ( GameUtil.readInt( list, ptr ) == value ) 
             {
                 if ( list[ ptr + kindFailed ] < kind )
                 {
                     list[ ptr + kindFailed ] = kind;
                 }
                 
                 return;
             }
         }
         
         // Appends at the end of the list while there is room. For example, with count 3 the entry
         // is written at 2 + 3*5 = 17.
         if ( maxEntries > list[0] ) 
         {            
             int cur = dataOffset + list[0] * entrySize2;
             
             GameUtil.writeInt( value, list, cur);
             list[cur + kindFailed] = kind;
             list[0]++;
         } 
         else 
         {            
             // When the list is full the count stays at 40 and the slot in byte 1 is reused in
             // ring order. For example, slot 39 is written at 2 + 39*5 = 197, and byte 1 then
             // wraps to 0.
             int old = dataOffset + list[ kindActive ] * entrySize2;
             
             GameUtil.writeInt( value, list, old);
             list[old + kindFailed] = kind;
             list[ kindActive ]++;
             list[ kindActive ] %= maxEntries;
         }
     }
	 
	/**
	 * Decodes hex text into bytes stored in hiTable[index], with the byte count in
	 * hiRatings[index]; a null str leaves both unchanged.
	 */
	private  final void loadPage( byte index, char[ ] str) {
	    
        if ( null != str ) {
            // Hex digits to nibble values
            byte [ ] nibbles = null;
            
            if ( 0 != str.length ) {
                nibbles = new byte[ str.length ];
                
                for ( int i = 0; i < str.length; i++ ) {
                    char ch = str[ i ];
                    
                    // Only upper-case A to F map to 10 to 15; every other character is taken as a
                    // decimal digit by subtracting the code of '0'.
                    if ( 'A' <= ch && ch <= 'F' ) {
                        nibbles[ i ] = (byte)( ch - 55 );
                    } else {
                        nibbles[ i ] = (byte)( ch - 48 );
                    }
                }
            }
            
            // Nibble pairs to bytes
            byte [ ] decoded = null;
            
            if ( null != nibbles ) {
                // Two nibbles make one byte, high nibble first, so "1F" gives 0x1F = 31; an odd
                // trailing digit is dropped by the integer division.
                decoded = new byte[ nibbles.length / 2 ];
                
                for ( int i = 0; i < decoded.length; i++ ) {
                    decoded[ i ] = (byte)( ( nibbles[ i << 1 ] << 4 ) + nibbles[ ( i << 1 ) + 1 ] );
                }
            }
        
            hiRatings[index] = (short)decoded.length;                      
            // hiTable[index] must be at least as long as the decoded bytes.
            System.arraycopy(decoded, 0, hiTable[ index ], 0, hiRatings[index]);    
        }
    }

	// Rows are 41 bytes: key, level, flags, status, description length and text, name length and text
	private static byte savePage( int index,  int size )
    {
        int ptr = size * 41;
    
	    try 
        {
	        // Clears the key of every one of the 50 rows that already holds this row's key, so the
	        // key ends up only in the target slot; a key of 0 marks a row as empty.
	        for ( int i = 0, j = 50, cur = 0; i < j; i++, cur = ( i * 41 ) ) {
                int key = GameUtil.readInt( levelData, cur );

                if ( key > 0 && hiScores[ index ] == key ) {
                    GameUtil.writeInt( 0, levelData, cur );
                }
            }
	        
	        // The puzzle bytes go to store "d" under the same slot number as the row.
	        Painter.writeRecord( hiTable[ index ], hiRatings[ index ], "d", size );
            // Row layout: key at 0 to 3, level at 4, flags at 5, status at 6, description length
            // at 7 with its text from 8, name length at 24 with its text from 25.
            GameUtil.writeInt(hiScores[index], levelData, ptr);
	        
            levelData[ ptr + 4 ] = hiLevels[ index ];
            levelData[ ptr + 5 ] = hiFlags[ index ];
            byte length;

            if ( hiNames[index].length() > 0  ) 
            {
                length = (byte) copyString( hiNames[index].toString(), levelData, ptr + 25 ); 
                levelData[ ptr + 24 ] = length;
            } 
            else 
            {
                levelData[ ptr + 24 ] = 0;
            }
            
            if ( descLines[index].length() > 0 ) 
            {
                length = (byte) copyString( descLines[index].toString(), levelData, ptr + 8 ); 
                levelData[ ptr + 7 ] = length;
            } 
            else 
            {
                levelData[ ptr + 7 ] = 0;
            }

            byte flag = 0;
            
            // The status byte is always written as 0 here.
            levelData[ ptr + 6 ] = flag;
            
            // Saves the whole levelData block, not just this row. Any exception returns -1, and
            // levelData may already be partly changed by then.
            Painter.saveRecord( levelData, "r", 2 );
            
            return 1;
        }
        catch ( Exception e ) 
        {
            return -1; 
        }
    }

	/**
	 * Appends the text for a type code; codes 2 and any code outside the listed cases append
	 * nothing.
	 */
	private static void appendTypeName(byte type, StringBuffer result) {
        switch ( type ) {
	        case 0: 
	            result.append( GameUtil.getString( (short) 273 ) );
	            break;
	        case 1:
                result.append( GameUtil.getString( (short) 274 ) );
                break;  
	        case 3:
                result.append( GameUtil.getString( (short) 160 ) );
                break;
            case 4:
                result.append( GameUtil.getString( (short) 275 ) );
                break;  
            case 5:
                result.append( GameUtil.getString( (short) 266 ) );
                break;
            case 6:
                result.append( GameUtil.getString( (short) 153 ) );
                break;
        }
    }
	
	// Entries are 21 bytes: key, text length, text
	private  final void storeEntry( int score, String buf, int offset ) 
    {
	    // Zeroes the key of every used entry that already holds this score, so the score is kept
	    // only at the target offset, which is then rewritten below.
	    for ( int i = 0, ptr; i < 20; i++ ) 
        {
	        ptr = i * 21;
	        
	        if ( GameEngine.hasEntry( i ) && GameUtil.readInt( GameEngine.menuData, ptr ) == score ) 
            {
	            GameUtil.writeInt( 0, GameEngine.menuData, ptr );
	        }
	    }
	    
	    int ptr2 = offset * 21;
	    GameUtil.writeInt( score, GameEngine.menuData, ptr2 );

	    byte length = (byte)GameEngine.copyString( buf, GameEngine.menuData, ptr2 + 5 );
	    GameEngine.menuData[ ptr2 + 4 ] = length;
	    
	    // Saves the whole menuData block each time an entry is stored.
	    Painter.saveRecord( GameEngine.menuData, "r", 4 );
	}

	/**
	 * selectedIndex is an entry number, so entry 3 reads its length at byte 67 and its text from
	 * byte 68.
	 */
	private static void appendEntryText(int selectedIndex, StringBuffer dst) {
        final int   offset      = selectedIndex * 21;
        appendLatin1( menuData, offset + 5, menuData[ offset + 4 ], dst );
    }

	/**
	 * An entry counts as used only while its key is non-zero, which is why the duplicate clearing
	 * above writes 0.
	 */
	private static boolean hasEntry( int offset ){
	    return ( 0 != GameUtil.readInt( GameEngine.menuData, offset * 21 ) );
	}
    
	/**
	 * Copies every pending entry of listData into keyValues and keyTypes, then returns the result
	 * of rating them; the count is at most maxEntries.
	 */
	private static int loadList() 
	{    
        byte count = 0;
        
        for ( int i = 0, j = listData[ 0 ], ptr = headerOffset; i < j; i++, ptr = ( ptr + entrySize ) ) 
        {
            keyValues[ count ] = (int)GameUtil.readInt( listData, ptr);
            keyTypes[ count ] = (byte)listData[ ptr + flagOffset ];
            count++;
        }
        
        return ratePuzzles( keyValues, keyTypes, count );
    }

    private final void processCommand(){
        try {

            // Each case leaves its result in hudTimer, with 1 or a positive value for success and
            // a negative code for failure; only the normal path clears loopThread and alive at the
            // end.
            switch ( GameEngine.screenState )   {
                case 7:
                    switch ( GameEngine.subState )   {
                        // Post the selected puzzle
                        case 108:
                            // itemData rows are 24 bytes: flags at 0, values at 1 and 2, and a
                            // 4-byte int at 3.
                            int offset = selectedItem * 24;
                            byte [ ] row = Painter.readRecord( "u", GameEngine.selectedItem );
                            char [ ] code = null;
                            
                            // Record bytes as upper-case hex digits
                            if ( null != row && 0 != row.length ) {
                                // Each record byte is split into high and low nibbles and written
                                // as hex, so 0x3C gives '3' then 'C'. A null or empty record
                                // leaves code null.
                                byte [ ] nibbles = new byte[ row.length << 1 ];
                                
                                for ( int i = 0; i < row.length; i++ ) {
                                    nibbles[ i << 1 ] = (byte)( ( row[ i ] & 0xff ) / 16 );
                                    nibbles[ ( i << 1 ) + 1 ] = (byte)( ( row[ i ] & 0xff ) - ( nibbles[ i << 1 ] << 4 ) );
                                }
                                
                                code = new char[ nibbles.length ];
                                
                                for ( int i = 0; i < nibbles.length; i++ ) {
                                    if ( 10 <= nibbles[ i ] && nibbles[ i ] <= 15 ) {
                                        code[ i ] = (char)( nibbles[ i ] + 55 );
                                    } else {
                                        code[ i ] = (char)( nibbles[ i ] + 48 );
                                    }
                                }
                            }
                            
                            GameEngine.compareBuffer.delete( 0, compareBuffer.length() );
                            
                            appendItemName( GameEngine.selectedItem, GameEngine.compareBuffer );
                            GameEngine.attempt = 0;
                            // Byte 2 of the item row is passed three ways: shifted right by one,
                            // through toPackedCount, and raw.
                            int score = postPuzzle( code, GameEngine.compareBuffer.toString(), GameEngine.itemData[ offset + 1 ], (byte)( GameEngine.itemData[ offset + 2 ] >> 1 ), GameEngine.toPackedCount( GameEngine.itemData[ offset + 2 ] ), GameEngine.itemData[ offset + 2 ] );
                            GameEngine.attempt++;
                            
                            // On success the previous hudTimer value is stored into the row before
                            // hudTimer is overwritten with the score, and flag bit 4 is set; the
                            // whole itemData block is then saved.
                            if ( 0 < score ) {
                                GameUtil.writeInt( GameEngine.hudTimer, GameEngine.itemData, offset + 3 );
                                GameEngine.itemData[ offset ] |= 4;
                                Painter.saveRecord( GameEngine.itemData, "r", 1 );
                            }
                            
                            GameEngine.hudTimer = score;
                            break;
                        // Load the current entry
                        case 112:
                            GameEngine.hudTimer = loadCurrentPage();
                            break;
                        // Fetch a puzzle list
                        case 102:
                            String[][] decodeSetL = null;
                            
                            hudMode = 1;
                            
                            // dirMode picks the request; modes 3 and any unlisted value both fetch
                            // the plain 20-entry list.
                            switch( dirMode ){
                                case 0:
                                    decodeSetL = getRandomPuzzleList( 1, 1, 20 );
                                    break;
                                case 1:
                                    decodeSetL = getRandomPuzzleList( 1, 2, 20 );
                                    break;
                                case 3:
                                    decodeSetL = getPuzzleList( 20 );
                                    break;
                                case 4:
                                    
                                    String query = queryBuffer.toString();
                                    
                                    if ( null == query ) {
                                        GameEngine.errorCode = -14;
                                        decodeSetL = null;
                                    } else {
                                        decodeSetL = requestPuzzles( query, -1, 1, 2, 20, 1 );
                                    }
                                    break;
                                case 5:
                                    decodeSetL = requestPuzzles( null, -1, 1, -1, 20, -1 );
                                    break;
                                case 6:
                                    //This is a single puzzle download!
                                    decodeSetL = new String[1][];
                                    decodeSetL[0] = getPuzzleByName( queryBuffer.toString() );
                                    break;    
                                default:
                                    decodeSetL = getPuzzleList( 20 );
                                    break;
                            }
                            
                            // Success needs at least one row and a non-null first row; later rows
                            // may still be null or incomplete.
                            if ( null != decodeSetL && 0 < decodeSetL.length && null != decodeSetL[0] ) 
                            {
                                hudMode = 2;
                                hudMode = 3;
                                
                                GameEngine.currentCount = 0;
                                // The row count is narrowed to a byte and used as the bound for
                                // every parallel array.
                                GameEngine.itemCount = (byte) decodeSetL.length;
                                
                                while ( GameEngine.currentCount < GameEngine.itemCount ) 
                                {
                                    String [ ] entry = decodeSetL[ currentCount ];
                                    // Only rows with all 22 fields carry values
                                    boolean complete = null != entry && 22 == entry.length;
                                    
                                    hiScores[ currentCount ] = complete ? Integer.parseInt( entry[2] ) : -1;
                                    hiNames[ currentCount ].delete( 0, hiNames[ currentCount ].length() );
                                    hiNames[ currentCount ].append( complete ? entry[5] : null );
                                    processPuzzleRow( entry );
                                    descLines[ currentCount ].delete( 0, descLines[ currentCount ].length() );
                                    descLines[ currentCount ].append( complete ? entry[17] : null );
                                    hiLevels[ currentCount ] = (byte)( complete ? Integer.parseInt( entry[6] ) : -1 );
                                    hiFlags[ currentCount ] = (byte)( complete ? Integer.parseInt( entry[9] ) : -1 );
                                    barValues[ currentCount ] = complete ? Integer.parseInt( entry[15] ) : -1;
                                    barMaxValues[ currentCount ] = complete ? Integer.parseInt( entry[16] ) : -1;
                                    altLines[ currentCount ].delete( 0, altLines[ currentCount ].length() );
                                    // Keeps only the text before the first space of field 10, so a
                                    // complete row needs a space in that field; otherwise the
                                    // substring call throws and the outer catch ends the command.
                                    altLines[ currentCount ].append( complete ? entry[10].substring( 0, entry[10].indexOf( ' ' ) ) : null );
                                    
                                    char [ ] chars = getPuzzleChars( entry );
                                    
                                    // A row without puzzle text gets a length of 0, so no stale
                                    // bytes from an earlier fetch count as valid.
                                    if ( null != chars && 0 < chars.length ) {
                                        loadPage( currentCount, chars );
                                    } else {
                                        hiRatings[ currentCount ] = 0;
                                    }
                                    
                                    GameEngine.currentCount++;
                                }
                                
                                hudMode = 4;
                                GameEngine.hudTimer = 1;
                            }
                            else
                            {
                                // Reports the stored error code when one is set, otherwise -26.
                                GameEngine.hudTimer = ( 0 == GameEngine.errorCode ) ? -26 : GameEngine.errorCode;
                            }
                            break;
                        // Upload pending scores
                        case 121:
                            GameEngine.attempt = 0;
                            GameEngine.errorCode = 0;
                            int uploadStatus = 0;
                            
                            // Tries at most three times and stops at the first status of 1; a
                            // status of -1 together with error -25 also ends the loop early.
                            while ( GameEngine.attempt < 3 && 1 != uploadStatus && 
                                    ( ( -1 == uploadStatus && -25 == GameEngine.errorCode ) ? false : true ) ) 
                            {
                                byte count = 0;
                                
                                // The key arrays are rebuilt from tableData on every attempt.
                                for ( int i = 0, j = GameEngine.tableData[0], k = GameEngine.dataOffset; i < j; i++, k = ( k + GameEngine.entrySize2 ) ) 
                                {
                                    GameEngine.keyValues[count] = (int)GameUtil.readInt( GameEngine.tableData, k );
                                    GameEngine.keyTypes[count] = (byte)GameEngine.tableData[ k + GameEngine.kindFailed ];
                                    count++;
                                }
                                
                                int max = 5; 
                                uploadStatus = postScores( GameEngine.keyValues, GameEngine.keyTypes, count, 1, max );
                                GameEngine.attempt++;
                            }
                            
                            // After a successful upload the count and overwrite slot are reset and
                            // all 40 keys are zeroed; the kind bytes are left as they were.
                            if ( 1 == uploadStatus ) 
                            {
                                GameEngine.tableData[0] = 0;
                                GameEngine.tableData[ GameEngine.kindActive ] = 0;
                                
                                for ( int i = 0, j = GameEngine.maxEntries, k = GameEngine.dataOffset; i < j; i++, k = ( k + GameEngine.entrySize2 ) ) 
                                {
                                    GameUtil.writeInt( 0, GameEngine.tableData, k);
                                }
                            }
                            
                            GameEngine.hudTimer = uploadStatus;
                            break;
                    }
                    break;
                case 8:
                    switch ( GameEngine.subState )   {
                        case -34:
                            GameEngine.hudTimer = login();
                            break;
                        case -33:
                            GameEngine.hudTimer = forgotPassword();
                            break;
                        case -17:
                            GameEngine.hudTimer = guestLogin();
                            break;
                        case -37:
                            GameEngine.hudTimer = parseStringResponse( GameEngine.keyBuffer2.toString() );
                            break;
                        case -35:
                            // The age check reads plain digits first. The inserts then turn eight
                            // digits ABCDEFGH into ABCD/EF/GH; the second index is 7 because the
                            // first slash has already shifted the text by one.
                            GameEngine.hudTimer = checkMinAge( GameEngine.dateBuffer.toString() );
                            dateBuffer.insert(4, '/');
                            dateBuffer.insert(7, '/');
                            break;  
                        case -30:
                            GameEngine.hudTimer = register( GameEngine.keyBuffer2.toString(), GameEngine.argBuffer.toString(), GameEngine.commandBuffer.toString(), GameEngine.dateBuffer.toString() ); 
                            break;
                    }
                    break;
                default:
                    break;
            }
           
            GameEngine.loopThread = null;
            GameEngine.alive = false;
        }
        catch ( Exception e ) 
        {
            return;
        }
    }

    /**
     * Looks up the puzzle named in row currentIndex up to three times and decodes it into that
     * row. It returns 1 on success, otherwise whatever errorCode holds.
     */
    private final int loadCurrentPage() {
        hudMode = 1;
        String [] decodeSet = null; 
        
        attempt = 0;
        
        while ( attempt < 3 && null == decodeSet ) {
            decodeSet = getPuzzleByName( hiNames[ currentIndex ].toString()  );
            attempt++;
        }
        
        if ( null != decodeSet  ) {
            hudMode = 2;
            
            loadPage( currentIndex, getPuzzleChars( decodeSet ) ) ;
            
            hudMode = 4;
            
            return 1;
        }
        
        return errorCode;
    }

	/**
	 * Returns true when the key was handled. The list always has 20 entries, and scrollOffset
	 * keeps the selection inside the visibleRows window.
	 */
	private  final boolean handleKey( int key ) {
	           
	    switch ( key ) { 
            // Move down, wrapping to the top
            case 8:
            	// Scrolls only when the selection passes the window's last row. With visibleRows
            	// 5, scrollOffset 0 and selection 4, moving down gives selection 5 and
            	// scrollOffset 1.
            	if ( 20 > selectedIndex2 + 1 )   {
            		selectedIndex2++;
                	if ( selectedIndex2 >= scrollOffset + visibleRows ) {
                		scrollOffset	= (byte)( selectedIndex2 - visibleRows + 1 );
                	}
            	}
            	else {
            		selectedIndex2	= 0;
            		scrollOffset	= 0;
            	}
                return true;
            // Move up, wrapping to the bottom
            case 4:
            	if ( 0 < selectedIndex2 ) {
            		if ( --selectedIndex2 < scrollOffset ) {
            			scrollOffset = selectedIndex2;
            		}
            	}
            	else {
            		// Wrapping to the last entry shows the final page, e.g. scrollOffset 15 for 5
            		// visible rows; it is clamped to 0 when more than 20 rows fit.
            		selectedIndex2 = (byte) ( 20 - 1 );
            		scrollOffset	= (byte)( 20 - 1 - visibleRows + 1 );
            		if ( 0  > scrollOffset ) {
            			scrollOffset	= 0;
            		}
            	}
                return true; 
            // Plays a sound and returns to state 7, using the kind taken from peekStackKind.
            case 512:
                Painter.playSound( (byte) 3, false );
                changeState( (byte) 7, GameEngine.peekStackKind() );
                return true;
            // These keys are consumed without any action; unlisted keys return false so the caller
            // can handle them.
            case 2048:
                return true;
            case 4096:
                return true;
            default: 
            		return false;
            	}
    }

	 /**
	  * Draws a black strip 10 pixels tall, centred vertically, and over it a red bar centred
	  * horizontally. With screenWidth 240 and animFrame 50 the bar is 120 wide and starts 60 left
	  * of halfWidth.
	  */
	 private static void drawProgress(Graphics g) {
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, Painter.halfHeight - 5, Painter.screenWidth, 10);
            g.setColor(0x80, 0x00, 0x00);
            g.fillRect(Painter.halfWidth - (Painter.screenWidth*animFrame / 100 >> 1), Painter.halfHeight-5, Painter.screenWidth*animFrame/100, 10);
        }

}
