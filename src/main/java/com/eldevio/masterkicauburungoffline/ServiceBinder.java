package com.eldevio.masterkicauburungoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands back: it only keeps a reference to the service.
 */
public class ServiceBinder<T> extends Binder {

  /**
   * A weak reference, so the binder does not keep the service alive; get() can give null once it
   * is collected.
   */
  final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
