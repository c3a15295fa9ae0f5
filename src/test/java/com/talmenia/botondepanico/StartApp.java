/*
 * Launches MainActivity, starts the service and prints the screen text, the latest dialog title,
 * the latest toast and the notification. It asserts nothing, so its use is to show what a user
 * would see.
 */
package com.talmenia.botondepanico;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app: mvn -B -q test -Dtest=StartApp. Prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Device.launch().get();
        Device.startService(activity);
        Device.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Screen:\n" + Device.screen(activity.getWindow().getDecorView()));
        System.out.println("Dialog: " + (dialog == null ? "" : shadowOf(dialog).getTitle()));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Notification: " + Device.notification());
    }
}
