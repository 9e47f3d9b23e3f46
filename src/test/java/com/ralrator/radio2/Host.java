package com.ralrator.radio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/*
 * Does the Android host's part around the app under Robolectric, for the tests and the Launcher:
 * starts the station stand-in, tells ShadowMediaPlayer about the stream (prepared 1 s after it is
 * asked), opens MainActivity from the launcher intent, hands PlayerService the intents it is sent
 * and lets time pass.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final StationServer station;
    final ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    private int startId;

    Host(Clock clock) throws IOException, InterruptedException {
        station = new StationServer(clock);
        station.start();
        // 3,600,000 ms is a one-hour stream, and 1000 ms is the preparation delay, the 1 s named
        // above.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APIManager.SERVER_URL + "stream"),
                new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        // The launch intent carries ACTION_MAIN, so MainActivity also sends INTENT_START.
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Delivers that start, so the service and its updater exist before the wait below.
        deliver();
        // The clock may move only once the updater thread has scheduled its first run.
        waitFor(() -> ShadowLooper.getAllLoopers().stream().anyMatch(looper ->
                looper != Looper.getMainLooper() && !shadowOf(looper).getNextScheduledTaskTime().isZero()));
    }

    /** Hands PlayerService each intent the app has sent it, creating it for the first; destroys it once it stops itself. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One service per Host, created from the first intent; later intents reuse it.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            // startId counts up from 1, as the system's does.
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
        }
    }

    /** Delivers, moves the clock on, waits for the work of other loopers (the updater's), delivers. */
    void idle(long seconds) {
        deliver();
        // The main looper's clock is moved first, so the other loopers' due tasks run in the idle
        // below.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        deliver();
    }

    /** Waits up to 5 s for work on plain threads (history, images) to reach the main looper. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 tries of 50 ms, about 5 s. It returns without failing on timeout, so the caller's
        // assertion reports it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is looked at; the result is null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    void close() {
        station.stop();
        // The singleton is reset so the next test starts with fresh shared state.
        ConfigSingleton.resetInstance();
    }
}
