/*
 * Ties the MIDlet lifecycle to one GameEngine: the constructor builds it, startApp starts it,
 * pauseApp forwards to its hideNotify, and destroyApp clears its static flags.
 */
package com.ea.bombblocks;

import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet call, starts/resumes the game and pauses as needed by the phone.
 */
public class pqrsmidlet extends MIDlet {

	/**
	 * Set in the constructor so other code can reach the running MIDlet.
	 */
	static pqrsmidlet instance = null;
	private static GameEngine game = null;

	/**
	 * Sets up the instance and creates the game.
	 */
	public pqrsmidlet( ) {
		instance = this;

		game = new GameEngine();
	}

	/**
	 * Game startup.
	 */
	public void startApp() {
		// The platform calls startApp again on resume after a pause, so startGame runs each time.
		game.startGame();
	}


	/**
	 * Callback when the game has been paused.
	 */
	public void pauseApp() {
		game.hideNotify();
	}

	/**
	 * Shuts down the application.
	 * @param unconditional If true the MIDlet must clean up and release all the resources. If false the MIDlet may throw
	 * 			MIDletStateChangeException to indicate it does not want to be destroyed at this time.
	 */
	public void destroyApp(boolean unconditional) {
		GameEngine.resetFlags();
	}
}
