package com.alibaba.wukong.settings;

/**
 * A setting of the signed-in user, kept on the server and on the device.
 */
public interface CloudSetting {

    /** Where a setting takes effect. */
    enum EffectScopeType {
        UNKNOWN(0), SERVER(1), ALL(2);

        private final int value;

        EffectScopeType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }

        static EffectScopeType fromValue(Integer value) {
            for (EffectScopeType type : values()) {
                if (value != null && type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    String getModuleName();

    String getKey();

    String getValue();
}
