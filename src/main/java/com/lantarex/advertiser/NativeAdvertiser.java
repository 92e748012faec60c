package com.lantarex.advertiser;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiser;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserDeviceIdentity;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserException;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIcon;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIconDetails;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserParameter;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserProperty;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserServerDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Wrapper for the underlying C code. This carries out conversions and
 * error checking of calls between the calling Java application and the
 * VNC SDK C code.
 */
public class NativeAdvertiser implements VNCNetworkAdvertiser {
	
	private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");
	private Context context;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Counts starts still owed a release. The system lock is acquired only on the 0 to 1 step and
	 * released on the 1 to 0 step.
	 */
	private int lockCount;
	private ListenerBridge bridge;
	/**
	 * Native instance handle; 0 means not created or already destroyed, and every API call checks
	 * it first.
	 */
	private long handle;
	
	/**
	 * Create a new advertiser object and perform any initialisation.
	 * @param context the current context.
	 * @param listener the Java advertising listener.
	 * @throws VNCNetworkAdvertiserException
	 */
	public NativeAdvertiser(Context context, VNCNetworkAdvertiserListener listener)
	throws VNCNetworkAdvertiserException {
		
		// Checked before any lock or native instance is created, so a bad argument leaves nothing
		// to clean up.
		if (context == null || listener == null) {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
		}
		
		this.context = context;
		this.bridge = new ListenerBridge(this, listener);
		
		// A multicast lock must be held for the VNC SDK to receive multicast packets.
		// We also need to handle the case that Wifi is unsupported.
		WifiManager wifi = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With no WifiManager, multicastLock stays null and both lock helpers do nothing.
		if (wifi != null) {
			this.multicastLock = wifi.createMulticastLock("com.lantarex.networkadvertisersdk");
			if (this.multicastLock == null) {
				LOG.severe("Failed to create MulticastLock for multicast packet reception");
				throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.FAILED);
			}
			// lockCount does the counting; a non-counted lock is freed by one release however many
			// acquires came before.
			this.multicastLock.setReferenceCounted(false);
			this.lockCount = 0;
		}
		else {
			LOG.warning("Failed to find WifiManager service, assuming Wifi is not supported");
		}
		
