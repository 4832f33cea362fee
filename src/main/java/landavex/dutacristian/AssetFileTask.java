package landavex.dutacristian;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of an asset track: closes its descriptor. An asset carries no stream figures, so the
 * result is always ShoutcastInfo.none().
 */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetFileTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            descriptors[0].close();
        } catch (IOException e) {
            // Nothing left to do with it.
        }
        return ShoutcastInfo.none();
    }
}
