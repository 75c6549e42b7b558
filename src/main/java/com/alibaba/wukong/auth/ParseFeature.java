/*
 * Parser options as bits of one int; each mask is 1 shifted by the ordinal, so reordering
 * constants changes what stored feature values mean.
 */
package com.alibaba.wukong.auth;

/**
 * Parser options, each one bit of a feature value.
 */
public enum ParseFeature {
    AutoCloseSource,
    InternFieldNames,
    UseBigDecimal,
    AllowUnQuotedFieldNames,
    AllowSingleQuotes,
    AllowArbitraryCommas,
    SortFeidFastMatch,
    IgnoreNotMatch;

    private final int mask = 1 << ordinal();

    public final int getMask() {
        return mask;
    }

    public static boolean isEnabled(int features, ParseFeature feature) {
        return (features & feature.mask) != 0;
    }

    public static int config(int features, ParseFeature feature, boolean state) {
        // config(0, UseBigDecimal, true) sets bit 2, giving 4; passing false clears that bit.
        return state ? features | feature.mask : features & ~feature.mask;
    }
}
