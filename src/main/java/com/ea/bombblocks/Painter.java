/*
 * Supplies a full-screen Canvas base that turns key presses into bit-valued action codes, draws
 * image regions under a temporary clip, plays buffered sounds through one shared Player, and saves
 * byte arrays into record stores. All state is static, so every instance and static caller shares
 * one set of key flags, one saved clip rectangle, one player and one name buffer. The constructor
 * must run before the record methods, since it creates the name buffer they reuse.
 * allocateSoundSlots must run before storeSound can keep any data. Subclasses supply paint and
 * read currentAction and heldKeyAction to drive the game.
 */
package com.ea.bombblocks;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Base utility class for the game's Canvas painting operations.
 * Handles:
 * <ul>
 * <li>User input key state
 * <li>Image clipping operations
 * <li>Sound playback and volume control
 * <li>Persistent record storage
 * </ul>
 */
public abstract class Painter extends Canvas {

	// Device capability flags for keyboard mapping.
	public final static boolean swapSoftKeys = false;
	/**
	 * Set by the constructor when key code -6 maps to the DOWN game action; keyPressed then
	 * rewrites -6 into KEY_NUM8.
	 */
	private static boolean softKeyAsDown = false;


	/**
	 * Order matters: trackMimeIndex entries are positions in this array, so MIDI (0) selects
	 * audio/midi and AMR (4) selects audio/amr when a Player is created.
	 */
	private static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/mp3", "audio/x-tone-seq", "audio/amr" };
	// Indices into mimeTypes
	private static final int
		MIDI =	0,
		AMR  =	4;


	/**
	 * playingTrack is -1 when nothing is sounding; loadedTrack keeps the slot whose data the
	 * current player holds, so replaying the same slot reuses the prefetched player instead of
	 * building a new one.
	 */
	private static byte playingTrack = -1;
	private static byte loadedTrack = -1;
	private static boolean soundAvailable = true;
	/**
	 * Starts false, so playSound stays silent until setSoundEnabled(true) is called.
	 */
	private static boolean soundEnabled = false;
	/**
	 * Passed to VolumeControl.setLevel, which takes levels from 0 to 100.
	 */
	static short volume = 80;
	private static Player player = null;
	/**
	 * Null until allocateSoundSlots; each slot holds the raw bytes for one track number.
	 */
	private static byte[][] soundData = null;
	private static VolumeControl volumeControl = null;


	// User input flags
	static int currentAction = -1;
	/**
	 * Mirrors currentAction while a key is held and returns to -1 on release, whereas
	 * currentAction keeps the last press until resetKeys.
	 */
	static int heldKeyAction = -1;
	static int lastKeyCode = -1;
	static long frameStartTime = -1;

	// Screen and image data
	static Image[] images = null;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int halfWidth = 0;
	static int halfHeight = 0;


	/**
	 * Maps a requested sound number to a slot; as given it is the identity, so track 3 plays slot
	 * 3.
	 */
	private static byte[] trackIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	static String[] trackFiles;
	static byte[] trackMimeIndex;

	static {
		// Chooses per build between AMR effects and MIDI-only files; slot 0 is MIDI in both
		// tables, and each trackMimeIndex entry must line up with the trackFiles entry at the same
		// position.
		if(DeviceConfig.amrSounds) {
			trackFiles = new String[] { "theme.mid", "genblock1.amr", "genblock2.amr", "genblock3.amr", "goalactivate.amr", "levelwin.amr", "levellose.amr", "pointsgain.amr", "pointslost.amr", "bombactivate.amr" };
			trackMimeIndex = new byte[] { MIDI, AMR, AMR, AMR, AMR, AMR, AMR, AMR, AMR, AMR };
		}
		else {
			trackFiles = new String[] { "theme.mid", "genblock1.mid", "genblock1.mid", "genblock1.mid", "goalactivate.mid", "levelwin.mid", "levellose.mid", "pointsgain.mid", "pointslost.mid", "bombactivate.mid" };
			trackMimeIndex = new byte[] { MIDI, MIDI, MIDI, MIDI, MIDI, MIDI, MIDI, MIDI, MIDI, MIDI };
		}
	}

    /**
     * Reused by the record methods to build store names as storePrefix followed by storeNumber, e.g.
     * "save" and 2 give "save2"; because it is shared, those calls must not run at the same time.
     */
    private static StringBuffer recordNameBuffer = null;
    /**
     * Only one saved rectangle exists, so setClipRect and restoreClip cannot nest.
     */
    private static short savedClipX, savedClipY, savedClipWidth, savedClipHeight;

