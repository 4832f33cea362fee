package landavex.dutacristian;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (by enum name); STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
