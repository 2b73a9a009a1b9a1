/*
 * Stand-in for io.github.libxposed.service.XposedServiceHelper of the Xposed service library, which
 * no registry serves. registerListener is what the app calls; bind and die are the framework's
 * part, for a run to make the service come and go.
 */
package io.github.libxposed.service;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final Set<OnServiceListener> listeners = new CopyOnWriteArraySet<>();
    private static XposedService bound;

    private XposedServiceHelper() {}

    /** A listener added while the service is bound hears of it at once. */
    public static synchronized void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    public static synchronized void bind(XposedService service) {
        bound = service;
        for (OnServiceListener l : listeners) l.onServiceBind(service);
    }

    public static synchronized void die() {
        XposedService service = bound;
        bound = null;
        if (service != null) for (OnServiceListener l : listeners) l.onServiceDied(service);
    }
}
