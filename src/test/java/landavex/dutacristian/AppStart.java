package landavex.dutacristian;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the JVM: launches the launcher activity through AppHost, as a device's
 * launcher would, and prints what the screen shows. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Audio45423 activity = new AppHost().launch().get();
        System.out.println(screen(activity));
    }

    /** The action bar title, one line per list row, and the controls' state. */
    static String screen(Audio45423 activity) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            out.append("Row ").append(i + 1).append(": ").append(item.title).append(" | ")
                    .append(item.description).append('\n');
        }
        View root = activity.getWindow().getDecorView();
        out.append("Track: ").append(text(root, R.id.track_title)).append('\n');
        out.append("Time: ").append(text(root, R.id.time_current)).append(" / ")
                .append(text(root, R.id.time_total)).append('\n');
        out.append("Button: ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append('\n');
        out.append("Seek bar: ").append(activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled");
        return out.toString();
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
