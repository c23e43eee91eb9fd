/*
 * Holds compile-time switches; amrSounds picks the AMR sound table in Painter's static
 * initializer.
 */
package com.ea.bombblocks;

/**
 * Static build configuration flags.
 */
public final class DeviceConfig {


	public static final boolean amrSounds = true;
	public static final boolean demoMode = false;
	// Painter maps the number keys 0-9, so the help texts name them beside the arrow keys.
	public static final boolean hasNumberKeys = true;

	public final static boolean testMode = false;
	public final static boolean musicEnabled = true;
}
