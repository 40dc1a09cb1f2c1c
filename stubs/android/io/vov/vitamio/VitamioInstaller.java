package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for the Vitamio SDK's plugin check. The Vitamio plugin (a separate app with the
 * decoders) is reported as not installed unless a test says otherwise.
 */
public class VitamioInstaller {
	public static class VitamioNotCompatibleException extends Exception {
	}

	public static class VitamioNotFoundException extends Exception {
	}

	private static boolean sInstalled = false;
	private static boolean sCompatible = true;

	/**
	 * Returns the plugin's package name when it is installed.
	 */
	public static String checkVitamioInstallation(Context context) throws VitamioNotCompatibleException, VitamioNotFoundException {
		if (!sCompatible) throw new VitamioNotCompatibleException();
		if (!sInstalled) throw new VitamioNotFoundException();
		return getCompatiblePackage();
	}

	/**
	 * The plugin package built for this device's CPU (the ARMv7 NEON build).
	 */
	public static String getCompatiblePackage() {
		return "io.vov.vitamio";
	}

	// Test hooks: called only by tests.
	public static void setInstalledForTest(boolean installed) {
		sInstalled = installed;
	}

	public static void setCompatibleForTest(boolean compatible) {
		sCompatible = compatible;
	}
}
