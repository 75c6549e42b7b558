package com.alibaba.wukong.auth;

/**
 * The modules a runtime loaded (the runtime keeps one for its module loader).
 */
public class ModuleRegistry {
}
