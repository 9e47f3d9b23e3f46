/*
 * Runs radio playback as a started foreground service. The activity or the notification buttons
 * send action intents to onStartCommand, which passes play and pause to the shared
 * ConfigSingleton. The singleton's play, stop and error callbacks then swap the notification's
 * buttons, set the media session state and send local broadcasts. INTENT_START has to come first,
 * because it posts the foreground notification, starts the updater and binds those callbacks. A
 * background updater polls the now-playing data every 5 seconds, fetches the cover or logo through
 * an in-memory cache and reposts the notification. One NotificationCompat.Builder is shared by
 * both threads, so the methods that change it are synchronized.
 */
package com.ralrator.radio2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Сервис воспроизведения радио в фоновом режиме. Управляет воспроизведением через ConfigSingleton,
* выводит нотификацию с кнопками Alarm, Play/Pause и Song History и сообщает главной активности
* о смене состояния через LocalBroadcast.
*
* Сервис реагирует на следующие сообщения:
*   - INTENT_START: вывод нотификации, запуск потока обновления данных и привязка событий плеера;
*   - INTENT_PLAY: запуск воспроизведения, нотификация о буферизации;
*   - INTENT_PAUSE: остановка воспроизведения;
*   - INTENT_QUIT: остановка воспроизведения и завершение сервиса.
*
* Поток обновления каждые 5 секунд запрашивает у APIManager данные о текущей композиции
* и обновляет нотификацию.
*
* Используемые средства:
*  - ConfigSingleton: внутреннее логическое ядро, производящее основные операции над потоком радио;
*  - APIManager: получение с сервера данных о текущем воспроизведении;
*  - NetworkStateReceiver: получает сообщения системы о смене состояния подключения к сети;
*  - PhoneStateReceiver: получает сообщения системы о состоянии телефона;
*  - MediaSessionCompat: медиасессия, связанная с нотификацией.
*
*/

public class PlayerService extends Service {

    /**
     * onStartCommand handles these actions. INTENT_HISTORY and INTENT_ALARM are instead set on the
     * intents to MainActivity behind two notification buttons.
     */
    public static final String INTENT_START = "com.ralrator.radio2.player.intent.start";
    public static final String INTENT_QUIT = "com.ralrator.radio2.player.intent.quit";
    public static final String INTENT_PLAY = "com.ralrator.radio2.player.intent.play";
    public static final String INTENT_PAUSE = "com.ralrator.radio2.player.intent.pause";
    public static final String INTENT_HISTORY = "com.ralrator.radio2.player.intent.history";
    public static final String INTENT_ALARM = "com.ralrator.radio2.player.intent.alarm";

    /**
     * Local broadcasts sent inside the app when playback state changes and after each now-playing
     * refresh.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.ralrator.radio2.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_STOP = "com.ralrator.radio2.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY = "com.ralrator.radio2.player.broadcast.audio.play";
    public static final String BROADCAST_UPDATE = "com.ralrator.radio2.player.broadcast.update";
    /**
     * Action of the intent fired when the notification itself is tapped.
     */
    public static final String ACTION_MAIN = "com.ralrator.radio2.player.action.main";

    /**
     * Every notify, startForeground and cancel uses this one id, so each post replaces the single
     * player notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private NotificationManager notificationManager;
    /**
     * Created once in onCreate and then changed in place by every notification variant and by the
     * updater thread.
     */
    private NotificationCompat.Builder builder;

    private Thread thread;
    /**
     * Written on the updater thread after Looper.prepare and read in onDestroy on the main thread,
     * so it is volatile. It stays null until the updater has started.
     */
    private volatile Looper updaterLooper;

    private ConfigSingleton configSingleton;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    private MediaSessionCompat mSession;

    /**
     * Bitmaps are keyed by URL, so a cover or logo that stays the same is not downloaded again on
     * every 5-second tick.
     */
    private MemoryCache cache = new MemoryCache();

    /**
     * Built once in onCreate and reused as the first and third buttons of each notification
     * variant.
     */
    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();

        notificationManager.cancel(NOTIFICATION_ID);

        // The updater checks isInterrupted() before rescheduling, so this ends the 5-second
        // polling after the current tick. There is no updater when the system restarted the
        // service with a null intent.
        if (this.thread != null) {
            this.thread.interrupt();
        }

