package com.minoto.TravisScott;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they read the service back from serviceRef.
 */
public class ServiceBinder<T> extends Binder
{
	public WeakReference<T> serviceRef;


	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
