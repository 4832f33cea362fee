package landavex.dutacristian;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: inflates the subclass's layout, sets its title, and hands the
 * theme's colours to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateLayout();
        onContentReady();
    }

    /**
     * Runs after the subclass's onCreate, when its controls have been made.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 as the foreground lets the subclass derive it from the toolbar theme.
        onThemeColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called once the layout is inflated; subclasses call super first.
     */
    public void onContentReady() {
        setTitle(getActivityTitle());
    }

    /**
     * Adds the base's entries (none) to a menu the subclass has inflated.
     */
    protected boolean addOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void inflateLayout();

    protected abstract String getActivityTitle();

    /**
     * -1 in either colour means none was given.
     */
    protected abstract void onThemeColorsChanged(int backgroundColor, int foregroundColor);

    public abstract String[] getActivityClasses();

    protected abstract boolean shouldShowAds();

    protected abstract String getEventPrefix();
}
