package landavex.dutacristian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The test host: Android's part of running the app on the JVM under Robolectric, shared by the
 * start (AppStart) and the tests. It creates the app's real services, hands their binders to the
 * connections, delivers each started intent to its service (an IntentService's work runs on its
 * own worker thread, as on a device), runs the main looper and AsyncTasks until all is quiet, and
 * gives Robolectric's MediaPlayer media info in place of the device's decoder.
 */
public final class AppHost {

    /** The length that the stand-in decoder reports for every track. */
    public static final int TRACK_MILLIS = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Service, Integer> undone = new HashMap<>();
    private final ArrayList<Future<?>> asyncTasks = new ArrayList<>();
    private final ArrayList<Intent> bindOnly = new ArrayList<>();
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    private int startId;

    public AppHost() {
        resetAppStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (asyncTasks) {
                asyncTasks.add(asyncExecutor.submit(task));
            }
        });
        bindable(AudioService.class, "landavex.dutacristian.audio.action.START", true);
        bindable(AudioService.class, "landavex.dutacristian.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
    }

    /**
     * The app's static state lives in the test JVM across tests, as it would not across
     * processes; each host starts from a fresh process's state.
     */
    private static void resetAppStatics() {
        Audio45423_PlaylistManager.setCurrentPlaylist(null);
        // A fresh LocalBroadcastManager: receivers of earlier hosts' activities and services hear nothing.
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "caches", null);
        for (Field field : AudioService.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                    && field.getType() == Playlist.class) {
                setStatic(AudioService.class, field.getName(), null);
            }
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app's launcher activity as the launcher does and runs until all is quiet. */
    @SuppressWarnings("unchecked")
    public ActivityController<Audio45423> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Audio45423> controller =
                    (ActivityController<Audio45423>) (ActivityController<?>) Robolectric.buildActivity(cls, intent);
            controller.setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created (onCreate) when it has none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Hands the service's binder to connections bound with an intent of that action. */
    private void bindable(Class<? extends Service> cls, String action, boolean onlyBound) {
        Intent intent = new Intent(action, null, app, cls);
        if (onlyBound) bindOnly.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /**
     * Delivers every intent started so far to its service, without waiting for their work.
     * Robolectric also lists the intents of bindService calls, which Android does not deliver: an
     * intent that was only bound, or bound right after being started, is passed over.
     */
    public void deliverStarted() {
        for (Intent intent, last = null; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean boundOnly = false;
            for (Intent bound : bindOnly) boundOnly |= bound.filterEquals(intent);
            if (!boundOnly && intent != last) deliver(intent);
            last = intent;
        }
    }

    /** Delivers one intent to its service's onStartCommand, as Android does for startService. */
    public void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Integer count = undone.get(service);
                undone.put(service, count == null ? 1 : count + 1);
            }
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, delivers started intents, lets every IntentService worker and
     * AsyncTask finish, and repeats until nothing is left. An IntentService that has stopped
     * itself with nothing left to do is destroyed, as Android does.
     */
    public void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            if (shadowOf(app).peekNextStartedService() != null) {
                deliverStarted();
                busy = true;
            }
            for (Service service : new ArrayList<>(undone.keySet())) {
                shadowOf(workerLooper((IntentService) service)).idle();
                undone.remove(service);
                busy = true;
            }
            busy |= finishAsyncTasks();
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Service service = controller.get();
                if (service instanceof IntentService && !undone.containsKey(service)
                        && shadowOf(service).isStoppedBySelf()) {
                    controller.destroy();
                    services.remove(service.getClass());
                    busy = true;
                }
            }
        }
    }

    /** Lets the clock run on by the given time (playback, blinking) and then runs until quiet. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    private boolean finishAsyncTasks() {
        boolean any = false;
        while (true) {
            Future<?> task;
            synchronized (asyncTasks) {
                if (asyncTasks.isEmpty()) return any;
                task = asyncTasks.remove(0);
            }
            try {
                task.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            any = true;
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a file into the app's files dir, such as a playlist file that the app loads. */
    public File writeAppFile(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * MediaStore as an app with legacy storage (targetSdk 28) meets it on a device, over
     * Robolectric's FakeMediaProvider, which models scoped storage: an insert may give the row's
     * file path (_data; the fake refuses it), and a delete by selection deletes the rows it
     * matches, none at all included (the fake deletes only by item uri, else throws).
     */
    public static final class MediaProvider extends ContentProvider {
        private FakeMediaProvider fake;

        @Override
        public boolean onCreate() {
            fake = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return fake.query(uri, columns, where, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return fake.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues data = new ContentValues();
            ContentValues rest = new ContentValues(values);
            String path = rest.getAsString(MediaStore.MediaColumns.DATA);
            if (path != null) {
                data.put(MediaStore.MediaColumns.DATA, path);
                rest.remove(MediaStore.MediaColumns.DATA);
                rest.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            }
            Uri row = fake.insert(uri, rest);
            if (row != null && path != null) fake.update(row, data, null, null);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return fake.update(uri, values, where, args);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int count = 0;
            try (Cursor rows = fake.query(uri, new String[] { "_id" }, where, args, null)) {
                while (rows.moveToNext()) {
                    count += fake.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
                }
            }
            return count;
        }
    }
}
