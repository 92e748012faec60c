package com.lantarex.networkadvertisersdk;

/** A marker interface to hold an opaque icon key.
 */
public interface VNCNetworkAdvertiserIcon
{
}
