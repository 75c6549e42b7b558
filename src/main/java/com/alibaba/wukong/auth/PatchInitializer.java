/*
 * Sets up patching for an application, group and version.
 */
package com.alibaba.wukong.auth;

import android.app.Application;

public interface PatchInitializer {

        void initialize(final Application app, String group, String version);

}
