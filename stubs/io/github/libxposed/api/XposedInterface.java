/*
 * Stand-in for io.github.libxposed.api.XposedInterface of the Xposed API, which no registry serves:
 * what the framework hands a module. Only the member the module calls.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

public interface XposedInterface {
    SharedPreferences getRemotePreferences(String group);
}
