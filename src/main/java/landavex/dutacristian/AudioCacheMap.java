package landavex.dutacristian;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL (the key). Thread-safe; the activity's cache sync
 * and the cache helper services use it from background threads. Past its capacity the least
 * recently used item is dropped, its cached file deleted and the deletion reported to
 * deleteListener. Listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** A shared map that AudioCacheService.onCreate compares its map with. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile CacheLoadTask.StatusListener statusListener;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    // Items pushed out by the last insertion; their files are deleted once the lock is released.
    private final List<CacheItem> evicted = new ArrayList<>();

    /**
     * A capacity of 0 or less means no limit.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every read or write of an item makes it the most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (AudioCacheMap.this.capacity > 0 && size() > AudioCacheMap.this.capacity) {
                    evicted.add(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // Item state

    public void setItemState(String key, CacheItem.ItemState state) {
        change(key, state, null, null);
    }

    public synchronized CacheItem.ItemState getItemState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    public void updateItem(String key, int progress, CacheItem.ItemState state) {
        change(key, state, progress, null);
    }

    /**
     * Sets the persistent flag: whether the item's file has been downloaded completely.
     */
    public void setItemFlag(String key, boolean downloaded) {
        change(key, null, null, downloaded);
    }

    public void setProgress(String key, int progress) {
        change(key, null, progress, null);
    }

    /**
     * Sets what is given (null: kept) on the key's item, created when absent, and tells the
     * status listener when anything changed.
     */
    private void change(String key, CacheItem.ItemState state, Integer progress, Boolean downloaded) {
        CacheItem.ItemState changed = null;
        synchronized (this) {
            boolean created = !items.containsKey(key);
            CacheItem item = obtain(key);
            if (created || (state != null && item.state != state)
                    || (progress != null && item.progress != progress)
                    || (downloaded != null && item.persistent != downloaded)) {
                if (state != null) item.state = state;
                if (progress != null) item.progress = progress;
                if (downloaded != null) item.persistent = downloaded;
                changed = item.state;
            }
        }
        finishChange(key, changed);
    }

    /**
     * A copy of the item, or CacheItem.emptyItem() when the key is absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.emptyItem();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the item's download completed (its persistent flag).
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    /**
     * The file the item is (or is being) downloaded to; "" when none.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public void setCachedPath(String key, String path) {
        synchronized (this) {
            obtain(key).path = path;
        }
        finishChange(key, null);
    }

    /**
     * The key of the item whose cached path, path's file name or key equals the given name or
     * path; "" when there is none.
     */
    public synchronized String getCacheKeyFor(String fileNameOrPath) {
        if (fileNameOrPath.length() == 0) return "";
        boolean isBareName = fileNameOrPath.indexOf('/') < 0;
        // Iterating the entries does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String path = entry.getValue().path;
            if (path.length() > 0) {
                if (path.equals(fileNameOrPath)) return entry.getKey();
                if (isBareName && new File(path).getName().equals(fileNameOrPath)) return entry.getKey();
            }
        }
        if (items.containsKey(fileNameOrPath)) return fileNameOrPath;
        return "";
    }

    // ---------------------------------------------------------------------------------------
    // Cache files

    /**
     * The folder that downloaded tracks go to, on external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/landavex.dutacristian/files/AudioCache").getPath();
    }

    /**
     * The path a track is downloaded to: the cache folder, a hash of the URL and the URL's file
     * extension (such as ".mp3"), if it has one.
     */
    public String createCachePath(String url) {
        return new File(getCacheDirectory(), sha1Hex(url) + extensionOf(url)).getPath();
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-1; keep a usable name all the same.
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * ".ext" from the last segment of the URL's path (query and fragment left out), lower case;
     * "" when the segment has no short alphanumeric extension.
     */
    private static String extensionOf(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            // Leave out the host, so "http://example.com" gives no ".com".
            int pathStart = path.indexOf('/', scheme + 3);
            path = (pathStart >= 0) ? path.substring(pathStart) : "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        String extension = name.substring(dot + 1);
        if (extension.length() > 5) return "";
        for (int i = 0; i < extension.length(); i++) {
            if (!Character.isLetterOrDigit(extension.charAt(i))) return "";
        }
        return "." + extension.toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------
    // Merging

    /**
     * Adds the other map's items that this map lacks. For a key in both, the other's item
     * replaces this one only when the other's is downloaded and this one is not.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.fileName);
                if (mine == null || (!mine.persistent && item.persistent)) {
                    items.put(item.fileName, item);
                }
            }
        }
        finishChange(null, null);
    }

    /**
     * Copies of all items, least recently used first.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) copies.add(item.copy());
        return copies;
    }

    // ---------------------------------------------------------------------------------------
    // JSON, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater

    /**
     * {"items":[{"key":url,"state":"DOWNLOADED","persistent":true,"path":...,
     * "progress":0},...]}, least recently used first, so a reload keeps the order.
     */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : snapshot()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.fileName);
            entry.put("state", item.state.name());
            entry.put("persistent", item.persistent);
            entry.put("path", item.path);
            entry.put("progress", item.progress);
            array.put(entry);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    /**
     * A map holding the items of the given JSON text, as toJson writes it.
     */
    static AudioCacheMap fromJson(String json, int capacity, DeleteListener deleteListener) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray array = root.getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        synchronized (map) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String key = entry.getString("key");
                CacheItem item = new CacheItem(key);
                item.state = CacheItem.ItemState.valueOf(entry.getString("state"));
                item.persistent = entry.getBoolean("persistent");
                item.path = entry.getString("path");
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        }
        map.finishChange(null, null);
        return map;
    }

    /**
     * Reads the cache file of that name from the app's files folder. A missing file throws
     * FileNotFoundException; unreadable content throws JSONException.
     */
    static AudioCacheMap readFile(Context context, String filename, int capacity) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            return fromJson(new String(bytes.toByteArray(), UTF_8), capacity, null);
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map as the cache file of that name in the app's files folder.
     */
    void writeFile(Context context, String filename) throws IOException {
        byte[] data;
        try {
            data = toJson().getBytes(UTF_8);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /**
     * The item for the key, created when absent. Call with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Outside the lock: deletes the files of items that were pushed out, then tells the status
     * listener of the change (when changedState is not null).
     */
    private void finishChange(String key, CacheItem.ItemState changedState) {
        List<CacheItem> dropped = null;
        synchronized (this) {
            if (!evicted.isEmpty()) {
                dropped = new ArrayList<>(evicted);
                evicted.clear();
            }
        }
        if (dropped != null) {
            for (CacheItem item : dropped) deleteDroppedFile(item);
        }
        if (changedState != null) {
            CacheLoadTask.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, changedState);
        }
    }

    private void deleteDroppedFile(CacheItem item) {
        if (item.path.length() == 0) return;
        File file = new File(item.path);
        if (!file.exists()) return;
        boolean success = file.delete() || !file.exists();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onDelete(item.fileName, item.path, success);
    }
}
