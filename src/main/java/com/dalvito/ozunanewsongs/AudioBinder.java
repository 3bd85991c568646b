/*
 * Binder returned by AudioService.onBind. A client reaches the service through serviceRef.get(),
 * which returns null once the service has been collected.
 */
package com.dalvito.ozunanewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class AudioBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
