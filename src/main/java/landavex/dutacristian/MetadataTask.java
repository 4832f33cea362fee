package landavex.dutacristian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's /7.html page (same scheme, host and port as
 * the stream URL). The page holds seven comma-separated fields: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title, which is
 * everything after the sixth comma. Any failure gives ShoutcastInfo.none().
 */
public class MetadataTask extends TrackInfoTask<String> {

    private static final int MAX_BODY_BYTES = 16 * 1024;
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return ShoutcastInfo.none();
        }
        HttpURLConnection connection = null;
        try {
            URL page = statusPageUrl(urls[0]);
            if (page == null || isCancelled()) {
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
     * The /7.html page on the stream's own scheme, host and port; null for anything but http(s).
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl.trim());
        String protocol = url.getProtocol().toLowerCase(Locale.US);
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return null;
        }
        if (url.getHost() == null || url.getHost().length() == 0) {
            return null;
        }
        return new URL(protocol, url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * The seven fields of a /7.html body, with or without its html wrapping; null when it does
     * not hold them.
     */
    static ShoutcastInfo parse(String body) {
        String text = TAG.matcher(body).replaceAll("").trim();
        String[] fields = text.split(",", 7);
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
            info.songTitle = decodeEntities(fields[6]).trim();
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
                if (out.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            return decode(out.toByteArray(), charsetOf(connection.getContentType()));
        } finally {
            in.close();
        }
    }

    /**
     * The declared charset, else UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 (the
     * servers send either without saying which).
     */
    private static String decode(byte[] bytes, Charset declared) {
        if (declared != null) {
            return new String(bytes, declared);
        }
        try {
            return Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("ISO-8859-1"));
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                try {
                    return Charset.forName(p.substring(8).replace("\"", "").trim());
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                }
            } catch (IllegalArgumentException e) {
                value = null;
            }
            if (value == null) {
                switch (name) {
                    case "amp": value = "&"; break;
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = " "; break;
                    default: value = m.group(); break;
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
