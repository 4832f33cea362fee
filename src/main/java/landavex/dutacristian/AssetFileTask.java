package landavex.dutacristian;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Track info of an asset track: checks that its descriptor is readable, then closes it. An asset
 * carries no stream figures, so the result is always ShoutcastInfo.none().
 */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetFileTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null) {
            return ShoutcastInfo.none();
        }
        for (AssetFileDescriptor afd : descriptors) {
            if (afd == null) {
                continue;
            }
            InputStream in = null;
            try {
                if (!isCancelled()) {
                    in = afd.createInputStream();
                    in.read(new byte[16]);
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable asset still gets the basic info dialog.
            } finally {
                closeQuietly(in);
                try {
                    afd.close();
                } catch (IOException e) {
                    // Nothing left to do with it.
                }
            }
        }
        return ShoutcastInfo.none();
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }
}
