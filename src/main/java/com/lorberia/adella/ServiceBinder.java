package com.lorberia.adella;

import android.os.Binder;

/**
 * The binder a bound client gets from a local service; it hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
