/*
 * Builds a one-screen panic-button activity entirely in code, keeps a list of SMS contacts in the
 * default SharedPreferences, and talks to MainService in two ways: it starts the service with a
 * 'Command' extra, and it listens for the service's 'com.talmenia.botondepanico.displayevent'
 * broadcasts. onCreate reads the screen metrics, preferences and stored contacts, then builds
 * views with fixed ids: 110 alert text, 112 panic button, 113 version, 114 settings link, 115
 * add-contact link, and 120 upward for contacts. It starts the service if it is not already
 * running. Pressing the panic button starts a once-a-second Timer whose ticks are posted to the
 * main thread; it counts down from 5 and then sends PANIC, unless the button is pressed again
 * first. onResume and the receiver re-read the alarm flags from preferences and redraw the button,
 * and GetText supplies the localized labels in one of three languages chosen by the 'language'
 * preference.
 */
package com.talmenia.botondepanico;

import Library.Strings;
import Library.Systems;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Every UI reference is looked up again by numeric id through findViewById, so the ids set in
 * onCreate and AddContact must stay unique and must match the ids used in the lookups elsewhere in
 * the class.
 */
public class MainActivity extends Activity {

    private static final String TAG = "BotonDePanico";

    /**
     * Filled in onCreate before any view is sized; the dpToPixels helpers multiply its width or
     * height, so they would return 0 if called before that.
     */
    private DisplayMetrics pvclsMetrics = new DisplayMetrics();

    /**
     * True while a countdown is running. When the count reaches zero, the tick runnable sends
     * PANIC only if this is still true, so clearing it with a second press cancels the send.
     */
    private boolean pvbooCancelSMS = false;
    /**
     * Copies of the 'Alarm' and 'AlarmReceived' preference booleans, reloaded in onResume and on
     * receiver command 3. While either one is true, the panic button acts as a stop-alarm button.
     */
    private boolean pvbooAlarmActivated = false;
    private boolean pvbooAlarmReceived = false;
    /**
     * Busy flag checked in the timer task, so a tick is skipped while the previous one is still
     * flagged as inside refreshGauge.
     */
    private boolean pvbooSegundoTask = false;
    /**
     * Expected to be 1, 2 or 3, parsed from the 'language' preference; it picks the branch in
     * GetText and the menu resource in onCreateOptionsMenu. Any other value gives empty texts and
     * no menu items.
     */
    private int pvintLanguage = 1;
    /**
     * Seconds left in the countdown; reset to 5 by each press that starts one, and decremented
     * once per tick after being shown.
     */
    private int pvintWait = 5;
    /**
     * Id of the contact view last tapped, saved so that the dialog buttons, which run later, can
     * find the same view again.
     */
    private int pvintViewID = 0;
    /**
     * Next view id for a contact entry. It starts at 120 and grows by one per entry drawn, so
     * removed entries leave gaps whose ids are not reused.
     */
    private int pvintContactIndex = 120;

    private AdView pvobjAdView = null;

    /**
     * Timer for the countdown, or null when none has been started or the last one has ended. It is
     * cancelled and replaced on each new countdown, cancelled when a countdown ends, and cancelled
     * in onDestroy.
     */
    private Timer pvtrmSegundo = null;
    private TimerTask pvtrmSegundoTask = null;

    /**
     * Request code passed to startActivityForResult when the contact picker is opened.
     */
    private static final int CONTACT_PICKER_RESULT = 0;
    /**
     * Contact id and display name from the last picker result, kept in fields so the number-choice
     * dialog callback can pass them on to AddContact.
     */
    private String pvstrID = "";
    private String pvstrName = "";

    /**
     * Text of the 'UserData' preference, shown in red under the button when an alarm has been
     * received.
     */
    private String pvstrUserData = "";

