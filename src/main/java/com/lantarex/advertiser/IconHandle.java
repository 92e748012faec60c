/*
 * Wraps a native icon handle so it can be passed as an advertiser icon; invalidate sets the handle
 * to zero.
 */
package com.lantarex.advertiser;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIcon;

public class IconHandle implements VNCNetworkAdvertiserIcon {
	
	private long handle;
	
	public IconHandle(long handle) {
		this.handle = handle;
	}
	
	public long getHandle() {
		return handle;
	}
	
	public void invalidate() {
		handle = 0;
	}
}