	/**
	 * Sets up full screen mode, soft key handling and the screen dimensions.
	 */
	public Painter() {
		setFullScreenMode(true);

		try {
			// getGameAction throws for a key code the device does not know, hence the empty catch;
			// any failure leaves softKeyAsDown false.
			if(getGameAction(-6) == Canvas.DOWN) {
				// The left soft key reports DOWN on this device, so treat it as the 8 key.
				softKeyAsDown = true;
			}
		}
		catch(Exception e) { }

		// Get the max dimensions
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Adjust some reported heights.
		if (screenHeight == 144) {
			screenHeight = 208;
		}
		else if (screenHeight == 182) {
			screenHeight = 204;
		}

		// Half of the screen dimensions.
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;

	    recordNameBuffer = new StringBuffer(15);
	}

	/**
	 * Key events are handled here.
	 */
	public void keyPressed(int keyCode) {
		// First pass folds soft-key variants into -6 (left) and -7 (right), so the second switch
		// needs only those two codes; on devices flagged by the constructor -6 becomes KEY_NUM8
		// and takes the '8' branch.
		switch(keyCode) {
			case -6:
				keyCode = softKeyAsDown ? Canvas.KEY_NUM8 : -6;
				break;
			case -21:
			case 21:
				keyCode = -6;
				break;
			case -7:
			case -22:
			case 22:
				keyCode = -7;
				break;
		}

		// Action codes are single bits (1 left, 2 right, 4 up, 8 down, 16 fire, up to 4096 for
		// '3'), except the '9' key, which gives 0.
		switch (keyCode) {
			case Canvas.KEY_POUND: // '#' Key
	                currentAction = 128;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_STAR: // '*' Key
	                currentAction = 64;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM0: // '0' Key
	                currentAction = 1024;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM1: // '1' Key
	                currentAction = 2048;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM2: // '2' Key
	                currentAction = 4;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM3: // '3' Key
	                currentAction = 4096;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM4: // '4' Key
	                currentAction = 1;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM5: // '5' Key
	                currentAction = 16;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM6: // '6' Key
	                currentAction = 2;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM7: // '7' Key
	                currentAction = 32;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM8: // '8' Key
	                currentAction = 8;
	                lastKeyCode = keyCode;
				break;
			case Canvas.KEY_NUM9: // '9' Key
	                currentAction = 0;
	                lastKeyCode = keyCode;
				break;
			case -6:
				// Left soft key.
	            currentAction = swapSoftKeys ? 512 : 256;
	            lastKeyCode = keyCode;
				break;
			case -7:
				// Right soft key.
	            currentAction = swapSoftKeys ? 256 : 512;
	            lastKeyCode = keyCode;
				break;


			// Keys not handled above.
			default:
				// Unlisted keys fall back to the device's game actions; a key with no game action
				// leaves currentAction at its previous value.
				switch(getGameAction(keyCode)) {
                case Canvas.UP:
                    currentAction = 4;
                    break;
                case Canvas.LEFT:
                    currentAction = 1;
                    break;
                case Canvas.RIGHT:
                    currentAction = 2;
                    break;
                case Canvas.DOWN:
                    currentAction = 8;
                    break;
                case Canvas.FIRE:
                    currentAction = 16;
                    break;

				}

				// Unlike the other branches, lastKeyCode here holds the game action constant
				// rather than the raw key code.
				lastKeyCode = getGameAction(keyCode);
				break;
		}

		heldKeyAction = currentAction;
	}


	/**
	 * Reset last action.
	 */
	public void keyReleased(int keyCode) {
		heldKeyAction = -1;
	}


	/**
	 * Clear all key queues.
	 */
	public static final void resetKeys() {
		currentAction = -1;
		heldKeyAction = -1;
		lastKeyCode = -1;
	}


	/**
	 * Implemented by subclasses to paint the screen.
	 * @param g The graphics object used for painting the screen.
	 */
	public abstract void paint(Graphics g);


