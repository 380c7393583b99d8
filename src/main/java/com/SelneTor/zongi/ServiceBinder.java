package com.SelneTor.zongi;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound caller reaches the service through it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Always the instance passed in when the binder was made.
     */
    public T getService() {
        return service;
    }
}
