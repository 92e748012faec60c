package com.lantarex.advertiser;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Handles loading the native shared libraries required to operate the SDK.
 * If loading fails, the ABIs supported by the device are logged to help
 * identify missing libraries in the APK.
 */
public class NativeLibraryLoader {
	
	private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");
	
	/**
	 * Set only after both libraries load, so a failure on either retries both on the next call.
	 */
	private boolean loaded;
	
	/**
	 * Returns the ABIs supported by this device. If the supported ABIs are
	 * not found an empty array is returned. This method should
	 * only be called on devices with a SDK_INT value >= 21.
	 * @return the supported ABIs.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String[] getSupportedAbis() {
		String[] supportedAbis;
		try {
			// SUPPORTED_ABIS is read via reflection
			Field supportedAbisField = Build.class.getField("SUPPORTED_ABIS");
			supportedAbis = (String[])supportedAbisField.get(null);
			
		} catch (NoSuchFieldException e) {
			supportedAbis = new String[0];
		} catch (IllegalAccessException e) {
			supportedAbis = new String[0];
		}
		return supportedAbis;
	}
	
	/**
	 * Returns the CPU ABIs reported by devices older than SDK_INT 21.
	 * @return the CPU ABIs.
	 */
	private static String[] getCpuAbis() {
		// Always two entries, the primary ABI first.
		return new String[] {
				Build.CPU_ABI,
				Build.CPU_ABI2,
		};
	}
	
	/**
	 * Returns the ABIs supported by this device.
	 * @return the supported ABIs.
	 */
	private static String[] getAbis() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getSupportedAbis();
		} else {
			return getCpuAbis();
		}
	}

	/**
	 * Loads the native libraries using System.loadLibrary, once.
	 * @throws UnsatisfiedLinkError when the correct libraries are not loaded.
	 */
	public synchronized void loadLibraries()
	throws UnsatisfiedLinkError {
		if (!this.loaded) {
			try {
				// Attempt to load native libraries
				System.loadLibrary("vncnetworkadvertisersdk");
				System.loadLibrary("vncnetworkadvertiserjni");
				this.loaded = true;
			} catch (UnsatisfiedLinkError e) {
				LOG.severe("Failed to load native libaries, check that the correct shared libraries for the OS ABI are provided in the APK.");
				LOG.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
				// Rethrown after logging so ensureInitialized does not mark the SDK as initialised
				// and can retry.
				throw e;
			}
		}
	}
}
