package com.lantarex.advertiser;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;

/**
 * Bridge to connect the native C layer callbacks to the Java
 * listener system. This is a container for the listener.
 */
public class ListenerBridge {
	
	/**
	 * Held so onError can release the advertiser's multicast lock. NativeAdvertiser only builds a
	 * bridge after rejecting a null listener.
	 */
	private NativeAdvertiser advertiser;
	private VNCNetworkAdvertiserListener listener;
	
	public ListenerBridge(NativeAdvertiser advertiser, VNCNetworkAdvertiserListener listener) {
		this.advertiser = advertiser;
		this.listener = listener;
	}
	
	// Log message callback forwarded from C code
	public void onLog(String component, int level, String logmessage) {
		listener.log(component, level, logmessage);
	}
	
	// Error callback forwarded from C code
	public void onError(int vncError) {
		// Release the multicast lock taken when the advertiser was started
		// before reporting the error.
		advertiser.releaseMulticastLock();
		// The lock is released before the listener runs, so a listener that throws cannot leave
		// the lock held.
		listener.error(vncError);
	}
	
	// Thread started callback forwarded from C code
	public void onThreadStarted() {
		listener.threadStarted();
	}
	
	// Thread listening on interface callback forwarded from C code
	public void onListening(String ipAddr, int port) {
		listener.listening(ipAddr, port);
	}
	
	// Interface has been unregistered callback forwarded from C code
	public void onInterfaceUnregistered(String ipAddr) {
		listener.interfaceUnregistered(ipAddr);
	}
	
	// Global server command string request callback forwarded from C code
	public void onGlobalServerCommandStringRequest(String clientIdentity) {
		listener.globalServerCommandStringRequest(clientIdentity);
	}
}
