/*
 * Lets a bound client reach its service without the binder keeping the service alive; get()
 * returns null once the service has been collected.
 */
package com.almedor.raydiamond_tetema;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. Clients read the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
