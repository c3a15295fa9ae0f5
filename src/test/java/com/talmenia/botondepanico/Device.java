/*
 * Stands in for the phone around the app under Robolectric: it launches MainActivity, fakes the
 * running-services list, drives the main looper, fills a contacts provider, records outgoing SMS
 * and injects incoming SMS as PDUs. Tests set contacts and services, launch, act, and then call
 * idle or waitFor so that posted work runs before they check results. Contacts and Sms keep their
 * data in static fields that these helpers fill and the tests read.
 */
package com.talmenia.botondepanico;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** The phone's part under Robolectric: launcher, running services, main looper, contacts and SMS service. */
public final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Drives the activity through create, start, resume and visible, so its views are attached
        // to a window before a test touches them.
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
    }

    /** Lists MainService as running, or lists nothing. */
    static void running(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), MainService.class);
            services.add(info);
        }
        // The list replaces any earlier one, so running(false) leaves no service listed.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Creates MainService from the intent that the activity started, and lists it as running. */
    static ServiceController<MainService> startService(Activity activity) {
        // Takes the intent from the activity's queue of started services, so each call consumes
        // one start.
        Intent intent = shadowOf(activity).getNextStartedService();
        // Uses flags 0 and start id 1. Marking the service running afterwards lets the activity
        // see it.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        running(true);
        return service;
    }

    /** Runs what is posted to the main looper: toasts, broadcasts, the countdown. */
    static void idle() {
        // Advances the paused main looper by 300 ms and runs whatever falls due, so delayed posts
        // and toasts appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Texts of the visible text views under the given view, one a line. */
    static String screen(View view) {
        StringBuilder text = new StringBuilder();
        // The visibility check is on this view only, so a visible text view inside a hidden group
        // is still listed. Buttons count as text views.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Title and text of the latest notification, or "". */
    static String notification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) {
            return "";
        }
        Bundle extras = all.get(all.size() - 1).extras;
        // The newest notification is the last in the list. A missing title or text prints as
        // "null".
        return extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time (the app's timers). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each turn sleeps 50 ms of real time and idles the looper, so work from the app's own
        // timer threads can post back. The condition is checked only after an idle, and false
        // means ten seconds passed without it holding.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Fills the phone's contacts provider with rows of contact id, name, number and type. */
    static void contacts(Object[]... rows) {
        Contacts.rows = List.of(rows);
        // Registers the provider under the contacts authority, so the app's ContactsContract
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    public static class Contacts extends ContentProvider {
        static List<Object[]> rows = List.of();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns come in this order, so each row passed to contacts must hold four values
            // that match.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            for (Object[] row : rows) {
                // Without selection arguments every row is returned. Otherwise only rows whose
                // contact id equals the first argument are returned; the comparison uses equals,
                // so ids must be given as Strings. The uri and the selection text are ignored.
                if (args == null || args[0].equals(row[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's SMS service, for every test (robolectric.properties): keeps each text sent as "number: text",
     * and refuses it without the SEND_SMS permission. */
    @Implements(value = SmsManager.class, isInAndroidSdk = false)
    public static class Sms extends ShadowSmsManager {
        /**
         * A copy-on-write list, so a test can iterate it while another thread appends.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Returns one part holding the whole text, so each send records the message unsplit.
            return new ArrayList<>(List.of(text));
        }

        @Implementation
        protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            // Like the platform, it refuses to send without the permission.
            if (app().checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Sending SMS message: app does not have android.permission.SEND_SMS.");
            }
            sent.add(to + ": " + String.join("", parts));
        }
    }

    /** Delivers an SMS to the app as the phone does: a GSM SMS-DELIVER PDU in an SMS_RECEIVED broadcast. */
    static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] {0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // After a length byte holding the digit count, the digits are stored two per byte with the
        // pair swapped, padded with F when the count is odd: "5550101" becomes 0x55, 0x05, 0x01,
        // 0xF1. from is expected to hold decimal digits.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Fixed header bytes, then the text length in characters.
        pdu.writeBytes(new byte[] {0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00, (byte) text.length()});
        int bits = 0;
        int packed = 0;
        for (char c : text.toCharArray()) {
            // Packs the low seven bits of each character into a bit stream and writes whole bytes,
            // low bits first. For example, "hi" (0x68, 0x69) gives 0xE8 and then the leftover
            // 0x34.
            packed |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, packed >>>= 8) {
                pdu.write(packed & 0xff);
            }
        }
        if (bits > 0) {
            pdu.write(packed);
        }
        // The broadcast carries one PDU in the "pdus" array, and idle lets the receivers run.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}));
        idle();
    }
}
