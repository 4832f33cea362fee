package landavex.dutacristian;

import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * A plain stand-in for an ad service; no ad service is part of this app, so no ad is ever
 * loaded. The banner layout is only shown when the activity says it should show ads, and
 * hidden otherwise.
 */
public final class AdHelper {

    private static WeakReference<AndromoActivity> lastActivity;
    private static WeakReference<LinearLayout> lastLayout;

    private AdHelper() {
    }

    public static void showBanner(AndromoActivity activity, LinearLayout layout) {
        lastActivity = new WeakReference<AndromoActivity>(activity);
        lastLayout = new WeakReference<LinearLayout>(layout);
        layout.setVisibility(activity.shouldShowAds() ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the activity's ad decision again to the last banner layout, if both still exist.
     */
    public static void resume() {
        AndromoActivity activity = lastActivity != null ? lastActivity.get() : null;
        LinearLayout layout = lastLayout != null ? lastLayout.get() : null;
        if (activity != null && layout != null) {
            showBanner(activity, layout);
        }
    }
}
