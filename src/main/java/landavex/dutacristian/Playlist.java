package landavex.dutacristian;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio tracks with a cursor, a shuffle order and a repeat mode. Lists are built from
 * the app's track arrays by a PlaylistExpander and stored as JSON by a PlaylistStorage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * MANUAL is a user's previous/next; AUTOMATIC is the advance at the end of a track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * The track type word of a podcast feed in the track-type arrays; expansion resolves it.
     */
    static final String TYPE_FEED = "podcast";

    /**
     * The assets folder that asset tracks are read from.
     */
    static final String ASSET_FOLDER = "audio";

    private static Random random;

    public String name, id, title, description, category, creator, notes, source, folder, ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.NONE;
    public List<AudioItem> items = new ArrayList<>();
    public List<AudioItem> shuffledItems = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the list that the storage has loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        JSONObject json = storage.data;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        creator = json.optString("creator", null);
        notes = json.optString("notes", null);
        source = json.optString("source", null);
        folder = json.optString("folder", ASSET_FOLDER);
        ownerClass = json.optString("ownerClass", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
        JSONArray array = json.optJSONArray("items");
        JSONArray order = json.optJSONArray("shuffledOrder");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
        for (int i = 0; order != null && i < order.length(); i++) {
            shuffledItems.add(items.get(order.optInt(i)));
        }
        if (shuffledItems.size() != items.size()) {
            shuffledItems = new ArrayList<>(items);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Creates the shared random generator that shuffle uses.
     */
    public static synchronized void initOnce() {
        if (random == null) random = new Random();
    }

    /**
     * Whether the context's track types hold an entry that only expansion resolves.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio45423_track_types);
        return Arrays.asList(types).contains(TYPE_FEED);
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean canPlayIndex(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void shuffle() {
        initOnce();
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * The items in playing order: the shuffled order while shuffling, else the list's own.
     */
    private List<AudioItem> order() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems.size() == items.size()
                ? shuffledItems : items;
    }

    private static int indexOf(List<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) return i;
        }
        return -1;
    }

    private int moveTo(AudioItem item) {
        currentIndex = indexOf(items, item);
        return currentIndex;
    }

    /**
     * Moves the cursor back in playing order. At the first track it wraps round only when all
     * tracks repeat; otherwise it stays. Returns the new index, -1 for an empty list.
     */
    public int previous() {
        List<AudioItem> order = order();
        if (order.isEmpty()) return -1;
        int position = indexOf(order, currentItem());
        if (position == -1) return moveTo(order.get(0));
        if (position > 0) return moveTo(order.get(position - 1));
        return repeatMode == RepeatMode.ALL_TRACKS ? moveTo(order.get(order.size() - 1)) : currentIndex;
    }

    /**
     * Moves the cursor on in playing order. At a track's end, repeat one keeps the track; after
     * the last track, repeat all wraps round and repeat off returns -1 (playback stops) with the
     * cursor kept. A manual next at the last track stays there unless all tracks repeat.
     */
    public int next(AdvanceMode mode) {
        List<AudioItem> order = order();
        if (order.isEmpty()) return -1;
        int position = indexOf(order, currentItem());
        if (position == -1) return moveTo(order.get(0));
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        if (position + 1 < order.size()) return moveTo(order.get(position + 1));
        if (repeatMode == RepeatMode.ALL_TRACKS) return moveTo(order.get(0));
        return mode == AdvanceMode.AUTOMATIC ? -1 : currentIndex;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("category", category).put("creator", creator)
                .put("notes", notes).put("source", source).put("folder", folder)
                .put("ownerClass", ownerClass).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("expandMode", expandMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) array.put(item.toJson());
        JSONArray order = new JSONArray();
        for (AudioItem item : shuffledItems) order.put(indexOf(items, item));
        return json.put("items", array).put("shuffledOrder", order);
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and type words. An
     * "asset" entry is a file in the assets folder, "audio" a file on a server, "stream" a live
     * stream and "podcast" an RSS feed whose episodes expand replaces it with.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public enum ExpanderState { PENDING, RUNNING, CANCELLED }

        public String playlistId, title, description, category, creator, notes, ownerClass;
        public Source sourceType = Source.RESOURCES;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        private static AudioItem.Source sourceOf(String type) {
            if ("asset".equals(type)) return AudioItem.Source.ASSET;
            if ("stream".equals(type)) return AudioItem.Source.LIVE;
            return AudioItem.Source.HTTP;
        }

        /**
         * Takes the tracks straight from the arrays; a feed entry needs expand and is left out.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_FEED.equals(types[i])) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                }
            }
        }

        /**
         * Like setTracks, but a feed entry becomes the episodes its RSS lists. A feed that cannot
         * be read is left out and the rest stays.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            tracks.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!TYPE_FEED.equals(types[i])) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                    continue;
                }
                try {
                    tracks.addAll(readFeed(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    // The feed is left out.
                }
            }
            return this;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) body.write(buffer, 0, n);
                in.close();
                return parseFeed(body.toString("UTF-8"));
            } finally {
                conn.disconnect();
                connection = null;
            }
        }

        /**
         * The episodes of an RSS feed: each item with an enclosure becomes a track.
         */
        private static List<AudioItem> parseFeed(String rss) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new java.io.StringReader(rss));
            String episodeTitle = null, episodeDescription = null, enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    episodeTitle = episodeDescription = enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    episodeTitle = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    episodeDescription = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    if (enclosure != null && enclosure.length() > 0) {
                        episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.Source.HTTP));
                    }
                }
            }
            return episodes;
        }

        /**
         * The expanded list, or null when the expansion was cancelled or left no track.
         */
        public Playlist createPlaylist() {
            return isCancelled() || tracks.isEmpty() ? null : build();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.creator = creator;
            playlist.notes = notes;
            playlist.source = sourceType.name();
            playlist.folder = ASSET_FOLDER;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            playlist.shuffledItems = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) conn.disconnect();
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files dir, with the time it was saved.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, CANCELLED, FAILED }

        public volatile StorageState state = StorageState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        JSONObject data;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it is
         * unreadable; a cancelled load returns with nothing read.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = StorageState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) text.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (isCancelled()) return;
            try {
                data = new JSONObject(text.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] bytes = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                state = StorageState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
