package com.lantarex.networkadvertisersdk;

import android.content.Context;

import com.lantarex.advertiser.AdvertiserSdk;

/** A class to provide global information and create an advertiser.
 */
public class VNCNetworkAdvertiserSDK
{

    /** Create an advertiser.
     *  @param aContextObject The Context to be used by the advertiser (which
     *      must be a Context that is "running").
     *  @param aListener the listener to receive advertiser events.
     */
    public static VNCNetworkAdvertiser advertiserCreate( Context aContextObject, VNCNetworkAdvertiserListener aListener ) throws VNCNetworkAdvertiserException
    {
        // The Context must be running, and the listener receives this advertiser's events. A
        // VNCNetworkAdvertiserException raised during creation reaches the caller directly, since
        // none is caught here.
        return AdvertiserSdk.createAdvertiser( aContextObject, aListener );
    }

    /** Get the major version number of the SDK.
     *  @return the version number.
     */
    public static int getVersionMajor()
    {
        // The major number comes from AdvertiserSdk.getVersion(), whose name does not say "major".
        return AdvertiserSdk.getVersion();
    }

    /** Get the minor version number of the SDK.
     *  @return the version number.
     */
    public static int getVersionMinor()
    {
        return AdvertiserSdk.getMinorVersion();
    }

    /** Get the patch version number of the SDK.
     *  @return the version number.
     */
    public static int getVersionPatch()
    {
        return AdvertiserSdk.getPatchVersion();
    }

    /** Get the build number of the SDK.
     *  @return the version number.
     */
    public static int getVersionBuild()
    {
        return AdvertiserSdk.getBuildNumber();
    }

    /** Get the name of a global error.
     *  @param aCode the global error code.
     */
    public static String getErrorName( int aCode )
    {
        return AdvertiserSdk.getErrorString( aCode );
    }

}
