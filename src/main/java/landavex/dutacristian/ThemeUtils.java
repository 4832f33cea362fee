package landavex.dutacristian;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours from the theme and derives the controls' colours from them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static int resolveColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * The colour of the theme attribute, or -1 (no colour) when the theme does not set one.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return resolveColor(context, value.resourceId);
        }
        return -1;
    }

    /**
     * Black on light colours, an off-white on dark ones (pure white is -1, the "no colour" mark).
     */
    public static int contrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xFF000000 : 0xFFFAFAFA;
    }

    /**
     * The even mix of the two colours, channel by channel.
     */
    public static int blendColor(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
