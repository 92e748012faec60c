package com.lantarex.networkadvertisersdk;

import java.io.InputStream;
import java.util.UUID;

/** An interface to the Network Advertiser which advertises network services
 *  of remote control and screen sharing servers.  This is actually an
 *  interface to an object returned by an implementation.
 */
public interface VNCNetworkAdvertiser
{

    /**
     * Releases this advertiser object, the counterpart to
     * VNCNetworkAdvertiserSDK.advertiserCreate(). Like stop() and unregisterInterface(), it
     * declares no checked exception, so callers can run it in cleanup paths without a try block.
     * start() and the configuration calls declare VNCNetworkAdvertiserException. The parameter and
     * license calls above are documented as allowed before start() only.
     */
    void destroy();

    //*** Configuration

    /** Set a parameter.  This can be called before start() only.
     *  @param aName the parameter name.  This is one of VNCNetworkAdvertiserParameter.
     *  @param aValue the parameter value.
     */
    void setParameter( String aName, String aValue )
        throws VNCNetworkAdvertiserException;

    /** Read a parameter.
     *  @param aName the parameter name.  This is one of VNCNetworkAdvertiserParameter.
     *  @return the parameter value.
     */
    String getParameter( String aName )
        throws VNCNetworkAdvertiserException;

    /** Read a property.
     *  @param aProperty the property.  This is one of VNCNetworkAdvertiserProperty.
     *  @return the property value.
     */
    int getProperty( int aProperty )
        throws VNCNetworkAdvertiserException;

    /** Read a string property.
     *  @param aProperty the property.  This is one of VNCNetworkAdvertiserProperty.
     *  @return the property value.
     */
    String getPropertyString( int aProperty )
        throws VNCNetworkAdvertiserException;

    /** Helper function to add a license to the advertiser.  This can
     *  be called before start() only.
     *  @param aLicense the string containing the license.
     *  @return the feature flags found in the license.
     */
    byte[] addLicense( String aLicense )
        throws VNCNetworkAdvertiserException;

    /** Helper function to add a license to the advertiser.  This can
     *  be called before start() only.
     *  @param aLicenseStream an InputStream to read the license from.
     *  @return the feature flags found in the license.
     */
    byte[] addLicense( InputStream aLicenseStream )
        throws VNCNetworkAdvertiserException;

    /** Start advertising network services for the system.
     */
    void start() throws VNCNetworkAdvertiserException;

    /** Stop advertising network services for the system.
     */
    void stop();

    //*** Interfaces

    /** Register a network interface.
     *  @param aName the name of the interface, unique on the system, not empty.
     *  @param aPort the TCP/IP port to listen on.
     */
    void registerInterface( String aName, int aPort )
        throws VNCNetworkAdvertiserException;

    /** Unregister a network interface.  This is completely asynchronous.
     *  @param aName the name of the interface.
     */
    void unregisterInterface( String aName );

    //*** Icons

    /** Create and add an icon for a server.
     *  @param aDetails an IconDetails describing the binary data.
     *  @param aData the binary data set describing the icon graphic.
     *  @return a new Icon key to this icon.
     */
    VNCNetworkAdvertiserIcon iconCreate(
                        VNCNetworkAdvertiserIconDetails  aDetails,
                        byte[]                           aData
                                            )
        throws VNCNetworkAdvertiserException;

    /** Release an icon.
     *  @param aIcon the Icon key to this icon.
     */
    void iconRelease( VNCNetworkAdvertiserIcon aIcon )
        throws VNCNetworkAdvertiserException;

    //*** Device and server details

    /** Set details about the device running the advertiser.
     *  @param aFriendlyName the friendly name of the device.
     *  @param aManufacturer the manufacturer of the device.
     *  @param aModelName the model name of the device.
     *  @param aModelDescription the model description of the device.
     *  @param aModelNumber the model number of the device.
     *  @param aUuid the UUID of the device.
     *  @param aProductCode the product code of the device.
     */
    void setDeviceDetails(              String aFriendlyName,
                                        String aManufacturer,
                                        String aModelName,
                                        String aModelDescription,
                                        String aModelNumber,
                                        UUID   aUuid,
                                        String aProductCode )
        throws VNCNetworkAdvertiserException;

    /** Set details about the device running the advertiser.
     *  @param aIdentity a DeviceIdentity with identifying details about
     *  the device (device ID, IMEI and Wi-Fi MAC address).
     */
    void setDeviceIdentity( VNCNetworkAdvertiserDeviceIdentity aIdentity )
        throws VNCNetworkAdvertiserException;

    /** Inform the advertiser that a command string result is available.
     *  If the advertiser has delivered a GlobalServerCommandString event
     *  then it is waiting for a result.  When a result is available it can
     *  call this function to insert the result into the protocol stream.
     *  If there is no outstanding request an error is returned.
     *  @param aError the error obtaining the result, if any.
     *  @param aResultString The result to send.
     */
    public void globalServerCommandStringResult( String aError, String aResultString ) throws VNCNetworkAdvertiserException;

    /** Set details about the server running on the device.
     *  @param aDetails a ServerDetails with details about the server.
     *  @param aIconSet a set of Icon keys for icons for the server.
     */
    void setGlobalServerDetails( VNCNetworkAdvertiserServerDetails aDetails,
                                 VNCNetworkAdvertiserIcon          []aIconSet )
        throws VNCNetworkAdvertiserException;

}
