package landavex.dutacristian;

import android.os.AsyncTask;

/**
 * Fetches what is known about a track in the background and hands it to a TrackInfoCallback,
 * unless the task was cancelled (AsyncTask then skips onPostExecute).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    // Connect and read timeout of the network look-ups, in milliseconds.
    static final int TIMEOUT_MS = 5000;
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onFetched(info);
    }
}
