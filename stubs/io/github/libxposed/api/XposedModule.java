/*
 * Stand-in for io.github.libxposed.api.XposedModule of the Xposed API, which no registry serves:
 * the base class of a module's entry, which the framework creates with its XposedInterface.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }
}
