package com.alibaba.wukong.auth;

/**
 * A part of the usage-tracking runtime.
 */
public abstract class BaseComponent {

    protected final SdkRuntime runtime;

    public BaseComponent(SdkRuntime runtime) {
        this.runtime = runtime;
    }
}
