/*
 * Pauses playback through PlayerService when a connectivity broadcast reports no connectivity
 * while music plays; any other broadcast is ignored.
 */
package com.ralrator.radio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/*
*  Останавливает воспроизведение, когда пропадает подключение к сети.
*
*/

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so a broadcast without it never pauses.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                && ConfigSingleton.getInstance().getIsMusicPlaying()) {
            context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
        }
    }
}
