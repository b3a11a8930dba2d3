package com.tordenor.akhilsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so a client holding the binder does not keep the service alive; get() may return
        // null.
        serviceRef = new WeakReference<>(service);
    }
}
