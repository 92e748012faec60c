package com.lantarex.networkadvertisersdk;

/** Provide an exception for network advertiser errors. */
public class VNCNetworkAdvertiserException extends Exception
{
    /**
     * Exception is Serializable. Keeping this value fixed lets serialized forms still load after
     * the class changes.
     */
    private static final long serialVersionUID = 1L;

    /** Error codes corresponding to network advertiser errors. */
    public static final int NONE                      = 0;
    public static final int INVALID_PARAMETER         = 1;
    public static final int ILLEGAL_WHILE_RUNNING     = 2;
    public static final int ILLEGAL_WHILE_NOT_RUNNING = 3;
    public static final int RESOURCE_IN_USE           = 4;
    public static final int NETWORK_INTERFACE_IN_USE  = 5;
    public static final int PORT_IN_USE               = 6;
    public static final int PERMISSION_DENIED         = 7;
    public static final int STOPPED                   = 8;
    public static final int NO_DEVICE_DETAILS         = 9;
    public static final int NO_DEVICE_IDENTITY        = 10;
    public static final int NO_GLOBAL_SERVER_DETAILS  = 11;
    /**
     * FAILED is 13 and NO_OUTSTANDING_REQUEST is 12. The number identifies the error, not its
     * position in this list, so compare errorCode with these constants.
     */
    public static final int FAILED                    = 13;
    public static final int NO_OUTSTANDING_REQUEST    = 12;
    public static final int NOT_FOUND                 = 14;
    public static final int ALREADY_EXISTS            = 15;
    public static final int NOT_SUPPORTED             = 16;
    public static final int NOT_IMPLEMENTED           = 17;
    public static final int LICENSE_NOT_VALID         = 18;
    public static final int FEATURE_NOT_LICENSED      = 19;

    /** Construct an exception from an error code. */
    public VNCNetworkAdvertiserException( int aErrorCode )
    {
        // With no description, the message is just the code, e.g. "Error 7" for PERMISSION_DENIED.
        super( "Error " + aErrorCode );
        errorCode = aErrorCode;
    }

    /** Construct an exception from an error code and description. */
    public VNCNetworkAdvertiserException( int aErrorCode, String aMessage )
    {
        super( aMessage );
        // Both constructors set errorCode, so it is always the code passed in, whatever the
        // message says.
        errorCode = aErrorCode;
    }

    /** The error code associated with the exception. */
    public final int errorCode;

}