		// Create VNC instance in C layer
		this.handle = a(this.bridge);
		// The constructor throws here, so a caller never gets an object with a 0 handle;
		// finalizing the discarded object then does nothing.
		if (this.handle == 0) {
			LOG.severe("Failed to create VNC Automotive Network Advertiser");
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.FAILED);
		}
	}
	
	// Called when the object is garbage collected to free the native instance
	@Override
	protected void finalize()
	throws Throwable {
		// destroy checks for a 0 handle, so an explicit destroy followed by finalization frees the
		// native instance once.
		this.destroy();
	}
	
	private void checkNotDestroyed()
	throws VNCNetworkAdvertiserException {
		// Check for calling destroyed API
		if (this.handle == 0) {
			LOG.severe("Called API on destroyed VNC Automotive Network Advertiser object");
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.FAILED);
		}
	}

	/**
	 * Lets stop and unregisterInterface do nothing after destroy instead of throwing; the failed
	 * check is still logged as severe.
	 */
	private boolean isAlive() {
		try {
			this.checkNotDestroyed();
			return true;
		}
		catch (VNCNetworkAdvertiserException e) {
			return false;
		}
	}

	// Check an error code from the native layer
	private void checkError(int err)
	throws VNCNetworkAdvertiserException {
		if (err != 0) {
			throw new VNCNetworkAdvertiserException(err);
		}
	}
	
	/**
	 * E.g. two starts leave lockCount at 2 with a single system acquire.
	 */
	private synchronized void acquireMulticastLock() {
		if (this.multicastLock != null) {
			this.lockCount++;
			if (this.lockCount == 1) {
				this.multicastLock.acquire();
			}
		}
	}
	
	/**
	 * Public because ListenerBridge.onError calls it. Throws RuntimeException when releases
	 * outnumber acquires.
	 */
	public synchronized void releaseMulticastLock() {
		if (this.multicastLock != null) {
			this.lockCount--;
			if (this.lockCount == 0) {
				this.multicastLock.release();
			}
			if (this.lockCount < 0) {
				throw new RuntimeException("MulticastLock under-locked com.lantarex.networkadvertisersdk");
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	// VNCNetworkAdvertiser implementation
	//------------------------------------------------------------------------------------------------------

	// Destroy the VNCNetworkAdvertiser object
	@Override
	public void destroy() {
		// The handle is cleared after the native call, so repeated destroy and finalization do
		// nothing.
		if (this.handle != 0) {
			this.e();
			this.handle = 0;
		}
	}

	@Override
	public byte[] addLicense(InputStream licenseStream)
	throws VNCNetworkAdvertiserException {
		// This is just a wrapper to handle the stream object and convert it to a string
		String licenseStr;
		// The stream is neither closed here nor by the reader; the caller keeps ownership. Charset
		// and read failures both become LICENSE_NOT_VALID.
		try {
			// Reads the whole stream as UTF-8 text
			InputStreamReader reader = new InputStreamReader(licenseStream, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[512];
	        int len = 0;
	        // With a non-empty buffer, read returns at least 1 until end of stream, where it
	        // returns -1.
	        while((len = reader.read(buffer, 0, buffer.length)) > 0) {
	            sb.append(buffer, 0, len);
	        }
	        licenseStr = sb.toString();
		}
		catch (UnsupportedEncodingException e) {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.LICENSE_NOT_VALID);
		}
		catch (IOException e) {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.LICENSE_NOT_VALID);
		}
		return this.addLicense(licenseStr);
	}

	@Override
	public byte[] addLicense(String licenseStr)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		
		// Create the UID field that is passed back through the JNI connector
		byte uid[] = new byte[16];
		
		// Call through to C code
		int err = this.a(licenseStr, uid);
		this.checkError(err);
		
		// Reached only when the native result was 0; otherwise checkError throws and the buffer is
		// dropped.
		return uid;
	}

	@Override
	public int getProperty(int property)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Only IS_RUNNING reaches native code; any other property throws INVALID_PARAMETER.
		if (property == VNCNetworkAdvertiserProperty.IS_RUNNING) {
			return this.b(property);
		}
		else {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
		}
	}

	@Override
	public String getPropertyString(int property)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Always throws: FAILED once destroyed, otherwise INVALID_PARAMETER.
		throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
	}

	@Override
	public void setParameter(String parameter, String value)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Unlike getParameter, any name is passed through and only the returned code is checked.
		int err = this.a(parameter, value);
		this.checkError(err);
	}

	@Override
	public String getParameter(String parameter)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Matched case-insensitively against three names. A null parameter throws
		// NullPointerException rather than a VNC error.
		if (parameter.equalsIgnoreCase(VNCNetworkAdvertiserParameter.LOG) ||
				parameter.equalsIgnoreCase(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_EXPIRY_DURATION) ||
				parameter.equalsIgnoreCase(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL)) {
			
			String value = this.a(parameter);
			if (value == null) {
				// Safety check that the value returned is valid
				throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.FAILED);
			}
			return value;
		}
		else {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
		}
	}

	@Override
	public void registerInterface(String interfaceName, int port)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		int err = this.a(interfaceName, port);
		this.checkError(err);
	}

	@Override
	public void unregisterInterface(String interfaceName) {
		// Ignored once the advertiser has been destroyed
		if (this.isAlive()) {
			// The native call returns nothing, so unregistering cannot report failure.
			this.b(interfaceName);
		}
	}

	@Override
	public VNCNetworkAdvertiserIcon iconCreate(VNCNetworkAdvertiserIconDetails details, byte[] iconData)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		
		// Validate icon parameters
		if (details.mimeType.isEmpty() || details.width == 0 || details.height == 0 || details.depth == 0 || iconData == null || iconData.length == 0) {
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
		}
		
		// Register icon with VNC SDK
		long handle = this.a(details.mimeType, details.width, details.height, details.depth, iconData);
		
		// Check for a null icon handle
		if (handle != 0) {
			return new IconHandle(handle);
		}
		
		// If icon handle is null return an exception
		throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.FAILED);
	}

	@Override
	public void iconRelease(VNCNetworkAdvertiserIcon icon)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		
		// Check that we have a valid handle
		if (!(icon instanceof IconHandle)) {
			// The check is on type only; an already released icon passes it with handle 0.
			throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
		}
		
		// Release icon from the VNC SDK
		int err = this.a(((IconHandle)icon).getHandle());
		// On a native error checkError throws before invalidate, so the icon keeps its handle.
		this.checkError(err);
		
		// Ensure IconHandle is now invalid in the Java domain.
		((IconHandle)icon).invalidate();
	}

	@Override
	public void setDeviceDetails(String friendlyName, String manufacturer, String modelName, String modelDescription,
			String modelNumber, UUID uniqueDeviceName, String productCode)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Sent with a "uuid:" prefix, e.g. "uuid:123e4567-e89b-12d3-a456-426614174000". A null
		// UUID throws NullPointerException.
		int err = this.a(friendlyName, manufacturer, modelName, modelDescription,
				modelNumber, "uuid:" + uniqueDeviceName.toString(), productCode);
		this.checkError(err);
	}
	
	@Override
	public void setDeviceIdentity(VNCNetworkAdvertiserDeviceIdentity deviceIdentity)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		
		// Android is reported as the platform
		int err = this.a(deviceIdentity.deviceId, deviceIdentity.imei, deviceIdentity.wifiMacAddr, "Android", Build.VERSION.RELEASE);
		this.checkError(err);
	}

	@Override
	public void setGlobalServerDetails(VNCNetworkAdvertiserServerDetails details, VNCNetworkAdvertiserIcon[] icons)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		
		// Create array of native icon objects
		long[] handles = null;
		// A null icons array sends null handles; an empty array sends an empty one. Validation
		// stops at the first non-IconHandle, before any native call.
		if (icons != null) {
			handles = new long[icons.length];
			for (int i = 0; i < handles.length; i++) {
				
				// Check that we have a valid handle
				if (!(icons[i] instanceof IconHandle)) {
					throw new VNCNetworkAdvertiserException(VNCNetworkAdvertiserException.INVALID_PARAMETER);
				}
				
				// Add icon handle to the array
				handles[i] = ((IconHandle)icons[i]).getHandle();
			}
		}
		
		// Update the VNC SDK
		int err = this.a(details.name, details.version, details.manufacturer, handles);
		this.checkError(err);
	}

	@Override
	public void start()
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Taken before the native start so multicast packets can already be received when
		// advertising begins.
		this.acquireMulticastLock();
		
		try {
			// Start VNC SDK operation
			int err = this.f();
			this.checkError(err);
		}
		catch (VNCNetworkAdvertiserException e) {
			// Ensure multicast lock is released if starting fails, otherwise it
			// remains held and is released by the error callback.
			this.releaseMulticastLock();
			throw e;
		}
	}

	@Override
	public void stop() {
		// Ignored once the advertiser has been destroyed
		if (this.isAlive()) {
			// stop does not touch the multicast lock; it is released only by a failed start or the
			// error callback.
			this.g();
		}
	}

	@Override
	public void globalServerCommandStringResult(String error, String result)
	throws VNCNetworkAdvertiserException {
		this.checkNotDestroyed();
		// Both strings are passed as given; a non-zero native result is thrown as the error code.
		this.checkError(this.b(error, result));
	}

	//------------------------------------------------------------------------------------------------------
	// C layer native methods
	//------------------------------------------------------------------------------------------------------

	// Create a new VNC SDK instance in the C layer
	private native long a(ListenerBridge bridge);
	
	// Destroy the VNC SDK instance in the C layer
	private native void e();

	// VNCNetworkAdvertiser C layer interface
    private native int a(String licenseStr, byte[] identity);
    private native int b(int property);
    private native String c(int property);
    private native int a(String param, String value);
    private native String a(String param);
	private native int a(String interfaceName, int port);
	private native void b(String interfaceName);
	private native long a(String mimeType, int width, int height, int depth, byte[] iconData);
	private native int a(long iconHandle);
	private native int a(String friendlyName, String manufacturer, String modelName,
			String modelDescription, String modelNumber, String uuid, String productCode);
	private native int a(String deviceId, String imei, String wifiMac, String platform, String platformRelease);
	private native int a(String name, String version, String manufacturer, long[] icons);
	private native int f();
	private native void g();
	private native int b(String error, String result);

}
