package com.lantarex.networkadvertisersdk;

/** Class to hold Parameter descriptive constants. */
public class VNCNetworkAdvertiserParameter
{

    /** Parameter to enable logging and set a log level. */
    public static final String LOG                                = "Log";
    public static final String DEFAULT_VALUE_LOG                  = "";

    /** Parameter to specify the SSDP advertisement expiry duration in seconds. */
    public static final String SSDP_ADVERTISEMENT_EXPIRY_DURATION = "SSDPAdvertisementExpiryDuration";
    /**
     * Values are always strings, even numeric ones. This default of 1800 seconds is 30 minutes.
     */
    public static final String DEFAULT_VALUE_SSDP_ADVERTISEMENT_EXPIRY_DURATION = "1800";

    /** Parameter to specify the SSDP advertisement interval in seconds. */
    public static final String SSDP_ADVERTISEMENT_INTERVAL = "SSDPAdvertisementInterval";
    /**
     * Seconds as a decimal string, like the expiry duration above.
     */
    public static final String DEFAULT_VALUE_SSDP_ADVERTISEMENT_INTERVAL = "0";

}
