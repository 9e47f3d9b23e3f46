/*
 * Holds the app's single playback state: one MediaPlayer for the station stream, a playing flag,
 * three listener slots and a sleep timer, all reached through one lazily created shared instance.
 * startMedia builds a fresh player and prepares it asynchronously; the prepared callback starts
 * it, sets the flag and calls the play listener. Any preparation or playback error goes through
 * connectionError to stopMedia, which releases the player, clears the flag and calls the stop
 * listener, and only then is the error listener called. When the sleep timer runs out it sends a
 * pause action to PlayerService, and countDownEnd lets callers read the time left at any moment.
 */
package com.ralrator.radio2;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/*
*  Внутреннее логическое ядро приложения: воспроизведение потока радио через MediaPlayer,
* настройки станции и таймер сна. Один экземпляр на процесс, общий для сервиса и фрагментов.
*
*/

public class ConfigSingleton {

    /**
     * Created by the first getInstance and dropped by resetInstance; both lock the class, so two
     * threads cannot each create an instance.
     */
    private static ConfigSingleton instance;

    // Настройки станции: всё лежит по адресу APIManager.SERVER_URL.
    private String streamUrl = APIManager.SERVER_URL + "stream";
    /**
     * These station values have no setters and are only read through their getters.
     */
    private String logoImage = APIManager.SERVER_URL + "logo.png";
    private String artwork = "large";
    private boolean live = true;

    /**
     * Null before the first start and after stopMedia; startMedia releases any earlier player
     * before replacing it, so at most one player holds the stream.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Becomes true only in the prepared callback and false in stopMedia, so while the stream is
     * still preparing getIsMusicPlaying reports false.
     */
    private boolean isMusicPlaying = false;

    /**
     * Each slot holds one listener; a setter replaces the earlier one, and a null slot leaves that
     * event unreported.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    /**
     * Null whenever no timer runs, because both onFinish and cancelCountDownTimer clear it;
     * getCountDownTimer relies on this to show whether a timer is active.
     */
    private CountDownTimer countDownTimer;
    /**
     * The elapsedRealtime value at which the timer ends, kept so the time left can be computed
     * without the timer object.
     */
    private long countDownEnd;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Prepares the stream asynchronously; onPlay fires once it is prepared and started.
     */
    public void startMedia() {
        // Without this release the old player would keep the stream and its resources after being
        // replaced.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        this.mediaPlayer = new MediaPlayer();
        // Playback starts only when the asynchronous preparation completes, not when startMedia
        // returns.
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                return true;
            }
        });
        // setDataSource can throw IOException; that case reports a connection error at once
        // instead of through the error callback.
        try {
            this.mediaPlayer.setDataSource(this.streamUrl);
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    public void stopMedia() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.isMusicPlaying = false;
        if (this.onStopMediaListener != null) {
            this.onStopMediaListener.onStop();
        }
    }

    /**
     * The stop listener fires before the error listener, so a listener that reacts to both sees
     * playback already stopped.
     */
    private void connectionError() {
        stopMedia();
        if (this.onConnectionErrorListener != null) {
            this.onConnectionErrorListener.onError();
        }
    }

    public boolean getIsMusicPlaying() {
        return this.isMusicPlaying;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        this.onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        this.onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.onConnectionErrorListener = listener;
    }

    public boolean getLive() {
        return this.live;
    }

    public String getArtwork() {
        return this.artwork;
    }

    public String getLogoImage() {
        return this.logoImage;
    }

    /**
     * Starts the sleep timer; when it finishes, PlayerService gets INTENT_PAUSE.
     */
    public void setCountDownTimer(long millis, Context context) {
        // The timer keeps only the application context, not the screen that set it, since it can
        // outlive that screen.
        final Context appContext = context.getApplicationContext();

        // Cancelling first keeps only one timer able to send the pause.
        cancelCountDownTimer();
        // Example: millis 5,400,000 (1 h 30 min) set at elapsedRealtime 1,000 gives countDownEnd
        // 5,401,000.
        this.countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every 1,000 ms, but onTick does nothing; only onFinish matters.
        this.countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                // Cleared before the pause is sent so getCountDownTimer already reports no timer.
                countDownTimer = null;
                appContext.startService(new Intent(appContext, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return this.countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at zero once the end has passed: with countDownEnd 5,401,000 and now 5,500,000
        // it returns 0, not a negative value.
        return Math.max(0, this.countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }
}
