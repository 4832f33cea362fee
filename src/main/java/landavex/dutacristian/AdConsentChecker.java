package landavex.dutacristian;

import android.app.Activity;

/**
 * A plain stand-in for an ad service's consent check; no ad service is part of this app.
 * With no such service no consent can have been given, so check answers null.
 */
public final class AdConsentChecker {

    private AdConsentChecker() {
    }

    /**
     * The ad consent the user gave, or null when there is none.
     */
    public static String check(Activity activity) {
        return null;
    }
}
