/*
 * Runs the app under Robolectric against the station server that Host starts with the real clock.
 * It waits for the history list and the first row's downloaded picture, then prints the play
 * button text, each visible history row, the notification's title, text and action titles, and
 * saves a PNG of the whole window. Native graphics mode lets the drawing produce real pixels.
 */
package com.ralrator.radio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/*
 * Starts the app as Android does, under Robolectric, with the station stand-in:
 * mvn -q test -Dtest=Launcher
 * Prints the main screen's texts and the notification, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        final Host host = new Host(Clock.systemUTC());
        final MainActivity activity = host.activity.get();
        // Delivers the launch intents and runs six seconds of scheduled work, enough for the
        // stream's one-second preparation.
        host.idle(6);
        final ListView list = activity.findViewById(R.id.lvMain);
        // Each wait gives up after five seconds without failing; the second ends once the first
        // row's image is no longer the default avatar.
        host.waitFor(() -> list.getChildCount() > 0);
        host.waitFor(() -> shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.songImage)).getDrawable())
                .getCreatedFromResId() != R.drawable.avatar);

        System.out.println("Play button: " + ((TextView) activity.findViewById(R.id.playBtn)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("History: " + ((TextView) row.findViewById(R.id.songTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.songArtist)).getText());
        }
        Notification notification = host.notification();
        System.out.println("Notification title: " + shadowOf(notification).getContentTitle());
        System.out.println("Notification text: " + shadowOf(notification).getContentText());
        for (Notification.Action action : notification.actions) {
            System.out.println("Notification action: " + action.title);
        }

        // The decor view is drawn into a bitmap of its laid-out width and height.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        // Stops the station and resets the shared ConfigSingleton.
        host.close();
    }
}
