/*
 * Drives the main screen through Device as a user would: terms on first run, the panic countdown
 * and its cancel, stopping an alarm, adding, using and removing SMS contacts, the options menu,
 * settings and language, and messages broadcast by the service. Views are found by numeric id: 112
 * is the panic button, 114 the configuration label that also opens the menu, 115 the contacts
 * button, and 120 onward the contact buttons. Commands to MainService are read from the "Command"
 * extra of each started-service intent. Preferences are written with commit so they are in place
 * before the activity reads them.
 */
package com.talmenia.botondepanico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    /** Opens the main screen with the terms accepted, and the service listed as running or not. */
    private void open(boolean serviceRunning) {
        // Setting Accept to true skips the terms dialog, and Device.running decides whether the
        // activity finds the service running.
        prefs().edit().putBoolean("Accept", true).commit();
        Device.running(serviceRunning);
        controller = Device.launch();
        activity = controller.get();
        // Drops the service start that the launch makes, so commands() sees only what the test
        // triggers.
        shadowOf(activity).clearStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int face() {
        // Gets the resource the panic button's background was made from, which tells the cancel
        // face from the sign face.
        return shadowOf(activity.findViewById(112).getBackground()).getCreatedFromResId();
    }

    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        // Reads without consuming, so it can be called repeatedly inside waitFor. Any start not
        // aimed at MainService fails the test.
        for (Intent intent : shadowOf(activity).getAllStartedServices()) {
            assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
            commands.add(intent.getStringExtra("Command"));
        }
        return commands;
    }

    private AlertDialog dialog() {
        // Returns null when no dialog has been shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Idles so that work posted by the button handler runs before the checks.
        Device.idle();
    }

    @Test
    public void opensShowingPanicAndStartsTheService() {
        // With no Accept flag stored, the launch still shows the panic label and starts
        // MainService.
        activity = Device.launch().get();
        assertEquals("PÁNICO", text(112));
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void termsOnFirstRunUntilAccepted() {
        controller = Device.launch();
        assertEquals("Condiciones del servicio", shadowOf(dialog()).getTitle());
        assertTrue(Device.screen(dialog().getWindow().getDecorView()).contains("LIMITACIÓN DE RESPONSABILIDAD"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("Accept", false));
        // Clears the latest dialog, so the null check proves that resuming shows no new one.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(dialog());

        prefs().edit().remove("Accept").commit();
        activity = Device.launch().get();
        assertEquals("Sí", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Reading with a default of true shows that false was stored, not just left unset.
        // Declining also finishes the activity.
        assertFalse(prefs().getBoolean("Accept", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panicCountdownSendsPanic() throws Exception {
        open(true);
        activity.findViewById(112).performClick();
        assertEquals(R.drawable.cancelar, face());
        assertEquals("", text(112));
        List<String> shown = new ArrayList<>();
        // The countdown runs on the app's timers, so waitFor polls in real time. Each new
        // non-empty label is kept once, giving the sequence 5 to 1 before PANIC is sent.
        assertTrue(Device.waitFor(() -> {
            if (!text(112).isEmpty() && !shown.contains(text(112))) {
                shown.add(text(112));
            }
            return commands().contains("PANIC");
        }));
        assertEquals(List.of("5", "4", "3", "2", "1"), shown);
        assertEquals(R.drawable.cancelar, face());
    }

    @Test
    public void secondTapCancelsTheCountdown() throws Exception {
        open(true);
        activity.findViewById(112).performClick();
        assertTrue(Device.waitFor(() -> text(112).equals("5")));
        activity.findViewById(112).performClick();
        assertTrue(Device.waitFor(() -> text(112).equals("PÁNICO")));
        assertEquals(R.drawable.sign, face());
        // Waits 1.5 s of real time and then idles, so a countdown tick left scheduled would have
        // run and sent PANIC.
        Thread.sleep(1500);
        Device.idle();
        assertFalse(commands().contains("PANIC"));
    }

    @Test
    public void tapWithoutServiceOnlyWarns() {
        open(false);
        activity.findViewById(112).performClick();
        // Without a running service, a tap only shows a toast: no command is sent and no countdown
        // starts.
        assertEquals("El servicio no se está ejecutando.", ShadowToast.getTextOfLatestToast());
        assertEquals("PÁNICO", text(112));
        assertTrue(commands().isEmpty());
    }

    @Test
    public void tapDuringAlarmStopsIt() {
        // Storing AlarmReceived and UserData before opening makes the screen start in the alarm
        // state.
        prefs().edit().putBoolean("AlarmReceived", true).putString("UserData", "Ana").commit();
        open(true);
        assertEquals(R.drawable.cancelar, face());
        assertEquals("Ana", text(110));
        activity.findViewById(112).performClick();
        // A tap then sends only STOPALARM, restores the sign face and label, and hides the user
        // data view.
        assertEquals(List.of("STOPALARM"), commands());
        assertEquals(R.drawable.sign, face());
        assertEquals("PÁNICO", text(112));
        assertEquals(View.GONE, activity.findViewById(110).getVisibility());
    }

    private void pick(int result, String contactId) {
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The contacts button must start a pick on the contacts list. The result uri ends in the
        // contact id, which Device.Contacts matches against its rows, so "9" finds none.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, result,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, contactId)));
    }

    @Test
    public void addsAPickedContactOnce() {
        // Contact 7 has two numbers, so picking it offers a choice.
        Device.contacts(new Object[] {"7", "Ana Gómez", "555-0101", Phone.TYPE_MOBILE},
                new Object[] {"7", "Ana Gómez", "555-0202", Phone.TYPE_HOME});
        open(true);
        activity.findViewById(115).performClick();
        pick(Activity.RESULT_OK, "7");
        assertEquals("Teléfonos del Contacto", shadowOf(dialog()).getTitle());
        assertEquals("[Mobile: 555-0101, Home: 555-0202]", List.of(shadowOf(dialog()).getItems()).toString());
        shadowOf(dialog()).clickOnItem(1);
        // Contacts are kept as a JSON array of id, name and number. Clicking item 1 chose the
        // second number, the home one.
        assertEquals("[[\"7\",\"Ana Gómez\",\"555-0202\"]]", prefs().getString("Contacts", ""));
        // The new contact's button, at id 120, shows the name in capitals.
        assertEquals("ANA GÓMEZ", text(120));

        shadowOf(activity).clickMenuItem(R.id.addcontact);
        pick(Activity.RESULT_OK, "7");
        shadowOf(dialog()).clickOnItem(1);
        // Picking the same contact and number again from the menu leaves the list unchanged and
        // adds no button 121.
        assertEquals("[[\"7\",\"Ana Gómez\",\"555-0202\"]]", prefs().getString("Contacts", ""));
        assertNull(activity.findViewById(121));

        activity.findViewById(115).performClick();
        pick(Activity.RESULT_CANCELED, "7");
        // A cancelled pick ends in a toast, and so does a contact with no numbers.
        assertEquals("Operación cancelada por el usuario.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(115).performClick();
        pick(Activity.RESULT_OK, "9");
        assertEquals("No hay ningún número telefónico registrado para el contacto.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactActions() {
        prefs().edit().putString("Contacts", "[[\"7\",\"Ana\",\"555-0101\"],[\"8\",\"Luis\",\"555-0202\"]]").commit();
        open(true);
        activity.findViewById(120).performClick();
        assertEquals("Contacto", shadowOf(dialog()).getTitle());
        // The dialog names the contact in capitals, within single quotes.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("'ANA'"));
        click(AlertDialog.BUTTON_NEUTRAL);
        // Neutral sends REQUESTGPSPOS, "|" and the contact's number as one command, the same form
        // StringsTest splits with SYSSTRPARSE.
        assertEquals(List.of("REQUESTGPSPOS|555-0101"), commands());

        activity.findViewById(120).performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ANA", text(120));

        activity.findViewById(120).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[[\"8\",\"Luis\",\"555-0202\"]]", prefs().getString("Contacts", ""));
        // Positive removes Ana from the stored list and removes her button. Luis keeps id 121
        // rather than moving to 120, and the command count stays at one.
        assertNull(activity.findViewById(120));
        assertEquals("LUIS", text(121));
        assertEquals(1, commands().size());
    }

    @Test
    public void optionsMenu() {
        // Language 3 selects the Portuguese texts.
        prefs().edit().putString("language", "3").commit();
        open(true);
        activity.findViewById(114).performClick();
        Device.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The menu opened from view 114 is the last window added, and its item texts are read in
        // order.
        assertEquals("Iniciar serviço\nParar serviço\nConfiguração\nAjuda\nCondições do serviço\nAdicionar contato\n",
                Device.screen(windows.get(windows.size() - 1)));

        shadowOf(activity).clickMenuItem(R.id.startservice);
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.stopservice);
        // Stop both sends STOPSERVICE and stops the service.
        assertEquals(List.of("STOPSERVICE"), commands());
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(MainPrefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.panicapp.example/botondepanico/index.html", help.getDataString());
        shadowOf(activity).clickMenuItem(R.id.terms);
        assertEquals("Condições do serviço", shadowOf(dialog()).getTitle());
        // The terms dialog follows the language, including its button text.
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(Device.screen(dialog().getWindow().getDecorView()).contains("LIMITAÇÃO DE RESPONSABILIDADE"));
    }

    @Test
    public void settingsScreenAndLanguage() {
        // Languages 1, 2 and 3 give Spanish, English and Portuguese titles. The other keys are
        // only checked to exist.
        String[] titles = {"Idioma", "Language", "Idioma"};
        String[] waits = {"Espera del GPS (segundos)", "GPS wait (seconds)", "Espera do GPS (segundos)"};
        for (int language = 1; language <= 3; language++) {
            prefs().edit().putString("language", "" + language).commit();
            MainPrefs settings = Robolectric.buildActivity(MainPrefs.class).create().get();
            assertEquals(titles[language - 1], settings.findPreference("language").getTitle());
            assertEquals(waits[language - 1], settings.findPreference("gpstimeout").getTitle());
            for (String key : new String[] {"smsinterval", "smstimeout", "powerbuttonenabled"}) {
                assertEquals(key, settings.findPreference(key).getKey());
            }
        }

        prefs().edit().putString("language", "1").commit();
        open(true);
        prefs().edit().putString("language", "2").commit();
        // Pausing and resuming after the stored language changes relabels the open screen.
        controller.pause().resume();
        assertEquals("PANIC", text(112));
        assertEquals("VERSION: 1.0", text(113));
        assertEquals("CONFIG", text(114));
        assertTrue(text(115).startsWith("SMS CONTACTS"));
        prefs().edit().putString("language", "3").commit();
        controller.pause().resume();
        assertEquals("PÂNICO", text(112));
        assertEquals("VERSÃO: 1.0", text(113));
        assertEquals("CONFIGURAÇÃO", text(114));
        assertTrue(text(115).startsWith("CONTATOS DE SMS"));
    }

    private void fromService(String message) {
        // Sends a "Message" extra on MainService's broadcast action, made of a code, "|" and data,
        // then idles so the receiver runs.
        Device.app().sendBroadcast(new Intent(MainService.BROADCAST_ACTION).putExtra("Message", message));
        Device.idle();
    }

    @Test
    public void messagesFromTheService() {
        open(true);
        fromService("1|Lat:-34.603700 Lon:-58.381600");
        // Code 1 shows the data in the configuration label, and code 2 restores the label's own
        // text.
        assertEquals("Lat:-34.603700 Lon:-58.381600", text(114));
        fromService("2|");
        assertEquals("CONFIGURACIÓN", text(114));
        prefs().edit().putBoolean("AlarmReceived", true).putString("UserData", "Ana").commit();
        // Code 3 reads the alarm preferences stored after opening and shows the alarm state, with
        // the user data in opaque red, 0xFFFF0000.
        fromService("3|");
        assertEquals(R.drawable.cancelar, face());
        assertEquals("Ana", text(110));
        assertEquals(View.VISIBLE, activity.findViewById(110).getVisibility());
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(110)).getCurrentTextColor());
    }

    @Test
    public void emptyContactListWarnsOnStartAndResume() {
        String warning = "No hay ningún destinatario de SMS registrado aún. Utilice la opción AGREGAR NUEVO USUARIO.";
        open(true);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // Resetting the toasts means the second check proves that resuming shows the warning
        // again, rather than finding the first toast.
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
    }
}
