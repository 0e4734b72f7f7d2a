package com.mivorio.dev341420.app596037;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: plays Android's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service. It creates each service on first use, hands the binders of AudioService
 * and AudioCacheService to bindService with their START intents, runs the onStartCommand of every started service
 * (an IntentService then works on its own thread, as on a device) and gives the media player every source as a
 * 30 second track, as a device would have the file. The external storage (the download cache) is mounted.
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
}
