package com.alibaba.wukong.push;

/**
 * A custom notice from the server, as the app receives it.
 */
public class CustomData {

    public Integer type;

    public String content;
}
