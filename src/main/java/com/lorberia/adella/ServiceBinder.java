package com.lorberia.adella;

import android.os.Binder;

/**
 * A binder for a local service: a client that binds gets the service itself from it.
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
