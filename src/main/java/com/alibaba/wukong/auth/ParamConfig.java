package com.alibaba.wukong.auth;

/**
 * Serializer options, each one bit of a feature value.
 */
public enum ParamConfig {
    QuoteFieldNames,
    SkipTransientField,
    WriteEnumUsingToString,
    SortField;

    private final int mask = 1 << ordinal();

    public final int getMask() {
        return mask;
    }

    public static boolean isEnabled(int features, ParamConfig feature) {
        return (features & feature.mask) != 0;
    }
}
