/*
 * Wraps a service in a weak reference, so a client holding the binder does not keep the service
 * from being collected.
 */
package com.selreria.wannaone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to itself, empty once it is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
