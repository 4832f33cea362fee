package landavex.dutacristian;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
