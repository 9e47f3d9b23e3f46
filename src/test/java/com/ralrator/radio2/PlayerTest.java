/*
 * Tests playback from outside PlayerService. Each test opens the app through Host with the
 * station's clock fixed at a chosen track, drives it with button clicks, service intents and
 * system broadcasts, then checks the button text, the notification, the media session state and
 * ConfigSingleton's playing flag. Host.idle delivers queued service intents and moves time; the
 * stream is prepared one second after it is asked, which is why reaching the playing state needs
 * idle(1). tearDown stops the station and resets the shared ConfigSingleton so no test inherits
 * another's state.
 */
package com.ralrator.radio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Host host;
    private Button play;

    /** Opens the app while the station plays its playlist line number track. */
    private void start(int track) throws Exception {
        // The fixed instant is track times TRACK_MILLIS, so start(0) sits in the first playlist
        // line and the clock never moves on its own.
        host = new Host(Clock.fixed(Instant.ofEpochMilli(track * StationServer.TRACK_MILLIS), ZoneOffset.UTC));
        play = host.activity.get().findViewById(R.id.playBtn);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The click queues INTENT_PLAY; idle(1) delivers it and lets the one-second preparation
     * finish.
     */
    private void startPlaying() {
        play.performClick();
        host.idle(1);
    }

    private void send(Intent intent) {
        host.app.sendBroadcast(intent);
        // idle(0) runs the receivers and delivers any service intents they start, without moving
        // time.
        host.idle(0);
    }

    private String middleAction() {
        // The middle notification action's title mirrors the play button text.
        return host.notification().actions[1].title.toString();
    }

    private int sessionState() {
        // Reads the service's private field by name, so renaming that field breaks this helper.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    @Test
    public void playButtonBuffersPlaysAndPauses() throws Exception {
        start(0);
        play.performClick();
        // Delivering without moving time stops before preparation ends, so the buffering state is
        // visible.
        host.idle(0);
        assertEquals("Buffering...", play.getText().toString());
        assertEquals("Buffering...", shadowOf(host.notification()).getContentInfo().toString());
        assertEquals(PlaybackState.STATE_BUFFERING, sessionState());

        // One second later the stream is prepared and started.
        host.idle(1);
        assertEquals("Pause", play.getText().toString());
        assertEquals("Pause", middleAction());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());

        play.performClick();
        host.idle(0);
        assertEquals("Play", play.getText().toString());
        assertEquals("Play", middleAction());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
    }

    @Test
    public void updaterShowsTheStationsTitleAndArtist() throws Exception {
        start(0);
        // Five seconds are enough for the updater's first fetch of the current track.
        host.idle(5);
        assertEquals("Night Drive", shadowOf(host.notification()).getContentTitle());
        assertEquals("The Lanterns", shadowOf(host.notification()).getContentText());
    }

    @Test
    public void titleWithoutSeparatorIsWholeTitleWithNoArtist() throws Exception {
        // Track 2's title has no separator, so all of it becomes the title and the artist is
        // empty.
        start(2);
        host.idle(5);
        assertEquals("Station Jingle", shadowOf(host.notification()).getContentTitle());
        assertEquals("", shadowOf(host.notification()).getContentText());
    }

    @Test
    public void titleIsSplitAtTheFirstSeparatorOnly() throws Exception {
        // Track 6's title is split at its first separator, giving an empty title and "Dust Radio"
        // as artist.
        start(6);
        host.idle(5);
        assertEquals("", shadowOf(host.notification()).getContentTitle());
        assertEquals("Dust Radio", shadowOf(host.notification()).getContentText());
    }

    @Test
    public void stationThatDoesNotAnswerChangesNothing() throws Exception {
        start(0);
        // With the station stopped the updater's fetch fails, and the notification keeps its empty
        // title and Play action.
        host.station.stop();
        host.idle(5);
        assertEquals("", shadowOf(host.notification()).getContentTitle());
        assertEquals("Play", middleAction());
    }

    @Test
    public void streamErrorGivesPlayAndLeavesTheForeground() throws Exception {
        start(0);
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 1000);
        // The error fires 500 ms into playback and goes through connectionError.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(APIManager.SERVER_URL + "stream"), failing);
        startPlaying();
        // The extra second lets the scheduled error fire after preparation.
        host.idle(1);
        assertEquals("Play", play.getText().toString());
        assertEquals("Play", middleAction());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void quitStopsPlaybackAndTheService() throws Exception {
        start(0);
        startPlaying();
        // Sent straight to the service, as a notification action would, not through the activity.
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        host.idle(5);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Destroyed, it neither posts the notification again nor listens for the network or calls.
        assertNull(host.notification());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void swipingTheAppAwayTearsDown() throws Exception {
        start(0);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, as the system does when the app is swiped away; the shared config must
        // be replaced afterwards.
        host.service.get().onTaskRemoved(null);
        assertNull(host.notification());
        assertNotSame(config, ConfigSingleton.getInstance());

        // The system restarts a sticky service with no intent, so no updater was started.
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
        // A null intent stands for a sticky restart; removing the task must still stop this
        // instance.
        restarted.onStartCommand(null, 0, 1);
        restarted.onTaskRemoved(null);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void networkLossWhilePlayingPauses() throws Exception {
        start(0);
        startPlaying();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Only the main looper runs, so NetworkStateReceiver queues the pause intent without the
        // service acting on it.
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void callStopsPlaybackAndIdleStartsItAgain() throws Exception {
        start(0);
        startPlaying();
        // send delivers the pause the call caused, so the flag is already false.
        send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The idle broadcast queues INTENT_PLAY; one second covers the new preparation.
        host.idle(1);
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void idlePhoneThatNoCallStoppedStartsNothing() throws Exception {
        start(0);
        // Ringing while nothing plays sets no flag; send also empties the intent queue, so the
        // check below sees only what the idle broadcast queues.
        send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
