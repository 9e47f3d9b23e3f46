/*
 * Pauses playback through PlayerService when the phone rings or goes off-hook while music plays,
 * and sends play again when the phone returns to idle, but only if this receiver made the pause.
 */
package com.ralrator.radio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/*
*  Останавливает воспроизведение на время звонка и запускает его снова, когда телефон
* освобождается, если его остановил звонок.
*
*/

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Kept on this receiver object; an idle state after a call that paused nothing starts no
     * playback.
     */
    private boolean stoppedByCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (ConfigSingleton.getInstance().getIsMusicPlaying()) {
                this.stoppedByCall = true;
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && this.stoppedByCall) {
            // Cleared before sending play, so a second idle broadcast sends nothing.
            this.stoppedByCall = false;
            context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PLAY));
        }
    }
}