        // onDestroy unregisters the same receivers again. Unregistering a receiver that is no
        // longer registered throws IllegalArgumentException, and the catch absorbs it.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removes the notification together with foreground status. stopSelf then leads to
        // onDestroy, which quits the updater Looper and releases the session.
        stopForeground(true);

        stopSelf();

        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Releases what onCreate and INTENT_START set up: quitting the updater's Looper drops its
     * pending tick, so the notification is not posted again.
     */
    @Override
    public void onDestroy() {
        if (this.updaterLooper != null) {
            this.updaterLooper.quit();
        }

        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The session is always created in onCreate, so it exists whenever onDestroy runs.
        this.mSession.release();

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        this.networkStateReceiver = new NetworkStateReceiver();
        this.phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers are registered once per service instance here and unregistered in
        // onTaskRemoved and onDestroy.
        registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        // Kept for the life of the service. Its playback callbacks are bound to this service only
        // when INTENT_START arrives.
        this.configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Every PendingIntent here uses request code 0. They stay distinct because their Intents
        // differ in action or target.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);

        // Serves as the MediaStyle cancel button, which sends INTENT_QUIT back to onStartCommand.
        PendingIntent pquitIntent = PendingIntent.getService(this, 0,
                quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm and history buttons both open MainActivity in a new task, each carrying its
        // own action.
        this.alarmIntent = PendingIntent.getActivity(this, 0,
                aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0,
                hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = (configSingleton.getIsMusicPlaying()) ?
                R.drawable.ic_play_arrow_white_24dp :
                R.drawable.ic_play_arrow_white_24dp;

        // Notification channels exist only from Android O. The builder below names this channel,
        // and IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            NotificationChannel mChannel = new NotificationChannel("media_playback_channel",
                    "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        this.mSession = new MediaSessionCompat(this, "MusicService");
        // Lets the session take media buttons and transport controls, and the notification links
        // to it through its token.
        this.mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Base notification shared by all variants. Title and text stay empty until the first
        // updater tick. setOngoing keeps it from being swiped away. The compact view shows actions
        // 0, 1 and 2, which each variant supplies.
        this.builder = new NotificationCompat.Builder(this, "media_playback_channel")
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(icon)
            .setContentIntent(pi)
            .setOngoing(true).setAutoCancel(false)
            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(pquitIntent)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0,1,2)
                .setMediaSession(mSession.getSessionToken()))
            .setContentInfo("Now Playing")
            .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Variant for the stopped state, where the middle button sends INTENT_PLAY. It is synchronized
     * because the updater thread changes the same builder in updateNowPlaying.
     */
    private synchronized NotificationCompat.Builder getPlayNotification(){
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);

        PendingIntent pIntent = PendingIntent.getService(this, 0,
                intent, 0);

        // Without clearing, addAction would append to the previous variant's buttons, and
        // compact-view indices 0 to 2 would point at the old ones.
        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }


    /**
     * Same buttons as the play variant, and Play still sends INTENT_PLAY. Only the content info
     * changes, to a bold "Buffering..." label.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification(){
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);

        PendingIntent pIntent = PendingIntent.getService(this, 0,
                intent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }


    /**
     * Variant for the playing state, where the middle button sends INTENT_PAUSE.
     */
    private synchronized NotificationCompat.Builder getPauseNotification(){
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);

        PendingIntent pIntent = PendingIntent.getService(this, 0,
                intent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself, because its only caller, updateNowPlaying, holds the lock. Actions
     * are left alone, so whatever play, pause or buffering buttons are current stay.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String songArtist, Bitmap image){
        return builder
            .setContentTitle(songTitle)
            .setContentText(songArtist)
                .setLargeIcon(image);
    }

