/*
 * A single process-wide Otto event bus that delivers each posted event on the main thread. Posts
 * from other threads are handed to a main-looper Handler. Posts made on the main thread are
 * dispatched at once, and exceptions raised there are logged instead of thrown.
 */
package guru.gnom_dev.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.otto.Bus;

public class EventManager extends Bus {
    private final static Handler HANDLER = new Handler(Looper.getMainLooper());
    private final static EventManager INSTANCE = new EventManager();

    /**
     * The context is ignored; every caller gets the same instance.
     */
    public static EventManager from(Context context) {
        return INSTANCE;
    }

    @Override
    public void post(Object event) {
        try {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                // An exception raised later, during the handler's delivery, happens outside this
                // try block.
                HANDLER.post(() -> EventManager.super.post(event));
            } else {
                super.post(event);
            }
        } catch (Exception e) {
            Log.e("EventManager", "Event handling failed for " + event, e);
        }
    }
}
