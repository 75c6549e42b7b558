package com.alibaba.wukong.auth;

/**
 * A part of the usage-tracking runtime. Its runtime is read under two names by the parts.
 */
public abstract class BaseComponent {

    protected final SdkRuntime runtime;
    /** The same runtime, under the name some parts use. */
    protected final SdkRuntime sdkRuntime;

    public BaseComponent(SdkRuntime runtime) {
        this.runtime = runtime;
        this.sdkRuntime = runtime;
    }
}
