package landavex.dutacristian;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the titles of the app's activities.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at the given index of R.array.activity_000_classes, else the
     * app's label.
     */
    public static String titleFor(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            String packageName = context.getPackageName();
            ComponentName component =
                    new ComponentName(packageName, packageName + "." + classNames[activityIndex]);
            try {
                return packageManager.getActivityInfo(component, 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's label is used.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
