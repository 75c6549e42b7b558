package com.alibaba.wukong.auth;

/**
 * The interface that toJsonString must implmented.
 */
public interface JsonStringable {

    /**
     * To json representation.
     *
     * @return the json string.
     */
    String toJsonString();

}
