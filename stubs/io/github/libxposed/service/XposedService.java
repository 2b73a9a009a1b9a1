/*
 * Stand-in for io.github.libxposed.service.XposedService of the Xposed service library, which no
 * registry serves. Only what the app calls: remote preferences, kept in a file of their own apart
 * from the app's local "vdextra" file, as the framework keeps them.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;

public final class XposedService {
    private final Context context;

    public XposedService(Context context) {
        this.context = context.getApplicationContext();
    }

    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences("xposed_remote_" + group, Context.MODE_PRIVATE);
    }
}