	/**
	 * Paints a region of an image clipped to the destination rectangle.
	 * @param g The graphics object used for painting the screen.
	 * @param image Source image
	 * @param destX Destination X Coord
	 * @param destY Destination Y Coord
	 * @param srcX Source X Coord
	 * @param srcY Source Y Coord
	 * @param srcW Source Width
	 * @param srcH Source Height
	 * @param flipHorizontal True to mirror horizontally
	 * @param flipVertical True to mirror vertically
	 */
	public static final void drawImageClipped(Graphics g, Image image, int destX, int destY, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontal, boolean flipVertical) {
		// Mirrored draws use drawRegion, which copies only the source rectangle; the plain path
		// draws the whole image shifted back by (srcX, srcY) and lets the clip trim it, e.g. destX
		// 10 and srcX 32 place the image at x -22 so column 32 lands on x 10.
		if(flipHorizontal || flipVertical) {
			setClipRect(g, destX, destY, srcW, srcH);

			int flipFlag = 0;

			if(flipHorizontal) {
				flipFlag = Sprite.TRANS_MIRROR;
			}

			if(flipVertical) {
				// With both flags set the OR yields TRANS_ROT180, a half turn.
				flipFlag |= Sprite.TRANS_MIRROR_ROT180;
			}

			g.drawRegion(image, srcX, srcY, srcW, srcH, flipFlag, destX, destY, Graphics.TOP | Graphics.LEFT);
			// Must follow every setClipRect, since later clips overwrite the single saved
			// rectangle.
			restoreClip(g);
		}
		else {
			setClipRect(g, destX, destY, srcW, srcH);
			g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
			restoreClip(g);
		}
	}


	/**
	 * Saves the current clip rect and intersects it with the given rectangle.
	 * @param g the Graphics object to clip
	 */
	private static void setClipRect(Graphics g, int x, int y, int width, int height) {
		savedClipX = (short) g.getClipX();
		savedClipY = (short) g.getClipY();
		savedClipWidth = (short) g.getClipWidth();
		savedClipHeight = (short) g.getClipHeight();

		// clipRect intersects with the existing clip, so the drawable area can only shrink until
		// restoreClip puts back the saved values.
		g.clipRect(x, y, width, height);
	}


