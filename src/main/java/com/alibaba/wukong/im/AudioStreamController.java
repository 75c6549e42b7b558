package com.alibaba.wukong.im;

/**
 * The handle on an audio message that is still being recorded while it is sent.
 */
public interface AudioStreamController {

    /** The recording ended: the rest is sent and the message completes. */
    void finish();
}
