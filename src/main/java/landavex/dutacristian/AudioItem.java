/*
 * Holds one playlist track as a URI, display text and a Source kind. JSON and Parcel forms carry
 * the same seven fields, and each reader rebuilds them in its writer's order. equals compares uri,
 * title and source, while isSameTrack matches on the normalized URI alone.
 */
package landavex.dutacristian;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file, an audio file on a server, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, HTTP, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * none() always returns this one shared object; its null uri makes isSameTrack false against
     * every item and hashCode 0.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Source.HTTP);

    public String uri, title, description, artist, album, year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isAssetFile() {
        return source == Source.ASSET;
    }

    /**
     * Only files on a server are downloaded into the cache; assets are local and streams endless.
     */
    public boolean isCacheable() {
        return source == Source.HTTP;
    }

    /**
     * A station's address is shared with its title, since the title alone does not find it.
     */
    public boolean showsUrl() {
        return source.isLive();
    }

    /**
     * Trims the URL and drops trailing slashes, so "http://a/b/" and "http://a/b" compare equal.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUrl(a.uri).equalsIgnoreCase(normalizeUrl(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone stays consistent with equals, because equal items always share a
        // uri.
        return uri != null ? uri.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        // Putting a null value leaves that key out of the JSON, and fromJson turns a missing key
        // back into null.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) {
        // A missing "source" key reads as "", which Source.valueOf rejects with
        // IllegalArgumentException, so only JSON written by toJson reads back.
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), Source.valueOf(json.optString("source")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel, since a Parcel
        // stores values by position only.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is written last, so it is read and set only after the other six strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
