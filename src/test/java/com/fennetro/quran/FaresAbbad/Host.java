package com.fennetro.quran.FaresAbbad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part that Android and the device do around the app, here under Robolectric: storage is
 * mounted, the MediaPlayer shadow (the device) can play every data source for a minute, and the
 * services that the app starts or binds are created once and handed their start intents.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Rises with every start delivered, across all services.
     */
    private int startId;

    Host() {
        this(true);
    }

    /** A host with new service instances, in a new process or in the same one. */
    Host(boolean newProcess) {
        if (newProcess) {
            // Nothing that an earlier test's screens and services left in static fields
            // (registered receivers, cache maps, the handed-over playlist) carries over.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            ReflectionHelpers.setStaticField(Podcast11316_PlaylistManager.class, "currentPlaylist", null);
        }
        // Storage is mounted by default; a test may unmount it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both actions bind to the same AudioService instance.
        bindable(AudioService.class, "com.fennetro.quran.FaresAbbad.audio.action.START");
        bindable(AudioService.class, "com.fennetro.quran.FaresAbbad.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.fennetro.quran.FaresAbbad.AudioCache.action.START");
    }

    /** Binds of the given action reach the service's own binder. */
    private void bindable(Class<? extends Service> cls, String action) {
        bound.add(cls);
        Intent intent = new Intent(action, null, app, cls);
        // service(cls) creates the instance now, so the binder exists before any screen binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; later starts and binds reuse this instance until it is
            // destroyed.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** True while a service of this class has been created and not destroyed. */
    boolean isRunning(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    /** Runs the main looper and the started services until done holds or the time is up. */
    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            // Drains the starts, including those the services make while they handle one.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Service service = service(cls);
                    // The latest id per service decides whether a stopSelf(id) call stops it.
                    lastStartIds.put(service, ++startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            // done is checked once more after the time runs out, so the result is the final state.
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return done.getAsBoolean();
            try {
                // Gives the background threads, such as downloads and the server, time to progress
                // between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }

    /**
     * As Android does, a started service that is not bound and has stopped itself (stopSelf(), or
     * stopSelf(id) for its latest start) is destroyed; a later start creates a new one.
     */
    private void destroyStopped() {
        // Copied because destroyed services are removed from the map during the loop.
        for (Service service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service);
            int id = shadow.getStopSelfId();
            // Bound services are never destroyed here; an id of 0 is taken as stopSelf() without
            // an id.
            if (!bound.contains(service.getClass()) && shadow.isStoppedBySelf()
                    && (id == 0 || Integer.valueOf(id).equals(lastStartIds.get(service)))) {
                services.remove(service.getClass());
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }

    /** Lets the app and its services settle for the given time. */
    void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the given time pass on the device's clock (the looper's and the media player's). */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Then delivers any starts and idles the looper once, with no wait.
        runUntil(() -> true, 0);
    }

    /** Lays the screen out at phone size and writes it as a PNG. */
    static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exactly 480 × 800 px, so rows are laid out and screenshots always have the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
