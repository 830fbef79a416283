package com.Velvilia.djbulanbintangoffline;

import android.os.Binder;

/**
 * Hands the bound service itself to whoever binds it from this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * This returns the service object itself, so callers share its state directly.
     */
    public T getService() {
        return service;
    }
}
