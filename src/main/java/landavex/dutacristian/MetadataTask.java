package landavex.dutacristian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's /7.html page (same scheme, host and port as
 * the stream URL). The page holds seven comma-separated fields: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title, which is
 * everything after the sixth comma. Any failure gives ShoutcastInfo.none().
 */
public class MetadataTask extends TrackInfoTask<String> {

    // Connect and read timeout, in milliseconds.
    private static final int TIMEOUT_MS = 5000;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL page = statusPageUrl(urls[0]);
            if (isCancelled()) {
                return ShoutcastInfo.none();
            }
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
                return ShoutcastInfo.none();
            }
            String body = readBody(connection);
            if (body == null || isCancelled()) {
                return ShoutcastInfo.none();
            }
            ShoutcastInfo info = parse(body);
            return info != null ? info : ShoutcastInfo.none();
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The /7.html page on the stream's own scheme, host and port.
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl.trim());
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * The seven fields of a /7.html body, with or without its html wrapping; null when it does
     * not hold them.
     */
    static ShoutcastInfo parse(String body) {
        String[] fields = TAG.matcher(body).replaceAll("").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
