package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds the service itself, weakly, so a client
 * in the same process calls the service's methods directly.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
