package com.bravorio.lagufirmanoffline;

import android.os.Binder;

/**
 * The binder a bound client receives; it hands over the service itself.
 */
public class ServiceBinder<T> extends Binder {
   private final T service;

   public ServiceBinder(T service) {
      this.service = service;
   }

   /**
    * Returns the same instance given to the constructor, so callers share the live service.
    */
   public T getService() {
      return this.service;
   }
}
