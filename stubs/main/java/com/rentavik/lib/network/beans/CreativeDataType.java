package com.rentavik.lib.network.beans;

/**
 * Stand-in for the ad SDK's creative data types (an ad service, not rebuilt), each with the code
 * that a response gives; the code is this stand-in's own.
 */
public enum CreativeDataType
{
    OfferWall(1);

    private final int mCode;

    CreativeDataType(final int code)
    {
        mCode = code;
    }

    public int getCode()
    {
        return mCode;
    }
}