    private synchronized void updateNowPlaying(String songTitle, String songArtist, Bitmap image){
        // Called from the updater thread. The notification is rebuilt from the shared builder, so
        // the button variant set last by the main thread is kept.
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(songTitle, songArtist, image).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the sticky service with a null intent. In that case nothing happens,
        // so there is no notification or updater until an INTENT_START arrives.
        if (intent != null){
            if (intent.getAction() != null){

                // The action checks are separate ifs, but the constants all differ, so at most one
                // branch runs per intent.
                if (intent.getAction().equals(INTENT_START)){
                    startForeground(NOTIFICATION_ID, getPlayNotification().build());
                    startUpdaterThread();
                    // Binding here rather than in onCreate means the notification follows playback
                    // only after INTENT_START.
                    bindAudioEvents();
                }

                if (intent.getAction().equals(INTENT_PLAY)){
                    final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

                    // The activity and the media session are told about buffering before
                    // startMedia runs. The playing state arrives later through the onPlay
                    // callback.
                    Intent i = new Intent(BROADCAST_AUDIO_BUFFERING);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                    this.mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

                    this.configSingleton.startMedia();

                    // The buffering label and Play button stay until onPlay or onStop replaces
                    // them.
                    notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
                }

                if (intent.getAction().equals(INTENT_PAUSE)){
                    this.configSingleton.stopMedia();
                }

                if (intent.getAction().equals(INTENT_QUIT)){
                    // stopForeground(true) removes the notification, and stopSelf ends the service
                    // through onDestroy.
                    this.configSingleton.stopMedia();
                    stopForeground(true);
                    stopSelf();
                }
            }
        }
        // Asks the system to recreate the service after it is killed, which arrives as a null
        // intent.
        return Service.START_STICKY;
    }

    private void bindAudioEvents(){
        // The three listeners share one state builder. Each call overwrites the whole state, with
        // position 0 and speed 0.
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // Restores the play variant, then stopForeground(false) drops foreground status
                // while leaving the notification posted.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                Intent i = new Intent(BROADCAST_AUDIO_STOP);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // While playing, the middle button becomes Pause and the service stays in the
                // foreground.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                Intent i = new Intent(BROADCAST_AUDIO_PLAY);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // On a connection error the play variant returns, but unlike onStop no broadcast
                // or session state is sent.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    private void startUpdaterThread() {

        // Runs its own Looper so a Handler can reschedule the poll. The network request and image
        // downloads happen here, off the main thread.
        this.thread = new Thread(){
            public void run() {
                Looper.prepare();
                updaterLooper = Looper.myLooper();

                // Created after Looper.prepare, so it posts to this thread's queue and not to the
                // main thread's.
                final Handler h = new Handler();

                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject json = APIManager.getDataFromServer("NowPlaying");

                        // A null response skips this tick's update, but the next poll is still
                        // scheduled below.
                        if (json != null) {
                            try {
                                JSONObject obj = json.getJSONObject("current_track");
                                String title;
                                String artist;

                                // Titles are split at the first " - ": "A - B - C" gives artist
                                // "A" and title "B - C". Without the separator, the whole string
                                // is the title and the artist is empty.
                                if (obj.getString("title").contains(" - ") == false) {
                                    title = obj.getString("title");
                                    artist = "";
                                } else {
                                    String[] separated = obj.getString("title").split(" - ", 2);
                                    title = separated[1];
                                    artist = separated[0];
                                }

                                // When live, an artwork setting that is neither null nor "none"
                                // uses the track's large artwork URL. Every other case uses the
                                // station logo URL from the singleton.
                                if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")){
                                    updateNowPlaying(title, artist, getBitmapFromURL(obj.getString("artwork_url_large")));
                                } else {
                                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                }

                                // Sent only after the notification was updated from JSON that
                                // parsed.
                                Intent intent = new Intent(BROADCAST_UPDATE);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            } catch (JSONException e) {
                                // A missing key drops only this tick. The reschedule below still
                                // runs.
                                e.printStackTrace();
                            }
                        }

                        // Interrupting the thread only stops the next run from being
                        // scheduled; onDestroy quits the Looper.
                        if (!thread.isInterrupted()){
                            h.postDelayed(this, 5000);
                        }
                    }
                }, 5000);

                // Blocks here until onDestroy quits updaterLooper, which ends the thread.
                Looper.loop();
            }
        };

        this.thread.start();

    }

    /**
     * Returns the cached bitmap for a URL, or downloads and decodes it and caches the result. Any
     * IOException, including a malformed URL, gives null. The download blocks, so this is called
     * only from the updater thread.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;

        try {
            bitmap = this.cache.get(strURL);
            if (this.cache.get(strURL) == null){
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();

                this.cache.put(strURL, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
}