    /**
     * Request code and permission list used in onCreate; the whole list is requested whenever any
     * one of these permissions is not yet granted.
     */
    private static final int PERMISSION_ALL = 1;
    private String[] PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_MOCK_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.VIBRATE",
            "android.permission.READ_CONTACTS",
            "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS",
            "android.permission.READ_SMS",
            "android.permission.WRITE_SMS",
            "android.permission.RECEIVE_BOOT_COMPLETED"
    };

    /**
     * Set to this activity near the end of onCreate. The listeners and dialogs that use it rely on
     * onCreate having reached that point.
     */
    private Context pvobjContext = null;
    /**
     * Created together with the activity, so it posts to the main thread. The countdown timer uses
     * it to change views, which must not be changed from the Timer thread.
     */
    private final Handler pvobjHandler = new Handler();
    /**
     * Stored contacts; each element is an inner array [contact id, display name, phone number].
     * After every change the list is saved as JSON text under the 'Contacts' preference.
     */
    private JSONArray pvobjContactData = new JSONArray();
    /**
     * Vertical list inside the scroll view, holding the ad, the fixed views and one entry per
     * contact. AddContact appends to it and the unlink action removes views from it.
     */
    private LinearLayout pvobjLinearLayout = null;
    private LinearLayout pvobjScreenLayout = null;
    private ScrollView pvobjScrollView = null;

    /**
     * When the service runs, the panic button has three states. With an alarm active or received,
     * a press sends STOPALARM and restores the button. During a countdown, a press clears
     * pvbooCancelSMS so the next tick cancels. Otherwise a press starts a five-second countdown.
     * When the service is not running, a press only shows a toast.
     */
    private final View.OnClickListener btnGaugeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                boolean lcbooIsServiceRunning = isMyServiceRunning();
                if (lcbooIsServiceRunning) {
                    Button lcobjGauge = (Button) findViewById(112);
                    TextView lcobjAlertInfoLink = (TextView) findViewById(110);
                    // The alarm state is checked before the countdown state, so while an alarm is
                    // set a press always stops it.
                    if (pvbooAlarmActivated || pvbooAlarmReceived) {
                        BroadCastToService("STOPALARM");

                        // The local flags are cleared at once; onResume or receiver command 3
                        // later reload them from preferences.
                        pvbooAlarmActivated = false;
                        pvbooAlarmReceived = false;

                        lcobjGauge.setBackgroundResource(R.drawable.sign);
                        lcobjGauge.setText(GetText(112));
                        lcobjAlertInfoLink.setVisibility(View.GONE);
                        lcobjAlertInfoLink.setText("");
                    } else {
                        // A press during a countdown only clears the flag. The timer keeps
                        // running, and its next tick sees the flag false and restores the normal
                        // button.
                        if (pvbooCancelSMS == true) {
                            pvbooCancelSMS = false;
                        } else {
                            // Start of a countdown: the button shows the cancel image with no text
                            // until the first tick writes the number.
                            lcobjGauge.setBackgroundResource(R.drawable.cancelar);
                            lcobjGauge.setText("");
                            pvintWait = 5;
                            pvbooCancelSMS = true;

                            // Any earlier timer is cancelled so that two timers never drive the
                            // same countdown.
                            if (pvtrmSegundo != null) {
                                pvtrmSegundo.cancel();
                            }
                            pvtrmSegundo = new Timer("TimerSegundo");
                            pvtrmSegundoTask = new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // The timer thread never touches views itself;
                                        // refreshGauge posts pvobjRunnable to the main thread.
                                        if (pvbooSegundoTask == false) {
                                            pvbooSegundoTask = true;
                                            refreshGauge();
                                            pvbooSegundoTask = false;
                                        }
                                    } catch (Exception er) {
                                        Log.e(TAG, "pvtrmSegundoTask run " + er.toString());
                                    }
                                }
                            };

                            // The first tick comes after one second, then one every second. With
                            // pvintWait at 5, the ticks show 5, 4, 3, 2 and 1, and the sixth tick,
                            // about six seconds after the press, sends PANIC.
                            pvtrmSegundo.schedule(pvtrmSegundoTask, 1000, 1000);
                        }
                    }
                } else {
                    // This toast text is fixed in Spanish; it does not go through GetText.
                    MessageBox("El servicio no se está ejecutando.");
                }
            } catch (Exception er) {
                Log.e(TAG, "btnGaugeOnClick " + er.toString());
                MessageBox("Error " + er.toString());
            }
        }
    };

    /**
     * Opens the activity's options menu from the settings link (id 114).
     */
    private final View.OnClickListener btnOpcionesOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openOptionsMenu();
            } catch (Exception er) {
                Log.e(TAG, "btnOpcionesOnClick " + er.toString());
            }
        }
    };

    /**
     * Opens the contact picker from the add-contact link. The new View passed in is not read by
     * doLaunchContactPicker.
     */
    private final View.OnClickListener btnContactosOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                doLaunchContactPicker(new View(pvobjContext));
            } catch (Exception er) {
                Log.e(TAG, "btnContactosOnClick " + er.toString());
            }
        }
    };

    /**
     * Tapping a stored contact opens a dialog with three choices: unlink removes the contact,
     * request position asks the service about that contact's number, and cancel does nothing. The
     * view id is stored in pvintViewID because the button callbacks run after this method has
     * returned.
     */
    private final View.OnClickListener btnContactDataOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                pvintViewID = v.getId();
                AlertDialog.Builder lcmsgAlert = new AlertDialog.Builder(pvobjContext);
                // The message ends with the contact name as shown on the view, which is the stored
                // name in upper case, followed by the closing quote.
                lcmsgAlert.setTitle(GetText(190))
                        .setMessage(GetText(191) + ((TextView) findViewById(pvintViewID)).getText().toString() + "' ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(GetText(198), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    View lcobjView = findViewById(pvintViewID);
                                    // The tag holds 'contactId:phone'. Only the first colon splits
                                    // it, so anything after it, including further colons, counts
                                    // as the phone number.
                                    String lcstrViewTAG = (String) lcobjView.getTag();
                                    int lcintIndex = lcstrViewTAG.indexOf(":");
                                    if (lcintIndex >= 0) {
                                        String lcstrID = lcstrViewTAG.substring(0, lcintIndex);
                                        String lcstrPhoneNumber = lcstrViewTAG.substring(lcintIndex + 1);
                                        JSONArray lcobjNewContactData = new JSONArray();
                                        JSONArray lcobjContactData;

                                        // Rebuilds the list without every entry whose id and phone
                                        // both match. Duplicates of the same pair all go at once,
                                        // while the same contact with another number stays.
                                        for (int lcintI = 0; lcintI < pvobjContactData.length(); lcintI++) {
                                            lcobjContactData = (JSONArray) pvobjContactData.get(lcintI);
                                            if (lcobjContactData.getString(0).equals(lcstrID)) {
                                                if (lcobjContactData.getString(2).equals(lcstrPhoneNumber)) {
                                                    continue;
                                                }
                                            }
                                            lcobjNewContactData.put(lcobjContactData);
                                        }

                                        // The filtered list replaces the old one and is saved at
                                        // once with commit, so a restart shows the same contacts.
                                        pvobjContactData = lcobjNewContactData;

                                        SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
                                        Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
                                        lcclsSharedPreferencesEditor.putString("Contacts", pvobjContactData.toString());
                                        lcclsSharedPreferencesEditor.commit();
                                        // The view is removed only after the data is saved. Its id
                                        // is not handed out again, because pvintContactIndex only
                                        // grows.
                                        pvobjLinearLayout.removeView(lcobjView);
                                        Log.v(TAG, "Remove Contact " + pvintViewID);
                                    } else {
                                        // A tag with no colon leaves both the list and the screen
                                        // unchanged.
                                        Log.v(TAG, "Can not remove JSONArray index.");
                                    }
                                } catch (Exception er) {
                                    Log.e(TAG, "DialogInterface OnClick " + er.toString());
                                }
                            }
                        })
                        .setNeutralButton(GetText(199), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    View lcobjView = findViewById(pvintViewID);
                                    String lcstrViewTAG = (String) lcobjView.getTag();
                                    int lcintIndex = lcstrViewTAG.indexOf(":");
                                    if (lcintIndex >= 0) {
                                        // Sends 'REQUESTGPSPOS|phone' to the service, using the
                                        // part of the tag after the first colon.
                                        BroadCastToService("REQUESTGPSPOS|" + lcstrViewTAG.substring(lcintIndex + 1));
                                    }
                                } catch (Exception er) {
                                    Log.e(TAG, "DialogInterface OnClick " + er.toString());
                                }
                            }
                        })
                        .setNegativeButton(GetText(200), null)
                        .show();
            } catch (Exception er) {
                Log.e(TAG, "btnContactosOnClick " + er.toString());
            }
        }
    };

    /**
     * Runs on the main thread once per timer tick. While time remains and the countdown is still
     * wanted, it shows the remaining seconds in a large font and counts down. Otherwise it stops
     * the timer, resets the font, and either sends PANIC (countdown finished) or restores the
     * normal button (countdown cancelled), then clears pvbooCancelSMS.
     */
    final Runnable pvobjRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                TextView lcobjGauge = (TextView) findViewById(112);
                if (pvintWait > 0 && pvbooCancelSMS == true) {
                    // While counting, the font is 15% of the longer screen side; on a 1080x1920
                    // screen that is (int)(1920*0.15) = 288 px.
                    lcobjGauge.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.15));
                    lcobjGauge.setText("" + pvintWait);
                    // The decrement comes after the number is shown, so 1 is the last number
                    // displayed and the tick after it reaches the end branch.
                    pvintWait = pvintWait - 1;
                } else {
                    lcobjGauge.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.05));
                    // The timer is stopped in both end cases, so no more ticks arrive after PANIC
                    // or after a cancel.
                    if (pvtrmSegundo != null) {
                        pvtrmSegundo.cancel();
                        pvtrmSegundo = null;
                    }
                    if (pvbooCancelSMS == true) {
                        BroadCastToService("PANIC");
                        // After PANIC the button keeps the cancel image and no text, instead of
                        // going back to the label.
                        lcobjGauge.setBackgroundResource(R.drawable.cancelar);
                        lcobjGauge.setText("");
                    } else {
                        lcobjGauge.setBackgroundResource(R.drawable.sign);
                        lcobjGauge.setText(GetText(112));
                    }
                    pvbooCancelSMS = false;
                }
            } catch (Exception er) {
                Log.e(TAG, "pvobjRunnable " + er.toString());
            }
        }
    };

    /**
     * Receives service messages on the displayevent action. The 'Message' extra is read with the
     * Strings helpers, using the '|' separator, position 1 as the command number and position 2 as
     * its data. Command 1 shows the data as HTML in the settings link, 2 restores that link's own
     * label, and 3 reloads the alarm flags from preferences and redraws the button. Any other
     * number is only logged.
     */
    private BroadcastReceiver ReceiveBroadcastFromService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String lcstrMessage = intent.getStringExtra("Message");
                int lcintCommand = Strings.SYSVALINT32(Strings.SYSSTRPARSE(lcstrMessage, "|", 1));
                String lcstrData = Strings.SYSSTRPARSE(lcstrMessage, "|", 2);

                Log.v(TAG, "ReceiveBroadcastFromService(" + lcintCommand + ") " + lcstrData);

                TextView lcobjOpcionesLink;

                switch (lcintCommand) {
                    case 1:
                        lcobjOpcionesLink = (TextView) findViewById(114);
                        // The data is rendered as HTML in place of the settings label and stays
                        // there until command 2 or SetActivityTexts replaces it.
                        lcobjOpcionesLink.setText(Html.fromHtml(lcstrData));
                        break;
                    case 2:
                        lcobjOpcionesLink = (TextView) findViewById(114);
                        lcobjOpcionesLink.setText(Html.fromHtml(GetText(114)));
                        break;
                    case 3:
                        // Same redraw as in onResume. With an alarm set, the button shows the
                        // cancel image, plus the user data text when an alarm was received. With
                        // no alarm and the service running, the normal label returns. With no
                        // alarm and no service, the button is left as it is.
                        boolean lcbooIsServiceRunning = isMyServiceRunning();

                        Button lcobjGauge = (Button) findViewById(112);
                        TextView lcobjAlertInfoLink = (TextView) findViewById(110);

                        SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pvobjContext);
                        pvbooAlarmActivated = lcclsSharedPreferences.getBoolean("Alarm", false);
                        pvbooAlarmReceived = lcclsSharedPreferences.getBoolean("AlarmReceived", false);
                        pvstrUserData = lcclsSharedPreferences.getString("UserData", "");

                        if (pvbooAlarmActivated || pvbooAlarmReceived) {
                            lcobjGauge.setBackgroundResource(R.drawable.cancelar);
                            lcobjGauge.setText("");

                            if (pvbooAlarmReceived) {
                                lcobjAlertInfoLink.setVisibility(View.VISIBLE);
                                lcobjAlertInfoLink.setText(pvstrUserData);
                            }
                        } else if (lcbooIsServiceRunning) {
                            lcobjGauge.setBackgroundResource(R.drawable.sign);
                            lcobjGauge.setText(GetText(112));

                            if (!pvbooAlarmReceived) {
                                lcobjAlertInfoLink.setVisibility(View.GONE);
                                lcobjAlertInfoLink.setText("");
                            }
                        }
                        break;
                }
            } catch (Exception er) {
                Log.e(TAG, "ReceiveBroadcastFromService onReceive " + er.toString());
                // Errors here are shown in a toast as well as logged.
                MessageBox("Error " + er.toString());
            }
        }
    };

    /**
     * Sets up state and the whole view tree in code, then requests permissions, registers the
     * receiver and starts the service. Any exception is logged and skips every step after the one
     * that failed, including registering the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Metrics are read first because every size below comes from dpToPixelsRelativeBigger.
            getWindowManager().getDefaultDisplay().getMetrics(pvclsMetrics);
            Log.v(TAG, pvclsMetrics.widthPixels + " " + pvclsMetrics.heightPixels + " " + pvclsMetrics.density);

            SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing 'Contacts' key gives an empty list through the '[]' default.
            pvobjContactData = new JSONArray(lcclsSharedPreferences.getString("Contacts", "[]"));
            // 'language' is stored as a string. A non-numeric value makes parseInt throw, and the
            // catch at the end then skips all the remaining setup.
            pvintLanguage = Integer.parseInt(lcclsSharedPreferences.getString("language", "1"));
            Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
            // Defaults are written only when a key is missing or empty, so stored values are kept:
            // 30 for gpstimeout, 5 for smsinterval and 3 for smstimeout.
            if (lcclsSharedPreferences.getString("gpstimeout", "").equals("")) {
                lcclsSharedPreferencesEditor.putString("gpstimeout", "30");
            }
            if (lcclsSharedPreferences.getString("smsinterval", "").equals("")) {
                lcclsSharedPreferencesEditor.putString("smsinterval", "5");
            }
            if (lcclsSharedPreferences.getString("smstimeout", "").equals("")) {
                lcclsSharedPreferencesEditor.putString("smstimeout", "3");
            }
            lcclsSharedPreferencesEditor.commit();

            pvobjLinearLayout = new LinearLayout(this);
            pvobjLinearLayout.setBackgroundColor(Color.BLACK);
            pvobjLinearLayout.setVerticalScrollBarEnabled(true);
            pvobjLinearLayout.setOrientation(LinearLayout.VERTICAL);
            pvobjLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // Banner ad at the top of the list; its ad request is built here but loaded only after
            // the whole tree is assembled.
            pvobjAdView = new AdView(this);

            pvobjAdView.setAdSize(AdSize.SMART_BANNER);
            pvobjAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest.Builder lcclsAdRequest = new AdRequest.Builder();
            // Marks the emulator as a test device for ad requests.
            lcclsAdRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            pvobjLinearLayout.addView(pvobjAdView);

            //Button Boton de Panico
            Button lcobjGauge = new Button(this);
            lcobjGauge.setBackgroundResource(R.drawable.sign);
            lcobjGauge.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.05));
            lcobjGauge.setText(GetText(112));
            lcobjGauge.setTypeface(null, Typeface.BOLD);
            lcobjGauge.setId(112);
            lcobjGauge.setOnClickListener(btnGaugeOnClick);
            lcobjGauge.setGravity(Gravity.CENTER);
            // Square button, 30% of the longer screen side on each edge: 576 px on a 1080x1920
            // screen.
            lcobjGauge.setLayoutParams(new LinearLayout.LayoutParams(dpToPixelsRelativeBigger(0.30), dpToPixelsRelativeBigger(0.30)));
            pvobjLinearLayout.addView(lcobjGauge);

            //Version
            TextView lcobjVersion = new TextView(this);
            lcobjVersion.setTypeface(null, Typeface.BOLD);
            lcobjVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
            lcobjVersion.setHeight(dpToPixelsRelativeBigger(0.08));
            lcobjVersion.setGravity(Gravity.CENTER);
            lcobjVersion.setId(113);
            lcobjVersion.setTextColor(Color.GRAY);
            lcobjVersion.setText(GetText(113));
            pvobjLinearLayout.addView(lcobjVersion);

            //Alert Information
            TextView lcobjAlertInfoLink = new TextView(this);
            lcobjAlertInfoLink.setTypeface(null, Typeface.BOLD);
            lcobjAlertInfoLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
            lcobjAlertInfoLink.setHeight(dpToPixelsRelativeBigger(0.14));
            lcobjAlertInfoLink.setGravity(Gravity.CENTER);
            lcobjAlertInfoLink.setId(110);
            lcobjAlertInfoLink.setOnClickListener(null);
            lcobjAlertInfoLink.setTextColor(Color.RED);
            // Hidden at start; onResume and receiver command 3 show it with the user data text
            // when an alarm has been received.
            lcobjAlertInfoLink.setVisibility(View.GONE);
            lcobjAlertInfoLink.setText("");
            pvobjLinearLayout.addView(lcobjAlertInfoLink);

            //Button Opciones
            TextView lcobjOpcionesLink = new TextView(this);
            lcobjOpcionesLink.setTypeface(null, Typeface.BOLD);
            lcobjOpcionesLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
            lcobjOpcionesLink.setHeight(dpToPixelsRelativeBigger(0.08));
            lcobjOpcionesLink.setGravity(Gravity.CENTER);
            lcobjOpcionesLink.setId(114);
            lcobjOpcionesLink.setOnClickListener(btnOpcionesOnClick);
            lcobjOpcionesLink.setTextColor(Color.BLUE);
            lcobjOpcionesLink.setText(Html.fromHtml(GetText(114)));
            pvobjLinearLayout.addView(lcobjOpcionesLink);

            //Button Contactos
            TextView lcobjContactLink = new TextView(this);
            lcobjContactLink.setTypeface(null, Typeface.BOLD);
            lcobjContactLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
            lcobjContactLink.setHeight(dpToPixelsRelativeBigger(0.14));
            lcobjContactLink.setGravity(Gravity.CENTER);
            lcobjContactLink.setId(115);
            lcobjContactLink.setOnClickListener(btnContactosOnClick);
            lcobjContactLink.setTextColor(Color.GRAY);
            lcobjContactLink.setText(Html.fromHtml(GetText(115)));
            pvobjLinearLayout.addView(lcobjContactLink);

            // Adds one underlined, upper-case name per stored contact, tagged 'id:phone' so the
            // tap dialog can find the matching entry in pvobjContactData. Their ids run from 120
            // in list order.
            JSONArray lcobjContactData;
            for (int lcintI = 0; lcintI < pvobjContactData.length(); lcintI++) {
                lcobjContactData = (JSONArray) pvobjContactData.get(lcintI);
                TextView lcobjContactInfo = new TextView(this);
                lcobjContactInfo.setTypeface(null, Typeface.BOLD);
                lcobjContactInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
                lcobjContactInfo.setHeight(dpToPixelsRelativeBigger(0.08));
                lcobjContactInfo.setGravity(Gravity.CENTER);
                lcobjContactInfo.setId(pvintContactIndex);
                lcobjContactInfo.setOnClickListener(btnContactDataOnClick);
                lcobjContactInfo.setTextColor(Color.BLUE);
                lcobjContactInfo.setText(Html.fromHtml("<u>" + lcobjContactData.getString(1).toUpperCase() + "</u>"));
                lcobjContactInfo.setTag(lcobjContactData.getString(0) + ":" + lcobjContactData.getString(2));
                pvobjLinearLayout.addView(lcobjContactInfo);
                pvintContactIndex += 1;
            }

            // The list goes inside a ScrollView, which goes inside a full-size outer layout that
            // becomes the content view.
            pvobjScrollView = new ScrollView(this);
            pvobjScrollView.addView(pvobjLinearLayout);

            pvobjScreenLayout = new LinearLayout(this);
            pvobjScreenLayout.setOrientation(LinearLayout.VERTICAL);
            pvobjScreenLayout.setBackgroundColor(Color.BLACK);
            pvobjScreenLayout.addView(pvobjScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            pvobjAdView.loadAd(lcclsAdRequest.build());

            // Set only here, after the views exist; the add-contact link and the contact tap
            // dialog use it.
            pvobjContext = this;

            // Asks the system to dismiss the keyguard when this window is shown.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            setContentView(pvobjScreenLayout);

            // All listed permissions are requested together when any single one is missing.
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }

            // Registered here and unregistered in onDestroy, so service messages are handled only
            // while this activity exists.
            registerReceiver(ReceiveBroadcastFromService, new IntentFilter("com.talmenia.botondepanico.displayevent"));

            // Starts MainService only when the running-services list does not already contain it.
            if (isMyServiceRunning() == false) {
                Log.v(TAG, "Iniciando servicio...");
                startService(new Intent(this, MainService.class));
            }

            Log.v(TAG, "onCreate.");
        } catch (Exception er) {
            Log.e(TAG, "onCreate " + er.toString());
        }
    }

    /**
     * Pauses the ad view along with the activity; onResume resumes it.
     */
    @Override
    public void onPause() {
        pvobjAdView.pause();
        super.onPause();
        Log.v(TAG, "onPause.");
    }

    /**
     * Runs on every return to the screen. It shows the terms dialog until the terms are accepted,
     * reloads the alarm flags, user data and language from preferences, and refreshes the labels
     * in the chosen language. It then redraws the button state, warns when no contacts are stored,
     * and sends POWERBUTTON to the service.
     */
    @Override
    public void onResume() {
        try {
            // The service state is checked once, before the redraw, and that single answer is used
            // below.
            boolean lcbooIsServiceRunning = isMyServiceRunning();

            // Until 'Accept' is saved as true, the terms dialog appears on every resume; declining
            // it closes the activity.
            if (LoadAccept() == false) {
                Continuar();
            }

            pvobjAdView.resume();

            Button lcobjGauge = (Button) findViewById(112);
            TextView lcobjAlertInfoLink = (TextView) findViewById(110);

            SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            pvbooAlarmActivated = lcclsSharedPreferences.getBoolean("Alarm", false);
            pvbooAlarmReceived = lcclsSharedPreferences.getBoolean("AlarmReceived", false);
            pvstrUserData = lcclsSharedPreferences.getString("UserData", "");
            // Reloading the language here lets a changed 'language' preference take effect when
            // the user comes back to this screen.
            pvintLanguage = Integer.parseInt(lcclsSharedPreferences.getString("language", "1"));

            SetActivityTexts();

            // Alarm set or received: cancel image, and the received case also shows the user data
            // in red. No alarm with the service running: normal label and hidden alert text. No
            // alarm and no service: the button keeps its current look.
            if (pvbooAlarmActivated || pvbooAlarmReceived) {
                lcobjGauge.setBackgroundResource(R.drawable.cancelar);
                lcobjGauge.setText("");

                if (pvbooAlarmReceived) {
                    lcobjAlertInfoLink.setVisibility(View.VISIBLE);
                    lcobjAlertInfoLink.setText(pvstrUserData);
                }
            } else if (lcbooIsServiceRunning) {
                lcobjGauge.setBackgroundResource(R.drawable.sign);
                lcobjGauge.setText(GetText(112));

                if (!pvbooAlarmReceived) {
                    lcobjAlertInfoLink.setVisibility(View.GONE);
                    lcobjAlertInfoLink.setText("");
                }
            }

            if (pvobjContactData.length() == 0) {
                MessageBox(GetText(196));
            }

            // Sent on every resume. When the service is down, BroadCastToService shows the 'not
            // running' toast instead.
            BroadCastToService("POWERBUTTON");

            super.onResume();

            Log.v(TAG, "onResume.");
        } catch (Exception er) {
            Log.e(TAG, "onResume " + er.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The power key is consumed here and in onKeyDown, so the activity does not pass it on; all
     * other keys take the default path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks one of three menu resources by language. Any other value leaves the menu empty, but it
     * is still shown because true is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (pvintLanguage) {
            case 1:
                getMenuInflater().inflate(R.menu.main1, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.main2, menu);
                break;
            case 3:
                getMenuInflater().inflate(R.menu.main3, menu);
                break;
        }

        return true;
    }

    /**
     * Every path returns true, including unknown items and caught failures.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            TextView lcobjGauge;
            Intent lcclsIntent = new Intent(Intent.ACTION_VIEW);
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.startservice:
                    Log.v(TAG, "Start Button.");

                    // Start resets the button's font and label before starting the service; the
                    // contact warning repeats the one from onResume.
                    lcobjGauge = (TextView) findViewById(112);
                    lcobjGauge.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.05));
                    lcobjGauge.setText(GetText(112));

                    startService(new Intent(this, MainService.class));

                    if (pvobjContactData.length() == 0) {
                        MessageBox(GetText(196));
                    }

                    return true;
                case R.id.stopservice:
                    Log.v(TAG, "Stop Button.");

                    lcobjGauge = (TextView) findViewById(112);
                    lcobjGauge.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.05));
                    lcobjGauge.setText(GetText(112));

                    // STOPSERVICE is first delivered to the running service, and only then is the
                    // service stopped.
                    BroadCastToService("STOPSERVICE");

                    stopService(new Intent(this, MainService.class));
                    return true;
                case R.id.settings:
                    startActivity(new Intent(this, MainPrefs.class));
                    return true;
                case R.id.help:
                    // Opens the help page in whichever app handles ACTION_VIEW for that address.
                    lcclsIntent.setData(Uri.parse("http://www.panicapp.example/botondepanico/index.html"));
                    startActivity(lcclsIntent);
                    return true;
                case R.id.terms:
                    Condiciones();
                    return true;
                case R.id.addcontact:
                    // Same contact picker as the add-contact link.
                    doLaunchContactPicker(new View(pvobjContext));
                return true;
            }
        } catch (Exception er) {
            Log.e(TAG, "onOptionsItemSelected " + er.toString());
        }

        return true;
    }

    /**
     * Releases the ad, the receiver and any running countdown timer before the superclass call.
     * Failures are logged and also shown in a toast.
     */
    @Override
    public void onDestroy() {
        try {
            pvobjAdView.destroy();

            unregisterReceiver(ReceiveBroadcastFromService);

            // Cancelling the timer here stops ticks that would otherwise post updates to a
            // destroyed activity.
            if (pvtrmSegundo != null) {
                pvtrmSegundo.cancel();
                pvtrmSegundo = null;
            }

            if (pvobjAdView != null) {
                pvobjAdView.destroy();
            }

            Log.v(TAG, "OnDestroy.");
        } catch (Exception er) {
            Log.e(TAG, "onDestroy " + er.toString());
            MessageBox(er.getClass().getName() + " " + er.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Despite the name, these take a fraction of the screen, not density-independent pixels: 0.5
     * on a 1080-pixel-wide screen gives 540.
     */
    public int dpToPixelsW(double dp) {
        return (int) (pvclsMetrics.widthPixels * dp);
    }

    /**
     * Same idea for height: 0.1 of a 1920-pixel-high screen gives 192.
     */
    public int dpToPixelsH(double dp) {
        return (int) (pvclsMetrics.heightPixels * dp);
    }

    /**
     * Scales by whichever side is longer, so sizes stay the same in portrait and landscape. For
     * example, 0.04 of 1920 is 76.8, which the int cast cuts to 76.
     */
    public int dpToPixelsRelativeBigger(double dp) {
        if (pvclsMetrics.widthPixels > pvclsMetrics.heightPixels) {
            return (int) (pvclsMetrics.widthPixels * dp);
        } else {
            return (int) (pvclsMetrics.heightPixels * dp);
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context or a null array
     * counts as all granted, and an empty array also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the system contact list; the chosen contact comes back in onActivityResult. The view
     * argument is not read.
     */
    public void doLaunchContactPicker(View view) {
        try {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        } catch (Exception er) {
            Log.e(TAG, "doLaunchContactPicker " + er.toString());
        }
    }

    /**
     * Handles the picker result without checking the request code. For a chosen contact, it reads
     * all phone rows for the contact's id and takes the name from the first row. It then lists the
     * numbers as 'type: number' so the user can pick one, which is added unless the same id and
     * number are already stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_CANCELED) {
                MessageBox("Operación cancelada por el usuario.");
            } else {
                Uri lcuriResult = data.getData();
                // The last path segment of the returned contact URI is used as the contact id in
                // the phone query.
                pvstrID = lcuriResult.getLastPathSegment();

                Cursor lccurCursor = getContentResolver().query(Phone.CONTENT_URI,
                        null, Phone.CONTACT_ID + " = ? ", new String[]{pvstrID},
                        null);

                int lcintPhoneIdx = lccurCursor.getColumnIndex(Phone.DATA);
                int lcintPhoneType = lccurCursor.getColumnIndex(Phone.TYPE);
                int lcintNameIdx = lccurCursor.getColumnIndex(Phone.DISPLAY_NAME);

                // With no phone rows, a toast says so and nothing is added.
                if (lccurCursor.getCount() > 0) {
                    CharSequence[] numbers = new CharSequence[lccurCursor.getCount()];

                    int i = 0;
                    if (lccurCursor.moveToFirst()) {
                        // The display name comes from the first phone row and is used for every
                        // number of that contact.
                        pvstrName = lccurCursor.getString(lcintNameIdx);

                        while (!lccurCursor.isAfterLast()) {
                            String lcstrType = (String) Phone.getTypeLabel(getResources(),
                                    lccurCursor.getInt(lcintPhoneType), "");
                            // Entries look like 'Mobile: 12345'; with the empty default label the
                            // entry becomes ': 12345'.
                            String lcstrNumber = lcstrType + ": " + lccurCursor.getString(lcintPhoneIdx);

                            numbers[i++] = lcstrNumber;
                            lccurCursor.moveToNext();
                        }

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(this);
                        builder.setTitle("Teléfonos del Contacto");
                        builder.setItems(numbers, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                try {
                                    String lcstrNumber = (String) numbers[item];
                                    int lcintIndex = lcstrNumber.indexOf(":");
                                    // Cuts up to the first colon and the space after it. For
                                    // 'Mobile: 12345' the colon is at index 6 and substring(8)
                                    // gives '12345'; for ': 12345' it is at index 0 and
                                    // substring(2) gives the same number.
                                    lcstrNumber = lcstrNumber.substring(lcintIndex + 2);

                                    // A repeat of the same contact id and number is skipped
                                    // without any message.
                                    if (ContactExists(pvstrID, lcstrNumber) == false) {
                                        AddContact(pvstrID, pvstrName, lcstrNumber);
                                    }
                                } catch (Exception er) {
                                    Log.e(TAG, "DialogInterface onClick " + er.toString());
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setOwnerActivity(this);
                        alert.show();
                    } else {
                        MessageBox("No hay ningún número telefónico registrado para el contacto.");
                    }
                } else {
                    MessageBox("No hay ningún número telefónico registrado para el contacto.");
                }
                // The cursor is closed right after the dialog is built; the dialog only reads the
                // numbers array, not the cursor.
                lccurCursor.close();
            }
        } catch (Exception er) {
            Log.e(TAG, "onActivityResult " + er.toString());
        }
    }

    /**
     * Appends [id, name, phone] to the stored list, saves it at once, and adds a matching tappable
     * entry at the end of the screen list with the next view id. The entry is built the same way
     * as in onCreate, so it behaves the same when tapped or unlinked.
     */
    private void AddContact(String vlstrID, String vlstrName, String vlstrPhoneNumber) {
        try {

            pvobjContactData.put(new JSONArray().put(String.valueOf(vlstrID)).put(String.valueOf(vlstrName)).put(String.valueOf(vlstrPhoneNumber)));

            SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
            lcclsSharedPreferencesEditor.putString("Contacts", pvobjContactData.toString());
            lcclsSharedPreferencesEditor.commit();

            TextView lcobjContactInfo = new TextView(this);
            lcobjContactInfo.setTypeface(null, Typeface.BOLD);
            lcobjContactInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPixelsRelativeBigger(0.04));
            lcobjContactInfo.setHeight(dpToPixelsRelativeBigger(0.08));
            lcobjContactInfo.setGravity(Gravity.CENTER);
            lcobjContactInfo.setId(pvintContactIndex);
            lcobjContactInfo.setOnClickListener(btnContactDataOnClick);
            lcobjContactInfo.setTextColor(Color.BLUE);
            lcobjContactInfo.setText(Html.fromHtml("<u>" + vlstrName.toUpperCase() + "</u>"));
            lcobjContactInfo.setTag(vlstrID + ":" + vlstrPhoneNumber);
            pvobjLinearLayout.addView(lcobjContactInfo);
            pvintContactIndex += 1;

            Log.v(TAG, "Add Contact ID=" + vlstrID + ", Name=" + vlstrName + ", Phone=" + vlstrPhoneNumber);
        } catch (Exception er) {
            Log.e(TAG, "AddContact " + er.toString());
        }
    }

    /**
     * Delivers a command to MainService as the 'Command' extra of a startService intent, which
     * reaches the already running service instead of creating a new one. When the service is not
     * running, it shows the localized 'not running' toast and sends nothing.
     */
    private void BroadCastToService(String vlstrMessage) {
        try {
            if (isMyServiceRunning()) {
                Intent lcclsIntent = new Intent(this, MainService.class);
                lcclsIntent.putExtra("Command", vlstrMessage);
                startService(lcclsIntent);
            } else {
                MessageBox(GetText(195));
            }
        } catch (Exception er) {
            Log.e(TAG, "BroadCastToService " + er.toString());
        }
    }

    /**
     * Scans the running services for the MainService class name; any failure reads as not running.
     */
    private boolean isMyServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.talmenia.botondepanico.MainService".equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception er) {
            Log.e(TAG, "isMyServiceRunning " + er.toString());
        }

        return false;
    }

    /**
     * Long toast used for the activity's user messages.
     */
    private void MessageBox(String vlstrMessage) {
        Toast.makeText(this, vlstrMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Called on the Timer thread; posting moves the view update onto the main thread.
     */
    private void refreshGauge() {
        try {
            pvobjHandler.post(pvobjRunnable);
        } catch (Exception er) {
            Log.e(TAG, "refreshGauge " + er.toString());
        }
    }

    // Returns the text with the given id in the selected language.
    private String GetText(int vlintResID) {
        // Unknown ids, and languages outside 1 to 3, return the empty string set here.
        String lcstrResponse = "";

        try {
            // Ids 112 to 115 match the fixed view ids; 190 to 200 are dialog and toast texts, and
            // 197 is the full terms text.
            switch (vlintResID) {
                case 200:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Cancelar";
                            break;
                        case 2:
                            lcstrResponse = "Cancel";
                            break;
                        case 3:
                            lcstrResponse = "Cancelar";
                            break;
                    }
                    break;
                case 198:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Desvincular";
                            break;
                        case 2:
                            lcstrResponse = "Unlink";
                            break;
                        case 3:
                            lcstrResponse = "Desvincular";
                            break;
                    }
                    break;
                case 199:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Solicitar posición";
                            break;
                        case 2:
                            lcstrResponse = "Request position";
                            break;
                        case 3:
                            lcstrResponse = "Pedido de posição";
                            break;
                    }
                    break;
                case 112:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "PÁNICO";
                            break;
                        case 2:
                            lcstrResponse = "PANIC";
                            break;
                        case 3:
                            lcstrResponse = "PÂNICO";
                            break;
                    }
                    break;
                case 113:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "VERSIÓN: " + Systems.getVersionName(this);
                            break;
                        case 2:
                            lcstrResponse = "VERSION: " + Systems.getVersionName(this);
                            break;
                        case 3:
                            lcstrResponse = "VERSÃO: " + Systems.getVersionName(this);
                            break;
                    }
                    break;
                case 115:
                    switch (pvintLanguage) {
                        case 1:
                            // Contains HTML tags, so callers pass it through Html.fromHtml.
                            lcstrResponse = "CONTACTOS DE SMS<br />HAGA CLICK <font color='blue'><u>AQUÍ</u></font> PARA AGREGAR<br />UN NUEVO USUARIO";
                            break;
                        case 2:
                            lcstrResponse = "SMS CONTACTS<br />CLICK <font color='blue'><u>HERE</u></font> TO ADD<br />A NEW USER";
                            break;
                        case 3:
                            lcstrResponse = "CONTATOS DE SMS<br />CLIQUE <font color='blue'><u>AQUI</u></font> PARA ADICIONAR<br />UM NOVO USUÁRIO";
                            break;
                    }
                    break;
                case 190:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Contacto";
                            break;
                        case 2:
                            lcstrResponse = "Contact";
                            break;
                        case 3:
                            lcstrResponse = "Contato";
                            break;
                    }
                    break;
                case 191:
                    switch (pvintLanguage) {
                        case 1:
                            // Ends with an opening quote; the contact dialog appends the name and
                            // the closing quote with the question mark.
                            lcstrResponse = "Que acción deseas realizar sobre el contacto '";
                            break;
                        case 2:
                            lcstrResponse = "What action you want to perform on the contact '";
                            break;
                        case 3:
                            lcstrResponse = "Que ação você deseja executar no contato '";
                            break;
                    }
                    break;
                case 114:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "<u>CONFIGURACIÓN</u>";
                            break;
                        case 2:
                            lcstrResponse = "<u>CONFIG</u>";
                            break;
                        case 3:
                            lcstrResponse = "<u>CONFIGURAÇÃO</u>";
                            break;
                    }
                    break;
                case 195:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "El servicio no se está ejecutando.";
                            break;
                        case 2:
                            lcstrResponse = "The service is not running.";
                            break;
                        case 3:
                            lcstrResponse = "O serviço não está executando.";
                            break;
                    }
                    break;
                case 196:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "No hay ningún destinatario de SMS registrado aún. Utilice la opción AGREGAR NUEVO USUARIO.";
                            break;
                        case 2:
                            lcstrResponse = "There are no SMS users registered yet. Use ADD NEW USER option.";
                            break;
                        case 3:
                            lcstrResponse = "Não ha nenhum usuario SMS registrado. Use a opção AGREGAR NOVO USUÁRIO.";
                            break;
                    }
                    break;
                case 192:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Condiciones del servicio";
                            break;
                        case 2:
                            lcstrResponse = "Terms of service";
                            break;
                        case 3:
                            lcstrResponse = "Condições do serviço";
                            break;
                    }
                    break;
                case 193:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "Sí";
                            break;
                        case 2:
                            lcstrResponse = "Yes";
                            break;
                        case 3:
                            lcstrResponse = "Sim";
                            break;
                    }
                    break;
                case 194:
                    switch (pvintLanguage) {
                        case 1:
                            lcstrResponse = "No";
                            break;
                        case 2:
                            lcstrResponse = "No";
                            break;
                        case 3:
                            lcstrResponse = "Não";
                            break;
                    }
                    break;
                case 197:
                    switch (pvintLanguage) {
                        case 1:
                            // Plain text with CRLF paragraph breaks; Condiciones and Continuar
                            // show it with setText, not as HTML.
                            lcstrResponse = "LIMITACIÓN DE RESPONSABILIDAD Y GARANTÍA";
                            lcstrResponse += "\r\n\r\n" + "EL DESARROLLADOR PROPORCIONA EL SERVICIO Y EL CONTENIDO INCLUIDO EN EL MISMO PARA SU USO 'COMO ES' Y 'SEGÚN DISPONIBILIDAD'. NO pueden ser personalizados para satisfacer las necesidades de cada usuario. RECHAZA TODAS LAS GARANTÍAS Y REPRESENTACIONES, EXPRESAS O IMPLÍCITAS, CON RESPECTO AL SERVICIO, INCLUYENDO, SIN LIMITACIÓN, LAS GARANTÍAS DE COMERCIALIZACIÓN E IDONEIDAD PARA UN PROPÓSITO PARTICULAR, características, calidad, NO INFRACCIÓN, TÍTULO, COMPATIBILIDAD, rendimiento, seguridad O EXACTITUD.";
                            lcstrResponse += "\r\n\r\n" + "Además y sin excepción a la cláusula anterior, el desarrollador renuncia a cualquier garantía.";
                            lcstrResponse += "\r\n\r\n" + "Usted reconoce y acepta que usted asume toda la responsabilidad única y exclusiva para el uso del servicio y que el uso del servicio es bajo su propio riesgo. Usted reconoce que deben observar todas las leyes de tránsito, mientras use del Servicio.";
                            lcstrResponse += "\r\n\r\n" + "El desarrollador hace esfuerzos para ofrecerle una alta calidad y un servicio satisfactorio. Sin embargo, no se garantiza que el servicio funcionará de manera ininterrumpida o sin errores, o que siempre estará disponible o libre de todos los componentes dañinos, o que es seguro, protegido del acceso no autorizado a las computadoras de el desarrollador, inmune a daños y perjuicios, libre de fallas, errores o fallas, incluyendo, pero no limitado a fallas de hardware, fallos de software y fallos de software de comunicación, propiedad de el desarrollador o cualquiera de sus colaboradores.";
                            lcstrResponse += "\r\n\r\n" + "El desarrollador, NO SE HARÁ RESPONSABLE DE NINGÚN DAÑO DIRECTO, INDIRECTO, INCIDENTAL O CONSECUENTE, O CUALQUIER OTRO DAÑO Y PÉRDIDA (INCLUYENDO LA PÉRDIDA DE DATOS) costos, gastos y pagos, ya sea en agravio, CONTRACTUAL O DE CUALQUIER OTRA FORMA DE RESPONSABILIDAD, DERIVADOS DE O EN CONEXION CON EL USO, O DE LA IMPOSIBILIDAD DE USO DEL SERVICIO O DE CUALQUIER FALLO, ERROR, o deterioro en las FUNCION DEL SERVICIO, O POR CUALQUIER TIPO DE ERROR, O error cometido por el desarrollador o persona que actúe en SU NOMBRE, O DE SU CONFIANZA EN EL CONTENIDO DEL SERVICIO, INCLUYENDO, SIN LIMITACIÓN, EL CONTENIDO SON ORIGINARIOS DE TERCEROS, O POR CUALQUIER TIPO DE COMUNICACIÓN CON EL SERVICIO, O CON OTROS USUARIOS EN O A TRAVÉS DEL SERVICIO O DE CUALQUIER negación o cancelación de su cuenta de usuario o de la retención, supresión, COMUNICACIÓN Y CUALQUIER OTRO USO O LA PÉRDIDA DE SU CONTENIDO EN EL SERVICIO. EN CUALQUIER CASO, SU ÚNICA SE LIMITA A corregir tales errores, o mal funcionamiento, y a la luz de las circunstancias pertinentes.";
                            lcstrResponse += "\r\n\r\n" + "Además y sin excepción a la cláusula anterior, el desarrollador no será responsable por ningún tipo de responsabilidad que se derive de su confianza en, o en conexión con el uso del contenido de la información comercial publicado en el Servicio. Dicha información puede ser presentada en los audios del servicio (tales como las indicaciones para la ubicación de los establecimientos, sus ofertas comerciales, etc) o de otra manera.";
                            lcstrResponse += "\r\n\r\n" + "La aplicación consume datos de internet al enviar la posición del usuario.";
                            lcstrResponse += "\r\n\r\n" + "EL DESARROLLADOR NO ES RESPONSABLE POR CUALQUIER DEMORA EN LA ENTREGA DEL SMS POR PARTE DEL OPERADOR CELULAR.";
                            lcstrResponse += "\r\n\r\n" + "Acepta la recepción de correos con novedades del producto.";
                            break;
                        case 2:
                            lcstrResponse = "LIMITATION OF LIABILITY AND WARRANTY";
                            lcstrResponse += "\r\n\r\n" + "THE DEVELOPER PROVIDES THE SERVICE AND THE CONTENT INCLUDED THEREIN FOR USE 'AS IS' AND 'AS AVAILABLE'. NO can be customized to meet the needs of each user. DISCLAIMS ALL WARRANTIES AND REPRESENTATIONS, EXPRESS OR IMPLIED, WITH RESPECT TO THE SERVICE, INCLUDING WITHOUT LIMITATION WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE, features, quality, NONINFRINGEMENT, TITLE, COMPATIBILITY, performance, security OR ACCURACY.";
                            lcstrResponse += "\r\n\r\n" + "In addition and without exception to the preceding clause, the developer disclaims any warranty.";
                            lcstrResponse += "\r\n\r\n" + "You acknowledge and agree that you assume full and exclusive responsibility for service use and that use of the service is at your own risk. You acknowledge that should observe all traffic laws while using the Service.";
                            lcstrResponse += "\r\n\r\n" + "The developer makes efforts to provide a high quality and satisfactory service. However, there is no guarantee that the service will operate uninterrupted or error free, or that is always available and free of all harmful components, or that it is safe, protected from unauthorized access to computers of the developer, immune to damage and damage, free of faults, errors and failures, including but not limited to hardware failures, software failures and software failures of communication, owned by the developer or any of its employees.";
                            lcstrResponse += "\r\n\r\n" + "The developer, NOT BE LIABLE FOR ANY DIRECT , INDIRECT , INCIDENTAL OR CONSEQUENTIAL DAMAGES, OR ANY OTHER DAMAGES AND LOSS ( INCLUDING LOSS OF DATA), costs, expenses and payments, whether in tort , CONTRACT OR ANY OTHER FORM OF LIABILITY , ARISING FROM OR IN CONNECTION WITH THE USE oR INABILITY TO USE tHE SERVICE OR ANY FAILURE , ERROR , or deterioration in FUNCTION OF THE SERVICE, oR ANY ERRORS oR mistake made by the developer or person acting in YOUR NAME, oR YOUR RELIANCE ON THE CONTENT OF THE SERVICE, INCLUDING , WITHOUT LIMITATION, THE CONTENT ORIGINATING IN THIRD PARTIES OR fOR ANY COMMUNICATION WITH THE SERVICE, OR WITH OTHER USERS oN OR THROUGH THE SERVICE OR ANY denial or cancellation of your user account or retention , deletion, COMMUNICATION AND ANY OTHER USE oR LOSS OF CONTENT oN THE SERVICE . IN ANY EVENT, YOUR SOLE LIMITED TO correct such errors or malfunctions, and in light of the relevant circumstances.";
                            lcstrResponse += "\r\n\r\n" + "In addition and without exception to the preceding clause, the developer is not responsible for any liability arising from your reliance on, or in connection with the use of commercial information content posted on the Service. This information can be presented in the audio of the service (such as indications for the location of establishments, commercial offers, etc.) or otherwise.";
                            lcstrResponse += "\r\n\r\n" + "The application consumes data from Internet to send the user's position.";
                            lcstrResponse += "\r\n\r\n" + "THE DEVELOPER IS NOT RESPONSIBLE FOR ANY DELAY IN DELIVERY OF SMS BY CELLULAR OPERATOR.<br /><br />";
                            lcstrResponse += "\r\n\r\n" + "Accepts receiving emails with product news.";
                            break;
                        case 3:
                            lcstrResponse = "LIMITAÇÃO DE RESPONSABILIDADE E GARANTIA";
                            lcstrResponse += "\r\n\r\n" + "O desenvolvedor fornece o serviço eo CONTEÚDO INCLUÍDO PARA USO 'como' e 'conforme disponível' NÃO pode ser personalizada para atender às necessidades de cada usuário. TODAS AS GARANTIAS E REPRESENTAÇÕES, EXPRESSA OU IMPLÍCITA, COM RESPEITO AO SERVIÇO, INCLUINDO, SEM LIMITAÇÃO, GARANTIAS DE COMERCIALIZAÇÃO E ADEQUAÇÃO A UM DETERMINADO FIM, características, qualidade, LEGALIDADE, TÍTULO, desempenho, compatibilidade, segurança e precisão.";
                            lcstrResponse += "\r\n\r\n" + "Além disso, e sem exceção à cláusula anterior, o desenvolvedor se exime de qualquer garantia.";
                            lcstrResponse += "\r\n\r\n" + "Você reconhece e concorda que assumir a responsabilidade plena e exclusiva para uso do serviço e que o uso do serviço é por sua conta e risco. Você reconhece que deve observar todas as leis de trânsito durante a utilização do serviço.";
                            lcstrResponse += "\r\n\r\n" + "O desenvolvedor faz esforços para proporcionar uma alta qualidade e serviço satisfatório. No entanto, não há garantia de que o serviço irá operar ininterrupta ou sem erros, ou que está sempre disponível e livre de todos os componentes prejudiciais, ou que ele é seguro, protegido contra acesso não autorizado a computadores do desenvolvedor, imune a danos e danos, livre de defeitos, erros e falhas, incluindo mas não limitado a falhas de hardware, falhas de software e falhas de software de comunicação, pertencentes ao desenvolvedor ou a qualquer de seus empregados.";
                            lcstrResponse += "\r\n\r\n" + "O desenvolvedor, NÃO SERÁ RESPONSÁVEL POR QUAISQUER DANOS DIRETOS, INDIRETOS incidentais ou conseqüentes, OU QUAISQUER OUTROS DANOS E PERDAS (INCLUINDO PERDA DE DADOS ) , custos, despesas e pagamentos, seja em prejuízo , contrato ou qualquer outra forma de passivo , DECORRENTES DE oU EM LIGAÇÃO COM o USO OU IMPOSSIBILIDADE DE UTILIZAÇÃO DO SERVIÇO OU qualquer falha, erro ou deterioração da função do serviço , ou quaisquer erros ou erro cometido pelo desenvolvedor ou pessoa agindo em seu nome, ou SUA CONFIANÇA NO CONTEÚDO DO SERVIÇO, INCLUINDO, SEM LIMITAÇÃO , O CONTEÚDO dE ORIGEM dE TERCEIROS oU POR QUALQUER COMUNICAÇÃO COM O SERVIÇO , oU COM OUTROS USUÁRIOS no ou através do Serviço ou qualquer negação ou cancelamento de sua conta de usuário ou a retenção , exclusão, de comunicação e qualquer outro uso ou perda de conteúdo no serviço. Em qualquer caso, SEU ÚNICO LIMITADA AO corrigir tais erros ou falhas, e à luz das circunstâncias relevantes .";
                            lcstrResponse += "\r\n\r\n" + "Além disso, e sem exceção à cláusula anterior, o desenvolvedor não é responsável por qualquer responsabilidade decorrente da sua dependência, ou em conexão com o uso do conteúdo da informação comercial postado no Serviço. Esta informação pode ser apresentada no áudio do serviço (por exemplo, indicações para a localização de estabelecimentos, ofertas comerciais, etc), ou de outra forma.";
                            lcstrResponse += "\r\n\r\n" + "A aplicação consome dados de Internet para enviar a posição do usuário.";
                            lcstrResponse += "\r\n\r\n" + "O DESENVOLVEDOR NÃO SERÁ RESPONSÁVEL POR QUAISQUER DEMORA NA ENTREGA DO SMS POR PARTE DO OPERADOR CELULAR.<br /><br />";
                            lcstrResponse += "\r\n\r\n" + "Aceita receber e-mails com notícias produto.";
                            break;
                    }
                    break;
            }
        } catch (Exception er) {
            // On any failure an empty string is returned.
            Log.e(TAG, "GetText " + er.toString());
            return "";
        }

        return lcstrResponse;
    }

    /**
     * Stores the terms answer under 'Accept'. Only a stored true stops the terms dialog from
     * appearing on later resumes.
     */
    private void SaveAccept(boolean vlbooAccept) {
        try {
            SharedPreferences lcclsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Editor lcclsSharedPreferencesEditor = lcclsSharedPreferences.edit();
            lcclsSharedPreferencesEditor.putBoolean("Accept", vlbooAccept);
            lcclsSharedPreferencesEditor.commit();
        } catch (Exception er) {
            Log.e(TAG, "SaveAccept " + er.toString());
        }
    }

    /**
     * Re-applies the localized labels to the four fixed views after a language change. Contact
     * entries and the alert text are left untouched.
     */
    private void SetActivityTexts() {
        try {
            Button lcobjGauge = (Button) findViewById(112);
            lcobjGauge.setText(GetText(112));

            TextView lcobjVersion = (TextView) findViewById(113);
            lcobjVersion.setText(GetText(113));

            TextView lcobjOpcionesLink = (TextView) findViewById(114);
            lcobjOpcionesLink.setText(Html.fromHtml(GetText(114)));

            TextView lcobjContactLink = (TextView) findViewById(115);
            lcobjContactLink.setText(Html.fromHtml(GetText(115)));
        } catch (Exception er) {
            Log.e(TAG, "SetActivityTexts " + er.toString());
        }
    }

    /**
     * Returns false when the key is missing or reading fails, so the terms dialog keeps appearing
     * until an acceptance is saved.
     */
    private boolean LoadAccept() {
        boolean lcbooResp = false;

        try {
            lcbooResp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Accept", false);
        } catch (Exception er) {
            Log.e(TAG, "LoadAccept " + er.toString());
        }

        return lcbooResp;
    }

    /**
     * True only when one stored entry matches both the id and the number, so the same contact with
     * another number counts as new.
     */
    private boolean ContactExists(String vlstrID, String vlstrPhoneNumber) {
        boolean lcbooResp = false;

        try {
            JSONArray lcobjContactData;
            for (int lcintI = 0; lcintI < pvobjContactData.length(); lcintI++) {
                lcobjContactData = (JSONArray) pvobjContactData.get(lcintI);
                if (lcobjContactData.getString(0).equals(vlstrID)) {
                    if (lcobjContactData.getString(2).equals(vlstrPhoneNumber)) {
                        return true;
                    }
                }
            }
        } catch (Exception er) {
            Log.e(TAG, "ContactExists " + er.toString());
        }

        return lcbooResp;
    }

    /**
     * Shows the terms read-only from the menu; OK only closes the dialog and saves nothing.
     */
    private void Condiciones() {
        try {
            ScrollView lcobjView = new ScrollView(getApplicationContext());
            TextView lcobjText = new TextView(getApplicationContext());
            lcobjText.setText(GetText(197));
            lcobjText.setTextColor(Color.BLACK);
            lcobjText.setTextSize(13);
            lcobjView.addView(lcobjText);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(GetText(192))
                    .setCancelable(false)
                    .setView(lcobjView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (Exception er) {
            Log.e(TAG, "Condiciones " + er.toString());
        }
    }

    /**
     * Shows the terms with Yes and No buttons, and the dialog cannot be dismissed with back or
     * outside taps. Yes saves acceptance; No saves refusal and closes the activity.
     */
    private void Continuar() {
        try {
            ScrollView lcobjView = new ScrollView(getApplicationContext());
            TextView lcobjText = new TextView(getApplicationContext());
            lcobjText.setText(GetText(197));
            lcobjText.setTextColor(Color.BLACK);
            lcobjText.setTextSize(13);
            lcobjView.addView(lcobjText);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(GetText(192))
                    .setCancelable(false)
                    .setView(lcobjView)
                    .setPositiveButton(GetText(193), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SaveAccept(true);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(GetText(194), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SaveAccept(false);
                            finish();
                        }
                    })
                    .show();
        } catch (Exception er) {
            Log.e(TAG, "Continuar " + er.toString());
        }
    }
}
