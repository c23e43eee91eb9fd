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

	public final static boolean testMode = false;
	public final static boolean musicEnabled = true;
}
