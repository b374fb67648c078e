package com.obvorix.app;

import android.os.Binder;


/**
 * The binder a service returns from onBind; a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {


    private final T service;


    public ServiceBinder (final T service)
    {
        this.service = service;
        }


    public final T getService ()
    {
        return service;
        }


}
