/*
 * Robolectric tests that start SetRingtoneService with the extras the activity sends, then check
 * the result through local broadcasts and the system ringtone setting. launch() opens the app
 * through AppHost and records the current playlist folder. It also registers a receiver that
 * collects the RINGTONE_SET and ERROR broadcasts into got, and returns the first row's item.
 * setRingtone() then starts the service and idles the host, and action() requires exactly one
 * broadcast. launch() must run first, since it sets host and folder.
 */
package landavex.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SetRingtoneService started with the intent the activity's setRingtone builds. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's action and extra names; every intent key in these tests is built
     * from it.
     */
    private static final String P = "landavex.dutacristian.SetRingtoneService";
    /**
     * Filled by the receiver registered in launch(); JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> got = new ArrayList<>();
    private AppHost host;
    private String folder;

    /** Launches the app and returns the shipped list's asset track; listens for the service. */
    private AudioItem launch() {
        host = new AppHost();
        Audio45423 activity = host.launch().get();
        // Read after the activity has loaded its list; the service gets it as AUDIO_FOLDER, and
        // the asset is opened at folder + "/" + uri.
        folder = Audio45423_PlaylistManager.getCurrentPlaylist().folder;
        IntentFilter filter = new IntentFilter(P + ".RINGTONE_SET");
        // An intent matches only if all its categories are in the filter, so this accepts
        // broadcasts with the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes share one filter, so one receiver and one list see success and failure
        // alike.
        filter.addAction(P + ".ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((AudioListAdapter) list.getAdapter()).getItem(0);
    }

    private void setRingtone(AudioItem item) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(P + ".AUDIO_ITEM", item);
        intent.putExtra(P + ".AUDIO_FOLDER", folder);
        intent.putExtra(P + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
        // The assertions rely on host.idle() running the service and delivering its broadcast
        // before action() counts them.
        host.idle();
    }

    private String action() {
        // A service that sent both outcomes, or none, fails here rather than at the action check.
        assertEquals(1, got.size());
        return got.get(0).getAction();
    }

    @Test
    public void assetTrackBecomesDefaultRingtone() throws Exception {
        AudioItem item = launch();
        assertEquals(AudioItem.Source.ASSET, item.source);
        setRingtone(item);
        assertEquals(P + ".RINGTONE_SET", action());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // Where the copy is expected: the public Ringtones directory plus the item's uri as the
        // file name, so "one.wav" maps to Ringtones/one.wav.
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), item.uri);
        // The default ringtone URI must point at a media row whose _data is the copy's path and
        // whose is_ringtone flag is 1.
        try (Cursor row = host.app.getContentResolver().query(uri,
                new String[] { "_data", "is_ringtone" }, null, null, null)) {
            assertEquals(true, row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream in = host.app.getAssets().open(folder + "/" + item.uri)) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void unreadableTrackIsAnError() {
        launch();
        // An asset that does not exist: the service must broadcast ERROR and leave the default
        // ringtone unset, so its URI is null.
        setRingtone(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET));
        assertEquals(P + ".ERROR", action());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
