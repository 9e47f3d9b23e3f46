/*
 * Launches the app's launcher activity under Robolectric, checks that it asks for a service start
 * carrying PlayerService.INTENT_START, then runs PlayerService with that intent and checks the
 * titles of its foreground notification's action buttons, in order.
 */
package com.ralrator.radio2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWhichStartsThePlayerNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, start.getAction());
        // Robolectric only records the start request, so the service is built from that intent and
        // given one start command with flags 0 and start id 1.
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are CharSequences, so each is turned into a String before the array
            // comparison.
            titles[i] = notification.actions[i].title.toString();
        }
        assertArrayEquals(new String[] {"Alarm", "Play", "Song History"}, titles);
    }
}
