package com.alibaba.wukong.auth;

import java.io.IOException;

/**
 * Base interface for packer.
 */
public interface Packer {
    
    /**
     * Write nil value.
     * @return Original packer for fluent call.
     * @throws IOException
     */
    Packer writeNil() throws IOException;
    
    /**
     * Write array header.
     * @return Original packer for fluent call.
     * @throws IOException
     */
    Packer writeArray(boolean begin) throws IOException;
    
    /**
     * Write map header.
     * @return Original packer for fluent call.
     * @throws IOException
     */
    Packer writeMap(boolean begin) throws IOException;
}
