package landavex.dutacristian;

import android.os.AsyncTask;

/**
 * Fetches what is known about a track in the background and hands it to a TrackInfoCallback,
 * unless the task was cancelled (AsyncTask then skips onPostExecute).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onFetched(info);
    }
}
