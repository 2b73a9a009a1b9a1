/*
 * Stand-in for io.github.libxposed.api.XposedModuleInterface of the Xposed API, which no registry
 * serves: the callbacks and parameters the framework gives a module. Only what the module uses.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {}

    interface PackageLoadedParam {
        String getPackageName();
    }

    default void onPackageLoaded(PackageLoadedParam param) {}
}
