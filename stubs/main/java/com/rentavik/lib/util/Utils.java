package com.rentavik.lib.util;

import com.rentavik.lib.network.beans.CreativeDataType;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ad SDK's Utils (an ad service, not rebuilt): the two helpers the adaptors use.
 */
public final class Utils
{
    public static byte[] getParamsBytes(final String params)
    {
        return params.getBytes(StandardCharsets.UTF_8);
    }

    /** The data type with the code, or null for none. */
    public static CreativeDataType getDataTypeByCode(final Integer code)
    {
        if (code != null) {
            for (final CreativeDataType type : CreativeDataType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
        }
        return null;
    }
}
