package landavex.dutacristian;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Track info of a track that is not an asset: reaches its URL (a HEAD request for http(s)) and
 * ignores the outcome. Such a track carries no stream figures, so the result is always
 * ShoutcastInfo.none().
 */
public class TrackMetadataTask extends TrackInfoTask<String> {

    public TrackMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || isCancelled()) {
            return ShoutcastInfo.none();
        }
        URLConnection connection = null;
        try {
            connection = new URL(urls[0].trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("HEAD");
                http.setRequestProperty("User-Agent", USER_AGENT);
                http.getResponseCode();
            } else {
                InputStream in = connection.getInputStream();
                in.close();
            }
        } catch (Exception e) {
            // The outcome does not change what the dialog shows.
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return ShoutcastInfo.none();
    }
}
