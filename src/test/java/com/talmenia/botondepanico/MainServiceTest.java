/*
 * Drives MainService under Robolectric and checks what it leaves behind: shared preferences,
 * toasts, the foreground notification, broadcasts to the activity, GPS listeners and the texts
 * recorded in Device.Sms.sent. A test builds the service once with start(), then sends each later
 * "Command" extra to that same instance with command(). @Before sets each test's starting state,
 * and @After destroys whatever service is still running. Every location fix sits at one point, so
 * the expected map link and the "Lat/Lon" text are fixed strings. Broadcasts to the activity carry
 * a short numeric prefix before '|', read back by messages().
 */
package com.talmenia.botondepanico;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Six-decimal form of the latitude and longitude that fix() sets, as it appears in a map link.
     */
    private static final String MAP = "http://maps.google.com/?q=-34.603700,-58.381600";
    /**
     * Alarm text with a position; texts sent are checked as "number: " + ALARM.
     */
    private static final String ALARM = "ALARMA - se encuentra en problemas - " + MAP;

    /**
     * Stays null when no service is running, so stop() can skip destroy; a test that destroys the
     * service itself sets it back to null.
     */
    private ServiceController<MainService> service;
    /**
     * start() uses 1, and command() pre-increments, so every later startCommand gets a new id.
     */
    private int startId = 1;
    /**
     * The list is held by Device, not by this test instance, so shortWaits() clears it to keep
     * texts from one test out of the next.
     */
    private final List<String> sent = Device.Sms.sent;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    private LocationManager gps() {
        return (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Before
    public void shortWaits() {
        sent.clear();
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        // The service reads these settings as strings; "1" keeps its waits short, and tests that
        // must deliver a simulated fix raise gpstimeout to "10" or "30" so the GPS listener is
        // still registered.
        prefs().edit().putString("gpstimeout", "1").putString("smstimeout", "1").putString("smsinterval", "5").commit();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    private void start() {
        service = Robolectric.buildService(MainService.class, new Intent(Device.app(), MainService.class)).create().startCommand(0, startId);
        Device.idle();
    }

    private void command(String command) {
        // withIntent swaps the controller's intent, so the command reaches the running instance
        // instead of a new service.
        service.withIntent(new Intent(Device.app(), MainService.class).putExtra("Command", command)).startCommand(0, ++startId);
        Device.idle();
    }

    /** What the service told the activity. */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Iterates over a copy, because the service may broadcast from another thread while
        // waitFor polls this method.
        for (Intent intent : new ArrayList<>(shadowOf(Device.app()).getBroadcastIntents())) {
            if (MainService.BROADCAST_ACTION.equals(intent.getAction())) {
                messages.add(intent.getStringExtra("Message"));
            }
        }
        return messages;
    }

    /**
     * Accuracy is in metres, and time is the value that betterLocationRules sets to trace the age
     * rules.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(-34.6037);
        location.setLongitude(-58.3816);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static Location fix() {
        return fix(GPS_PROVIDER, System.currentTimeMillis(), 5);
    }

    private void saveContacts() {
        // Each entry is an array of three strings, and the tests expect one text to each third
        // element, in this order.
        prefs().edit().putString("Contacts", "[[\"7\",\"Ana\",\"555-0101\"],[\"8\",\"Luis\",\"555-0202\"]]").commit();
    }

    @Test
    public void startAndStop() {
        start();
        assertEquals("BP Servicio iniciado.", ShadowToast.getTextOfLatestToast());
        ShadowService shadow = shadowOf(service.get());
        // The service must call startForeground with id 1234 and the app title.
        assertEquals(1234, shadow.getLastForegroundNotificationId());
        assertEquals("Botón de Pánico", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        command("STOPSERVICE");
        assertTrue(shadow.isForegroundStopped());
        // Counts receivers before destroy so the test can check that onDestroy unregisters exactly
        // two of them.
        int receivers = shadowOf(Device.app()).getRegisteredReceivers().size();
        service.destroy();
        service = null;
        Device.idle();
        assertEquals(receivers - 2, shadowOf(Device.app()).getRegisteredReceivers().size());
        assertEquals("BP Servicio detenido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panicWithFixTextsEachContactThenStops() throws Exception {
        saveContacts();
        // Keeps the GPS listener alive long enough for the simulated fix below.
        prefs().edit().putString("gpstimeout", "10").commit();
        start();
        command("PANIC");
        // "Alarm" is true while the alarm runs and "3|" announces its start; once "2|" arrives,
        // the flag is back to false.
        assertTrue(prefs().getBoolean("Alarm", false));
        assertTrue(messages().contains("3|"));
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).size());
        shadowOf(gps()).simulateLocation(fix());
        assertTrue(Device.waitFor(() -> messages().contains("2|")));
        assertEquals(List.of("555-0101: " + ALARM, "555-0202: " + ALARM), sent);
        assertFalse(prefs().getBoolean("Alarm", true));
    }

    @Test
    public void panicWithoutFixUsesTheLastKnownPositionAndStartsOnce() throws Exception {
        saveContacts();
        // No fix is simulated, so with the one-unit gpstimeout the position must come from this
        // last known location.
        shadowOf(gps()).setLastKnownLocation(GPS_PROVIDER, fix());
        start();
        command("PANIC");
        // A second PANIC while the alarm runs must not start it again, so "3|" is broadcast only
        // once.
        command("PANIC");
        assertTrue(Device.waitFor(() -> messages().contains("2|")));
        assertEquals(List.of("555-0101: " + ALARM, "555-0202: " + ALARM), sent);
        assertEquals(1, Collections.frequency(messages(), "3|"));
    }

    @Test
    public void panicWithoutAnyPositionAsksToWait() throws Exception {
        saveContacts();
        start();
        command("PANIC");
        assertTrue(Device.waitFor(() -> sent.size() == 2));
        // With neither a fix nor a last known location, each contact gets the text without a map
        // link; the second one is checked.
        assertEquals("555-0202: ALARMA - se encuentra en problemas. Espere en breve mas informacion.", sent.get(1));
    }

    @Test
    public void alarmTextsRefusedOnceDoNotStopTheNextAlarm() throws Exception {
        saveContacts();
        // SEND_SMS is refused, so the first alarm stalls at the "Enviando SMS." notification;
        // after the grant and STOPALARM, a new PANIC must still text both contacts.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.SEND_SMS);
        start();
        command("PANIC");
        assertTrue(Device.waitFor(() -> Device.notification().endsWith("Enviando SMS.")));
        shadowOf(Device.app()).grantPermissions(Manifest.permission.SEND_SMS);
        command("STOPALARM");
        command("PANIC");
        assertTrue(Device.waitFor(() -> sent.size() == 2));
    }

    @Test
    public void stopAlarmClearsItsState() throws Exception {
        saveContacts();
        // The longer smstimeout keeps the alarm running after both texts, so STOPALARM, not the
        // timeout, ends it; AlarmReceived and UserData are preset to show that STOPALARM resets
        // them too.
        prefs().edit().putString("smstimeout", "3").putBoolean("AlarmReceived", true).putString("UserData", "Ana").commit();
        start();
        command("PANIC");
        assertTrue(Device.waitFor(() -> sent.size() == 2));
        assertTrue(prefs().getBoolean("Alarm", false));
        command("STOPALARM");
        assertFalse(prefs().getBoolean("Alarm", true));
        assertFalse(prefs().getBoolean("AlarmReceived", true));
        assertEquals("", prefs().getString("UserData", null));
        assertEquals("2|", messages().get(messages().size() - 1));
        // STOPALARM must also remove the GPS listener registered by PANIC.
        assertTrue(shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void incomingAlarmSoundsUntilStopped() throws Exception {
        Device.contacts(new Object[] {"7", "Ana", "555-0101", Phone.TYPE_MOBILE});
        start();
        // The sender has no dash while the contact is stored as "555-0101", so the lookup must
        // match the digits to name "Ana".
        Device.receiveSms("5550101", "ALARMA - se encuentra en problemas - " + MAP);
        assertTrue(prefs().getBoolean("AlarmReceived", false));
        assertEquals("Ana", prefs().getString("UserData", ""));
        assertEquals("Botón de Pánico: Ana se encuentra en problemas - " + MAP, Device.notification());
        assertTrue(Device.waitFor(() -> ShadowToneGenerator.getPlayedTones().size() >= 2));
        command("STOPALARM");
        // The first sleep lets any tone already under way finish; the count must then stay the
        // same over the second sleep.
        Thread.sleep(1200);
        int tones = ShadowToneGenerator.getPlayedTones().size();
        Thread.sleep(1200);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());

        // The sender is not a contact, so UserData holds the raw number.
        Device.receiveSms("5550199", "COMMUNITY ALARM");
        assertTrue(prefs().getBoolean("AlarmReceived", false));
        assertEquals("5550199", prefs().getString("UserData", ""));
        command("STOPALARM");
        // After STOPALARM, an ordinary text must not raise AlarmReceived again.
        Device.receiveSms("5550101", "Hola");
        assertFalse(prefs().getBoolean("AlarmReceived", true));
    }

    @Test
    public void gpsposFromASavedNumberGetsThePosition() throws Exception {
        prefs().edit().putString("Contacts", "[[\"7\",\"Ana\",\"555-0101\"]]").commit();
        start();
        // A sender not among the saved contacts still starts a GPS request, but once it times out
        // nothing is sent.
        Device.receiveSms("5550999", "GPSPOS");
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).size());
        assertTrue(Device.waitFor(() -> shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).isEmpty()));
        assertTrue(sent.isEmpty());

        Device.receiveSms("5550101", "GPSPOS");
        // A saved contact gets "NO GPS DATA" when the one-unit timeout passes without a fix.
        assertTrue(Device.waitFor(() -> sent.size() == 1));
        assertEquals("555-0101: NO GPS DATA", sent.get(0));

        prefs().edit().putString("gpstimeout", "10").commit();
        Device.receiveSms("5550101", "GPSPOS");
        shadowOf(gps()).simulateLocation(fix());
        assertTrue(Device.waitFor(() -> sent.size() == 2));
        assertEquals("555-0101: " + MAP, sent.get(1));
    }

    @Test
    public void requestsAContactsPosition() {
        start();
        command("REQUESTGPSPOS|5550101");
        assertEquals(List.of("5550101: GPSPOS"), sent);
        assertEquals("Solicitud de información de ubicación enviada a 5550101", ShadowToast.getTextOfLatestToast());
        // The number follows '|'; an empty number sends nothing and leaves the one earlier text.
        command("REQUESTGPSPOS|");
        assertEquals(1, sent.size());
    }

    private void press(int times) {
        for (int i = 0; i < times; i++) {
            // Presses alternate SCREEN_OFF and SCREEN_ON, starting with OFF, so 5 presses send
            // OFF, ON, OFF, ON, OFF.
            Device.app().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            Device.idle();
        }
    }

    @Test
    public void fivePowerPressesRaiseTheAlarm() throws Exception {
        start();
        press(5);
        assertTrue(prefs().getBoolean("Alarm", false));
        command("STOPALARM");

        press(4);
        // Four presses, a gap of over a second on both the wall clock and the main looper's clock,
        // then one more press must not reach five presses in a row.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        press(1);
        assertFalse(prefs().getBoolean("Alarm", true));

        prefs().edit().putBoolean("powerbuttonenabled", false).commit();
        // POWERBUTTON makes the service re-read powerbuttonenabled, after which five presses do
        // nothing.
        command("POWERBUTTON");
        press(5);
        assertFalse(prefs().getBoolean("Alarm", true));
    }

    @Test
    public void positionAndGpsStateGoToTheScreen() {
        prefs().edit().putString("gpstimeout", "30").commit();
        start();
        command("PANIC");
        shadowOf(gps()).simulateLocation(fix());
        Device.idle();
        assertTrue(messages().contains("1|Lat:-34.603700 Lon:-58.381600"));
        shadowOf(gps()).setProviderEnabled(GPS_PROVIDER, false);
        Device.idle();
        assertEquals("GPS apagado", ShadowToast.getTextOfLatestToast());
        assertTrue(messages().contains("1|GPS apagado"));
        shadowOf(gps()).setProviderEnabled(GPS_PROVIDER, true);
        Device.idle();
        assertEquals("GPS encendido", ShadowToast.getTextOfLatestToast());
        assertTrue(messages().contains("1|GPS encendido"));

        LocationListener listener = shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).get(0);
        // Calls the listener directly, because the status must map to the last three broadcasts in
        // this order; AVAILABLE gives the underlined settings text.
        listener.onStatusChanged(GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        listener.onStatusChanged(GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        listener.onStatusChanged(GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        List<String> messages = messages();
        assertEquals(List.of("1|GPS fuera de servicio", "1|GPS no está disponible", "1|<u>CONFIGURACIÓN</u>"),
                messages.subList(messages.size() - 3, messages.size()));
    }

    @Test
    public void betterLocationRules() throws Exception {
        prefs().edit().putString("gpstimeout", "30").commit();
        start();
        command("PANIC");
        LocationListener listener = shadowOf(gps()).getLocationUpdateListeners(GPS_PROVIDER).get(0);
        // isBetterLocation(candidate, current) is private on the service's listener, so it is
        // reached by reflection.
        Method better = listener.getClass().getDeclaredMethod("isBetterLocation", Location.class, Location.class);
        better.setAccessible(true);
        long now = 10_000_000;
        long minute = 60_000;
        Location current = fix(GPS_PROVIDER, now, 10);
        assertEquals(true, better.invoke(listener, current, null));
        // A fix three minutes newer wins even at 500 m against 10 m, and one three minutes older
        // loses even at 1 m, so a gap this large is decided by age alone.
        assertEquals(true, better.invoke(listener, fix(GPS_PROVIDER, now + 3 * minute, 500), current));
        assertEquals(false, better.invoke(listener, fix(GPS_PROVIDER, now - 3 * minute, 1), current));
        // Within one minute, accuracy decides: one minute older wins at 5 m against 10 m but loses
        // at an equal 10 m, and one minute newer at equal accuracy wins.
        assertEquals(true, better.invoke(listener, fix(GPS_PROVIDER, now - minute, 5), current));
        assertEquals(false, better.invoke(listener, fix(GPS_PROVIDER, now - minute, 10), current));
        assertEquals(true, better.invoke(listener, fix(GPS_PROVIDER, now + minute, 10), current));
        // One minute newer and 90 m worse (100 against 10) wins from the same provider but loses
        // from NETWORK_PROVIDER; 290 m worse (300) loses even from GPS.
        assertEquals(true, better.invoke(listener, fix(GPS_PROVIDER, now + minute, 100), current));
        assertEquals(false, better.invoke(listener, fix(NETWORK_PROVIDER, now + minute, 100), current));
        assertEquals(false, better.invoke(listener, fix(GPS_PROVIDER, now + minute, 300), current));
    }

    @Test
    public void englishAndPortugueseTexts() throws Exception {
        saveContacts();
        // Language "2" selects English texts, while the alarm text keeps its "ALARMA" prefix.
        prefs().edit().putString("language", "2").putString("gpstimeout", "10").commit();
        start();
        assertEquals("BP Service started.", ShadowToast.getTextOfLatestToast());
        command("PANIC");
        shadowOf(gps()).simulateLocation(fix());
        assertTrue(Device.waitFor(() -> sent.size() == 2));
        assertEquals("555-0101: ALARMA - needs your help - " + MAP, sent.get(0));
        service.destroy();

        // The language is read when the service starts, so a new service is built to see "3"
        // (Portuguese).
        prefs().edit().putString("language", "3").commit();
        start();
        assertEquals("BP Serviço iniciado.", ShadowToast.getTextOfLatestToast());
    }
}
