package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * README's start command (`mvn -q test -Dtest=Start`): runs the app under Robolectric, its Android host here. It serves
 * the stub feeds, resolves the MAIN/LAUNCHER intent as a launcher does, starts that screen, lets its playlist load and
 * prints what the screen shows. Not named *Test, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        FeedServer.start();
        AppHost host = new AppHost();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        SherlockListActivity screen = Robolectric.buildActivity(
                (Class<SherlockListActivity>) Class.forName(launcher.activityInfo.name), intent).setup().get();
        host.settle();
        System.out.println(show(screen));
    }

    /** What a list screen shows: its navigation, any dialog on top and its episode rows. */
    static String show(SherlockListActivity screen) {
        StringBuilder out = new StringBuilder("Screen: ").append(screen.getClass().getSimpleName()).append('\n');
        ActionBar bar = screen.getSupportActionBar();
        int selected = bar.getSelectedNavigationIndex();
        out.append("Navigation:");
        for (int i = 0; i < bar.getNavigationItemCount(); i++) {
            out.append(i == selected ? " [" : " ").append(MenuHelper.getTitle(screen, i)).append(i == selected ? "]" : "");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            out.append("\nDialog: ").append(message == null ? "" : message.getText());
        }
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        out.append("\nEpisodes (").append(rows == null ? 0 : rows.getCount()).append("):");
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            out.append("\n  ").append(text(row, R.id.title_text)).append(" | ").append(text(row, R.id.date_text))
                    .append(" | ").append(text(row, R.id.status_text));
        }
        return out.toString();
    }

    private static CharSequence text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null ? "" : view.getText();
    }
}
