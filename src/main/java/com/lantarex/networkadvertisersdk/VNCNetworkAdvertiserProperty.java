package com.lantarex.networkadvertisersdk;

/** Class to hold Property descriptive constants. */
public class VNCNetworkAdvertiserProperty
{

    /** A value reflecting whether the instance is running. */
    public static final int IS_RUNNING = 0;

}
