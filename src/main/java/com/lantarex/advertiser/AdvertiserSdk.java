package com.lantarex.advertiser;

import android.content.Context;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiser;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserException;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Top-level entry point to the SDK.
 */
public class AdvertiserSdk {
	
	private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");

	/**
	 * Single shared loader; its own loaded flag means the libraries are loaded at most once per
	 * process.
	 */
	private static NativeLibraryLoader loader = new NativeLibraryLoader();
	/**
	 * initError keeps the first result of f(). A failed result is never retried, so every later
	 * call rethrows the same code.
	 */
	private static boolean initialized = false;
	private static int initError;
	
	/**
	 * Runs under the class lock so concurrent first calls cannot load or initialise twice. If
	 * loadLibraries throws UnsatisfiedLinkError, initialized stays false and the next call tries
	 * again.
	 */
	private static synchronized void ensureInitialized()
	throws VNCNetworkAdvertiserException {
		if (!initialized) {
			loader.loadLibraries();
			initError = f();
			initialized = true;
		}
		
		// Checked on every call, not only the first, so a cached failure is reported to each
		// caller.
		if (initError != 0) {
			throw new VNCNetworkAdvertiserException(initError);
		}
	}

	/**
	 * Creates a VNCNetworkAdvertiser object, loading and initialising the SDK first if needed.
	 * @param context the current context
	 * @param listener the Java listener for advertising events
	 * @return the newly created VNCNetworkAdvertiser object.
	 * @throws VNCNetworkAdvertiserException
	 */
    public static VNCNetworkAdvertiser createAdvertiser(Context context, VNCNetworkAdvertiserListener listener) throws VNCNetworkAdvertiserException {
    	ensureInitialized();
    	return new NativeAdvertiser(context, listener);
    }
    
	/**
	 * Gets the major version number of the SDK.
	 * @return the major version number, or -1 if the SDK could not be initialised.
	 */
    public static int getVersion() {
    	// The version getters log an initialisation failure and return -1 instead of throwing, so
    	// -1 can't be told apart from a real version.
    	try {
			ensureInitialized();
			return h();
		} catch (VNCNetworkAdvertiserException e) {
			LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
			return -1;
		}
    }
    
	/**
	 * Gets the minor version number of the SDK.
	 * @return the minor version number, or -1 if the SDK could not be initialised.
	 */
    public static int getMinorVersion() {
    	try {
			ensureInitialized();
			return i();
		} catch (VNCNetworkAdvertiserException e) {
			LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
			return -1;
		}
    }
    
	/**
	 * Gets the patch version number of the SDK.
	 * @return the patch version number, or -1 if the SDK could not be initialised.
	 */
    public static int getPatchVersion() {
    	try {
			ensureInitialized();
			return j();
		} catch (VNCNetworkAdvertiserException e) {
			LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
			return -1;
		}
    }
    
	/**
	 * Gets the build number of the SDK.
	 * @return the build number, or -1 if the SDK could not be initialised.
	 */
    public static int getBuildNumber() {
    	try {
			ensureInitialized();
			return k();
		} catch (VNCNetworkAdvertiserException e) {
			LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
			return -1;
		}
    }

	/**
	 * Returns a string describing the given error code.
	 * @param eCode is the error code whose string description is to be returned.
	 * @return the description of the error, or null if the SDK could not be initialised.
	 */
	public static String getErrorString(int eCode) {
    	// Returns null rather than throwing, so callers must handle a null description.
    	try {
			ensureInitialized();
			return b(eCode);
		} catch (VNCNetworkAdvertiserException e) {
			LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
			return null;
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	// Native methods (C layer)
	//------------------------------------------------------------------------------------------------------

	// Library initialisation and shutdown
	private static native int f();
	private static native void g();

	// Version and error information
    private static native int h();
    private static native int i();
    private static native int j();
    private static native int k();
    private static native String b(int eCode);
}
