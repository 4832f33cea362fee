package landavex.dutacristian;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the cache helpers that AudioCacheService starts with startForegroundService
 * (AudioCacheSaver, AudioCacheUpdater): each start enters the foreground at once, on the main
 * thread, and the service leaves it when the worker has handled every started intent.
 */
abstract class CacheForegroundService extends IntentService {

    // Created by AudioCacheService.
    private static final String CHANNEL_ID = "audio_cache";

    private final int notificationId;
    private final int titleResId;

    private final Object foregroundLock = new Object();
    // Started intents not yet handled by the worker.
    private int foregroundStarts;

    // Set when the service is destroyed: work in progress is abandoned as cancelled.
    protected volatile boolean destroyed;

    CacheForegroundService(String name, int notificationId, int titleResId) {
        super(name);
        this.notificationId = notificationId;
        this.titleResId = titleResId;
    }

    /**
     * Does the work of one intent on the worker thread.
     */
    protected abstract void handle(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (foregroundLock) {
            foregroundStarts++;
            startForeground(notificationId, buildNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            handle(intent);
        } finally {
            synchronized (foregroundLock) {
                if (--foregroundStarts == 0) stopForeground(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(titleResId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setProgress(0, 0, true)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
