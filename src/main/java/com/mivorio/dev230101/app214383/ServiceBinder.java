package com.mivorio.dev230101.app214383;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients reach the service through serviceRef;
 * the reference is weak so a binder held by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
