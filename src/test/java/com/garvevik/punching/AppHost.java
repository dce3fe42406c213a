package com.garvevik.punching;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's part for the app under Robolectric: creates the bound services and
 * registers their binders, delivers started services to one instance per service class (an
 * IntentService goes once its queue has drained, as on a device) and runs the loopers.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // Each test is a new process: the singletons of the app and the support library start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.<Set<?>>getStaticField(AudioService.class, "runningServices").clear();
        Audio93278_PlaylistManager.setLoadedPlaylist(null);
        // The device's media player: every sound lasts a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The intents the screen binds its player and its audio cache with.
        register(new Intent("com.garvevik.punching.soundboard.action.START", null, app, SoundboardService.class));
        register(new Intent(app, AudioCacheService.class));
    }

    private void register(Intent intent) {
        bindIntents.add(intent);
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service(cls).onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Starts the manifest's launcher activity and runs until the app is quiet.
     */
    ActivityController<Audio93278> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<Audio93278> controller = Robolectric.buildActivity(Audio93278.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs until no service is started and the loopers are quiet for a few rounds.
     */
    void settle() {
        for (int round = 0, quiet = 0; round < 1000 && quiet < 5; round++) {
            quiet = step(true) ? 0 : quiet + 1;
            pause();
        }
    }

    /**
     * Runs until done holds, without waiting on the services' workers. Fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        for (int round = 0; round < 1000; round++) {
            step(false);
            if (done.getAsBoolean()) {
                return;
            }
            pause();
        }
        throw new AssertionError("The app did not get there in time");
    }

    private boolean step(boolean drainWorkers) {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            deliver(next);
            busy = true;
        }
        if (drainWorkers) {
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
                    : new LinkedHashMap<>(services).entrySet()) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    if (shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                        entry.getValue().destroy();
                        services.remove(entry.getKey());
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /**
     * Robolectric records binds among the started services: those are not started.
     */
    private void deliver(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            lastStartIds.put(cls, ++startId);
            service(cls).onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the local broadcasts of these actions, in order.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A context menu choice: group says which action, the id is the track index.
     */
    static MenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
