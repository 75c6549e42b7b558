package com.alibaba.wukong.auth;

/**
 * A visiting callback to handle the end of a visit.
 */
public interface EndVisitor {

    /**
     * Called once when a visit finishes.
     */
    public void visitEnd();
}
