package com.lantarex.networkadvertisersdk;

/** A structure to hold information about a server running on a device.
 */
public class VNCNetworkAdvertiserServerDetails
{

    /** Constructor.
     *  @param aName the name of the server.
     *  @param aVersion the version of the server.
     *  @param aManufacturer the manufacturer of the server.
     */
    public VNCNetworkAdvertiserServerDetails( String aName,
                                              String aVersion,
                                              String aManufacturer )
    {
        // Stored as given, with no checks. All three are plain strings, so the version is free
        // text rather than a number.
        name         = aName;
        version      = aVersion;
        manufacturer = aManufacturer;
    }

    public final String name;
    public final String version;
    public final String manufacturer;

}
