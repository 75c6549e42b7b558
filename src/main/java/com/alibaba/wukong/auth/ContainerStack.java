package com.alibaba.wukong.auth;

/**
 * Container stack collection for packer.
 */
public final class ContainerStack {
    
    // top of stack index
    private int top = 0;
    // container stack types
    private byte[] types = new byte[128];
    // container element counts
    private int[] counts = new int[128];
    
    /**
     * Slot 0 has type 0, so at top level both isArray and isMap return false.
     */
    public ContainerStack() {
        // init
        types[0] = 0;
    }
    
    /**
     * Slots are fixed at 128, so nesting deeper than 127 throws ArrayIndexOutOfBoundsException.
     */
    public void pushArray(int size) {
        // inc
        top++;
        types[top] = 1;
        counts[top] = size;
    }
    
    public void pushMap(int size) {
        // inc
        top++;
        types[top] = 2;
        // Keys and values are counted separately, so a map of 3 entries expects 6 elements.
        counts[top] = size * 2;
    }
    
    public void decrementCount() {
        // dec
        counts[top]--;
    }
    
    public void pop() {
        // dec
        top--;
    }
    
    public int currentCount() {
        return counts[top];
    }
    
    public boolean isArray() {
        return types[top] == 1;
    }
    
    public boolean isMap() {
        return types[top] == 2;
    }
}
