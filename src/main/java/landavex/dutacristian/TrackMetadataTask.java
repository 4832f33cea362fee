package landavex.dutacristian;

/**
 * Track info of a track that is not an asset: such a track carries no stream figures, so the
 * result is always ShoutcastInfo.none().
 */
public class TrackMetadataTask extends TrackInfoTask<String> {

    public TrackMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return ShoutcastInfo.none();
    }
}
