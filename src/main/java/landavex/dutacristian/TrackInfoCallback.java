package landavex.dutacristian;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoCallback {

    void onFetched(ShoutcastInfo info);
}
