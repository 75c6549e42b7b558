package com.alibaba.wukong.auth;

/**
 * Registers the push handlers of this package that AuthService does not create itself.
 */
class PushSetup {

    PushSetup() {
        new NoticePushHandler();
    }
}
