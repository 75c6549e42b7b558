package com.alibaba.wukong.auth;

import java.io.IOException;

/**
 * Writes its content to an Appendable.
 */
public interface Writable {

    /**
     * Any IOException from the Appendable propagates to the caller.
     */
    void writeTo(Appendable out) throws IOException;
}
