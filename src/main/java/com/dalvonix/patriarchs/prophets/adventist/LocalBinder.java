package com.dalvonix.patriarchs.prophets.adventist;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service in this process returns: it hands the bound client the service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
