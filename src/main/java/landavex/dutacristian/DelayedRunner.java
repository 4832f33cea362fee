package landavex.dutacristian;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every delayMillis while scheduled. The owner starts it by
 * posting task with delayMillis and setting scheduled; stop() ends it.
 */
public class DelayedRunner {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delayMillis = 500;
    public boolean scheduled;

    public DelayedRunner(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        scheduled = false;
    }
}
