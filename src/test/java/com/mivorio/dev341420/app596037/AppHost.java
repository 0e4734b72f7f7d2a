package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: plays Android's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service. It creates each service on first use, hands the binders of AudioService
 * and AudioCacheService to bindService with their START intents, runs the onStartCommand of every started service
 * (an IntentService then works on its own thread, as on a device) and gives the media player every source as a
 * 30 second track, as a device would have the file. The external storage (the download cache) is mounted.
 * It also holds the helpers the screen tests share to drive the app's screens as a user does.
 */
public final class AppHost {
    static final String PKG = "com.mivorio.dev341420.app596037.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the cache first: AudioService binds it from onCreate
        bindable(PKG + "AudioCacheService", PKG + "AudioCache.action.START");
        bindable(PKG + "AudioService", PKG + "audio.action.START");
    }

    private void bindable(String className, String action) {
        ComponentName name = new ComponentName(app, className);
        Intent intent = new Intent(action).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(className).onBind(intent));
    }

    /** The running instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Runs posted work and hands started intents to their services, without waiting for the worker threads. */
    public void startPending() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs posted work, started services and the services' worker threads until nothing is left (10 s at most). */
    public void settle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    Looper looper = workerLooper((IntentService) service);
                    if (looper != null) {
                        // idle() also waits for the message the worker is running now, which
                        // isIdle() does not count (a playlist fetch or a download in progress)
                        busy |= !shadowOf(looper).isIdle();
                        shadowOf(looper).idle();
                    }
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AudioService player() {
        return service(PKG + "AudioService");
    }

    public AudioCacheService cache() {
        return service(PKG + "AudioCacheService");
    }

    /** Settles until the cache no longer holds the uri (its file is deleted on a worker thread), 5 s at most. */
    public void awaitUncached(String uri) {
        long end = System.currentTimeMillis() + 5000;
        while (cache().isCached(uri) && System.currentTimeMillis() < end) settle();
    }

    /** Lets that many seconds pass on the main thread's clock, as the player plays on. */
    static void playFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The intent the action-bar navigation of any podcast's list sends to open that podcast's list. */
    static Intent navigationIntent(String screen, String title) {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(other, screen, title);
        return shadowOf(other).getNextStartedActivity();
    }

    /** A row of the list as shown, laid out afresh so that it shows the list's current data. */
    static View row(ListActivity list, int position) {
        ListView view = list.getListView();
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the options-menu item with that id (the screen must handle it), then lets the work run. */
    public void option(Activity screen, int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        settle();
    }

    /** Drags the screen's seek bar to that position (ms), then lets the work run. */
    public void seek(Activity screen, int ms) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        settle();
    }

    /** Long-presses the view (a row or a button) and picks the context item with that title, not running its work. */
    public void choose(View view, int title) {
        assertTrue(view.showContextMenu());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no context item " + app.getString(title));
    }

    /** As choose, then lets the work run. */
    public void pick(View view, int title) {
        choose(view, title);
        settle();
    }

    /** The context menu the list builds for a long press on one row (its items: group = action, id = row). */
    static Menu rowMenu(ListActivity list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    /** The groups of a row's context menu, in the menu's order. */
    static List<Integer> groups(ListActivity list, int position) {
        Menu menu = rowMenu(list, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** The menu's item of that group and id; fails when the menu does not offer it. */
    static MenuItem offered(Menu menu, int group, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == id) return item;
        }
        throw new AssertionError("not offered: group " + group + " id " + id);
    }

    /** Picks the item of that group from the context menu the list builds for the row, then lets the work run. */
    public void rowItem(ListActivity list, int group, int position) {
        list.onContextItemSelected(offered(rowMenu(list, position), group, position));
        settle();
    }

    /** Hands the screen the context item of that group and id as picked, offered or not, then lets the work run. */
    public void contextItem(Activity screen, int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    /** Taps a row and starts the screen the list opened, with the intent it sent, then lets the work run. */
    public <T extends Activity> T openEpisode(ListActivity list, int position, Class<T> screen) {
        shadowOf(list.getListView()).performItemClick(position);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T episode = Robolectric.buildActivity(screen, started).setup().get();
        settle();
        return episode;
    }
}
