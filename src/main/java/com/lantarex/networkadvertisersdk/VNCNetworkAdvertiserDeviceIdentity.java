package com.lantarex.networkadvertisersdk;

/** A structure to hold information about the device running the server. */
public class VNCNetworkAdvertiserDeviceIdentity
{

    /** Constructor.
     */
    public VNCNetworkAdvertiserDeviceIdentity( String aAndroidId,
                                               String aImei,
                                               String aWifi )
    {
        // The values are stored as given, with no checks, so any of the three may be null or
        // empty.
        deviceId = aAndroidId;
        imei = aImei;
        wifiMacAddr = aWifi;
    }

    public final String deviceId;
    public final String imei;
    public final String wifiMacAddr;

}
