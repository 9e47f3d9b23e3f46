/*
 * Tests the screens with the station clock fixed at the epoch: the history rows and how titles
 * split, the downloaded row picture, list updates made only on the UI thread, the avatar for a row
 * with no artwork, the sleep timer's start, stop, finish and recreation, and the notification
 * shortcuts. startTimer drives the sleep fragment's pickers and button the way a user would. Waits
 * on the main looper or on plain threads go through Host.waitFor, which gives up after five
 * seconds.
 */
package com.ralrator.radio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The station plays "The Lanterns - Night Drive", the first playlist line.
        host = new Host(Clock.fixed(Instant.EPOCH, ZoneOffset.UTC));
        activity = host.activity.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.activity.get().findViewById(id)).getText().toString();
    }

    /** Opens the sleep timer, chooses the time and presses Start. */
    private void startTimer(int hours, int minutes) {
        // Idling the main looper after the click commits the fragment transaction, so the pickers
        // exist before they are set.
        activity.findViewById(R.id.sleepBtn).performClick();
        ShadowLooper.idleMainLooper();
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(minutes);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void songHistoryListsTheStationsEarlierTracks() throws Exception {
        final ListView list = activity.findViewById(R.id.lvMain);
        // Waits until the adapter holds all six earlier tracks.
        host.waitFor(() -> list.getCount() == 6);
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null row builds a fresh row for each item, including rows not on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.songTitle)).getText() + "|" + ((TextView) row.findViewById(R.id.songArtist)).getText());
        }
        // A title is split at its first " - " only.
        assertEquals(Arrays.asList("|Dust Radio", "Home - Away|Kite Hill", "Glass Houses|June Harbor", "Slow River|Otto Brand",
                "Station Jingle|", "Paper Moons|Mira Vale"), rows);

        final ImageView image = list.getChildAt(0).findViewById(R.id.songImage);
        host.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
        // An intrinsic width of 64 shows the view holds the decoded download.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void historyReachesTheListOnlyOnTheUiThread() throws Exception {
        // The station is down while the shortcut's activity is set up; pausing and resuming after
        // restarting it lets the list fill from the station.
        host.station.stop();
        ActivityController<MainActivity> history = Robolectric.buildActivity(MainActivity.class,
                shadowOf(host.notification().actions[2].actionIntent).getSavedIntent()).setup();
        host.station.start();
        history.pause().resume();
        final ListView list = history.get().findViewById(R.id.lvMain);
        // The fetch runs on its own thread while the main looper stands still.
        for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
        }
        // The ListView's count and its adapter's count must agree; list data changed off the UI
        // thread would make them differ.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        host.waitFor(() -> list.getCount() == 6);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void rowWithoutArtworkShowsTheAvatar() {
        // An empty artwork url makes ImageLoader keep the default picture without starting a
        // thread.
        ArrayList<Song> songs = new ArrayList<Song>(Arrays.asList(new Song("Title", "Artist", "", "", "")));
        ListView parent = new ListView(activity);
        View row = new SongHistoryListAdapter(activity, songs).getView(0, null, parent);
        assertEquals(R.drawable.avatar, shadowOf(((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sleepTimerStartsShowsTheCountdownAndStops() {
        startTimer(1, 30);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Sleep Timer Set", title.getText().toString());
        // The display truncates: a few ms after the start it shows 01:29:59.
        assertTrue(text(R.id.sleepTimerView).matches("01:(29:5\\d|30:00)"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());

        // A second press stops the timer: the pickers show again and ConfigSingleton holds no
        // timer.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void finishedSleepTimerPausesThePlayer() {
        startTimer(0, 1);
        // Moving the main looper one minute runs the timer's onFinish, which queues the pause
        // intent.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void recreatedSleepTimerResumesFromTheTimeThatRemains() {
        startTimer(1, 30);
        // After ten of ninety minutes, 80 remain; the recreated screen reads that from
        // ConfigSingleton and shows 01:20:00 or just below.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        host.activity.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(text(R.id.sleepTimerView).matches("01:(19:5\\d|20:00)"));
        assertEquals(View.VISIBLE, host.activity.get().findViewById(R.id.sleepTimerView).getVisibility());
    }

    @Test
    public void notificationShortcutsOpenTheSleepTimerAndTheSongHistory() {
        Notification notification = host.notification();
        // Action 0 opens the sleep timer and action 2 the history; neither intent is ACTION_MAIN,
        // so no service start is queued.
        Fragment alarm = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent())
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment history = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.actions[2].actionIntent).getSavedIntent())
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(alarm instanceof SleepFragment);
        assertTrue(history instanceof SongHistoryContentFragment);
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