	/**
	 * Restore a clip rect.
	 * @param g the Graphics object to clip
	 */
	private static void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}


	/**
	 * Resets the full clip rect.
	 * @param g the Graphics object for clipping
	 */
	public static final void resetClip(Graphics g) {
    	// Uses the possibly adjusted screenHeight from the constructor, not the reported height.
    	g.setClip(0, 0, screenWidth, screenHeight);
	}


	/**
	 * Allocates storage for ten sound slots.
	 * @param numSounds Not used.
	 */
	public static final void allocateSoundSlots(int numSounds) {
		// Always ten slots, matching trackFiles; calling again discards every stored sound.
		soundData = new byte[10][];
		playingTrack = -1;
	}


	/**
	 * Stores a sound byte array in an array.
	 * @param data The byte data of the sound.
	 * @param slot The slot to store it in.
	 */
	public static final void storeSound(byte[] data, byte slot) {
		try {
			// A slot outside 0..9, or a call before allocateSoundSlots, throws and is swallowed,
			// so the sound is dropped.
			soundData[slot] = data;
		}
		catch(Exception e) { }
	}


	/**
	 * Time of the last play request, used to throttle sounds.
	 */
	private static long lastPlayTime = System.currentTimeMillis();


	/**
	 * Plays a sound in the array.
	 * @param track The sound to play.
	 * @param overwrite Not used.
	 */
	public static final void playSound(byte track, boolean overwrite) {
		// Prevents sound from being played too often
		if((System.currentTimeMillis() - lastPlayTime) < 700) {
			// Requests within 700 ms of the previous one are dropped, not queued: calls at 0, 500
			// and 800 ms play only at 0 and 800. The time is stamped before the enabled check, so
			// a request made while sound is off still opens a new window.
			return;
		}

		// Look up the track and its MIME type.
		lastPlayTime = System.currentTimeMillis();
		byte trackNumber = trackIndex[track];

		byte mimeIndex = trackMimeIndex[trackIndex[track]];

		// Don't Play Sound if you aren't told to play sound.
		if(soundAvailable && soundEnabled && trackNumber < soundData.length && soundData[trackNumber] != null) {
			// Stops whatever is sounding first, so at most one sound plays at a time.
			stopSound();

		    try {
			    // Get a new player for the new sound, if the loaded sound is a different one.
			    if(trackNumber != loadedTrack) {
			    	// Clean current player
			    	if(player != null) {
			    		try {
				    		volumeControl = (VolumeControl) player.getControl("VolumeControl");
				    		volumeControl.setLevel(40);
			    		}
			    		catch(Exception e) { }

    	                // Each teardown step has its own catch, so a failure in stop or deallocate
    	                // still lets close and the null reset run.
    	                try { player.stop(); } catch(Exception e) { }
    	                try { player.deallocate(); } catch(Exception e) { }
    	                try { player.close(); } catch(Exception e) { }

    	                player = null;
			    	}

			        loadedTrack = trackNumber;

			       	// Load the new sound
		            player = Manager.createPlayer(new ByteArrayInputStream(soundData[trackNumber]), mimeTypes[mimeIndex]);
		            // Realizing and prefetching here means a later replay of the same slot only
		            // needs start.
		            player.realize();
		            player.prefetch();
		        }

	    	    // Get player control and set level.
		    	volumeControl = (VolumeControl) player.getControl("VolumeControl");
		    	// The level is reapplied on every play, so a volume change made while nothing was
		    	// sounding takes effect on the next sound.
		    	volumeControl.setLevel(volume);
			    playingTrack = trackNumber;

	            // Any exception from creating, configuring or starting the player is swallowed, so
	            // playSound never throws from this block.
	            player.start();
		    }
		    catch(Exception e) { }
		}

		lastPlayTime = System.currentTimeMillis();
	}


	/**
	 * Stops the current sound.
	 */
	public static final void stopSound() {
		try {
			if(player != null) {
                try { player.stop(); } catch(Exception e) { }
				// The player is stopped but kept, so loadedTrack stays valid for reuse.
				playingTrack = -1;
			}
		}
		catch(Exception e) { }
	}


	/**
	 * Increases sound volume
	 */
	public static final void increaseVolume() {
		if(volume < 100) {
			volume += 10;

			// Set control if player is running
			if(playingTrack != -1 && player != null) {
	    	    // Get player control and set level.
		    	volumeControl = (VolumeControl) player.getControl("VolumeControl");
		    	// The new level reaches a sounding player at once; otherwise playSound applies it
		    	// on the next start.
		    	volumeControl.setLevel(volume);
			}
		}
	}


	/**
	 * Enables or disables sound playing.
	 */
	public static final void setSoundEnabled(boolean enabled) {
		// Only gates future playSound calls; a sound already playing is not stopped.
		soundEnabled = enabled;
	}


	/**
	 * Saves a record for the game.
	 * @param data The byte data of the record
	 * @param storePrefix The start of the record store name.
	 */
    public static final void saveRecord(byte[] data, String storePrefix, int storeNumber) {
    	// Writes the whole array; writeRecord can write a shorter prefix.
    	writeRecord(data, data.length, storePrefix, storeNumber);
    }


	/**
	 * Writes out a record
	 * @param data The byte data of the record
	 * @param length The length of the data
	 * @param storePrefix The start of the record store name
	 */
    public static final void writeRecord(byte[] data, int length, String storePrefix, int storeNumber) {
        RecordStore store = null;

        try {
    	    recordNameBuffer.delete(0, recordNameBuffer.length());
    	    recordNameBuffer.append(storePrefix).append(storeNumber);

            // Open record
            store = RecordStore.openRecordStore(recordNameBuffer.toString(), true);

            // Save data into the record
            int nextRecordId = store.getNextRecordID();

            // getNextRecordID is 1 only in a store that has never had a record added, so the first
            // save adds record 1 and later saves overwrite it; each store holds one record at ID
            // 1.
            if(1 == nextRecordId) {
	            store.addRecord(data, 0, length);
	        }
	        else {
	            store.setRecord(1, data, 0, length);
	        }
        }
        catch(Exception e) {
        }
        finally {
            // The store is closed even after a failed write, and every exception is swallowed, so
            // callers cannot tell whether the save worked.
            try {
            	// Just to make sure, try closing the store
                if(null != store) {
	                store.closeRecordStore();
                }
            }
            catch(Exception e) {  }
	    }
    }


	/**
	 * Read the record from the fixed location
	 * @param storePrefix The start of the record store name
	 * @return The byte array containing the data
	 */
    public static final byte[] readRecord(String storePrefix, int storeNumber) {
        RecordStore store = null;
        byte[] record = null;

        try {
    	    recordNameBuffer.delete(0, recordNameBuffer.length());
    	    recordNameBuffer.append(storePrefix).append(storeNumber);

			// Open record
			store = RecordStore.openRecordStore(recordNameBuffer.toString(), false);

			// Get the our record
			record = store.getRecord(1);
        }
        catch(Exception e) {
        }
        finally {
            try {
            	// Just to make sure, try closing the store
                if(null != store) {
                	store.closeRecordStore();
                }
            }
            catch( Exception e ) {  }
	    }

		// Null means the store does not exist, has no record 1, or could not be read.
		return record;
    }


	/**
	 * Remove a specific record
	 * @param storePrefix The start of the record store name
	 */
    public static final void deleteRecord(String storePrefix, int storeNumber) {
        try {
		    recordNameBuffer.delete(0, recordNameBuffer.length());
		    recordNameBuffer.append(storePrefix).append(storeNumber);
            // Removes the whole store named storePrefix plus storeNumber, not just record 1; a
            // missing store throws and is ignored.
            RecordStore.deleteRecordStore(recordNameBuffer.toString());
        }
        catch( Exception e ) {  }
    }
}
