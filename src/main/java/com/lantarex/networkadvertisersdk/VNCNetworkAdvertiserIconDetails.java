package com.lantarex.networkadvertisersdk;

/** A structure to hold information about an icon used by a server.
 */
public class VNCNetworkAdvertiserIconDetails
{

    /** Constructor.
     *  @param aMimeType the MIME type of the icon.
     *  @param aWidth the width in pixels of the icon.
     *  @param aHeight the height in pixels of the icon.
     *  @param aDepth the depth in bits per pixel of the icon.
     */
    public VNCNetworkAdvertiserIconDetails( String aMimeType,
                                            int    aWidth,
                                            int    aHeight,
                                            int    aDepth )
    {
        // Values are stored as given, with no range check. Width and height are in pixels and
        // depth in bits per pixel, e.g. a 32 by 32 icon at depth 24.
        mimeType = aMimeType;
        width    = aWidth;
        height   = aHeight;
        depth    = aDepth;
    }

    public final String mimeType;
    public final int    width;
    public final int    height;
    public final int    depth;

}
