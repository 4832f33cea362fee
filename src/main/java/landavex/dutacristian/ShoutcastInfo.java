package landavex.dutacristian;

/**
 * The figures a Shoutcast-style stream server reports in its /7.html page.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    // The song title the server reports; never null.
    String songTitle = "";

    /**
     * The shared instance that stands for "no stream figures"; callers compare it by identity.
     */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getDisplayName() {
        return songTitle;
    }
}
