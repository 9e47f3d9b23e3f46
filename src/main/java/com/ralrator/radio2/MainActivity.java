/*
 * Main screen with a Play/Pause button, a sleep button, a history button and one content area
 * holding either SleepFragment or SongHistoryContentFragment. Clicks and launch intents become
 * actions sent to PlayerService with startService. The service's local broadcasts come back
 * through receiver, which sets the button text and rebuilds the history list on an update. The
 * button's first text comes from ConfigSingleton's playing flag, so a recreated screen matches
 * current playback. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ralrator.radio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/*
*  Главный экран: кнопка Play/Pause, кнопки таймера сна и истории композиций и область,
* в которой показывается один из фрагментов. Запускает PlayerService и следит за его сообщениями.
*
*/

public class MainActivity extends AppCompatActivity {

    private Button playBtn;

    /**
     * Registered only with LocalBroadcastManager, so it receives broadcasts from this process with
     * the four actions in the filter below.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(action)) {
                playBtn.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(action)) {
                playBtn.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(action)) {
                playBtn.setText("Play");
            } else if (PlayerService.BROADCAST_UPDATE.equals(action)) {
                // A new history fragment replaces the old one only when history is shown and
                // resumed; an update while the sleep timer is open, or while the screen is paused,
                // changes nothing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment instanceof SongHistoryContentFragment && fragment.isResumed()) {
                    show(new SongHistoryContentFragment());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        this.playBtn = findViewById(R.id.playBtn);
        this.playBtn.setText(ConfigSingleton.getInstance().getIsMusicPlaying() ? "Pause" : "Play");
        this.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is false while the stream buffers, so a click at that moment sends
                // INTENT_PLAY, not INTENT_PAUSE.
                sendToPlayer(ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);

        // A re-created activity keeps its fragment, and the service runs already.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // The alarm action opens the sleep timer and any other action opens history; only the
            // launcher's ACTION_MAIN also starts the service, so screens opened from notification
            // shortcuts send it nothing.
            show(PlayerService.INTENT_ALARM.equals(action) ? new SleepFragment() : new SongHistoryContentFragment());
            if (Intent.ACTION_MAIN.equals(action)) {
                sendToPlayer(PlayerService.INTENT_START);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no later broadcast writes to this destroyed
        // screen's button.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    private void show(Fragment fragment) {
        // replace removes whichever fragment is in the content area, so only one is shown at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }
}
