/*
 * Wraps a service in a Binder so that a bound client reads the service back through
 * serviceReference.
 */
package teldedor.radioafrique;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients; the weak reference keeps a leaked connection from holding the service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() on this reference returns null once the service has been collected.
        this.serviceReference = new WeakReference<T>(service);
    }
}
