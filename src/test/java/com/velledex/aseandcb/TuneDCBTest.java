/*
 * Drives the TuneDCB purchase flow under Robolectric. Each test starts ExampleGameActivity, points
 * the static TuneDCB.SERVER_URL at a fresh BillingServer on loopback and sets the SIM's subscriber
 * id through the shadow TelephonyManager. It then calls game.buy and reads the form, popup or
 * result text that appears. The await helpers pump the main looper until no ProgressDialog is
 * showing and the wanted view is there, so no assertion reads the screen while a request is
 * pending. Registration is seeded or checked through the "TunetalkData" SharedPreferences, and
 * pinSentTo supplies the PIN a subscriber would get by SMS.
 */
package com.velledex.aseandcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import billing.BillingServer;
import com.velledex.aseandcb.example.ExampleGameActivity;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TuneDCBTest {
    /**
     * SIM is the subscriber id set before every test and expected in the prefs after registration.
     * MSISDN is the one subscriber the server knows, added with the name and IC that the
     * registration tests type.
     */
    static final String SIM = "502195512345678", MSISDN = "60123456789";
    static final String PIN_INSTRUCTION = "Please input your PIN below";
    ExampleGameActivity game;
    BillingServer server;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through onCreate, so its result TextView exists before any
        // purchase.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        server = new BillingServer();
        server.addApp("app1", "secret1", "Space Race");
        server.addSubscriber(MSISDN, "Ali bin Abu", "900101015555");
        // SERVER_URL is static, so every test must set it again; each new server binds a different
        // free port.
        TuneDCB.SERVER_URL = server.url();
        setSim(SIM);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and threads before the next test.
        server.stop();
    }

    @Test
    public void unreachableServerGivesFailedConnect() throws Exception {
        // Binding port 0 and closing the socket when the try ends leaves a port that nothing
        // listens on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            TuneDCB.SERVER_URL = "http://127.0.0.1:" + socket.getLocalPort();
        }
        game.buy("100", "ITEM", "app1", "secret1");
        assertEquals("Error! | Failed Connect to server!", awaitPopup());
    }

    @Test
    public void startShowsTheAppNameAndPriceOrRefusesAnUnknownApp() {
        game.buy("100", "ITEM", "app1", "secret1");
        Dialog details = awaitForm();
        // The title joins the item with the app name the server holds for app1; the trailing
        // spaces are part of the expected text.
        assertEquals("ITEM (Space Race)    ", text(details, 1));
        // The amount "100" is in sen, so it is shown as RM 1.00.
        assertEquals("RM 1.00", text(details, 2));
        // View 3 stays hidden on the details form; it is shown, with the PIN instruction, only on
        // the PIN form.
        assertEquals(View.GONE, details.findViewById(3).getVisibility());

        // The server finds no app for this id and secret pair, and the test expects that as the
        // invalid ForestID popup.
        game.buy("100", "ITEM", "app1", "wrong");
        assertEquals("Service Unavailable | Invalid ForestID and ForestKey", awaitPopup());
    }

    @Test
    public void simOfAnotherOperatorOrNoSimIsRefused() {
        // A subscriber id with another prefix must be refused before any form opens.
        setSim("502161234567890");
        game.buy("100", "ITEM", "app1", "secret1");
        assertEquals("Service not Available | This service is for TuneTalk user only.", awaitPopup());

        // A null subscriber id is how the test presents a phone with no SIM.
        setSim(null);
        game.buy("100", "ITEM", "app1", "secret1");
        assertEquals("No SIM detected | Please insert SIM Card.", awaitPopup());
    }

    @Test
    public void registrationNeedsEveryFieldAndAValidSubscriber() {
        game.buy("100", "ITEM", "app1", "secret1");
        Dialog details = awaitForm();
        // With the name left empty, the test expects a toast and no request, so the same form
        // stays open for the next fill.
        fill(details, MSISDN, "900101015555", "");
        details.findViewById(8).performClick();
        assertEquals("Please fill all the form", ShadowToast.getTextOfLatestToast());

        // This name does not match the server's record for MSISDN, so ValidateMSISDN answers
        // invalid.
        fill(details, MSISDN, "900101015555", "Someone Else");
        details.findViewById(8).performClick();
        assertEquals("Error | Sorry, you are not a valid user. Please try again.", awaitPopup());

        game.buy("100", "ITEM", "app1", "secret1");
        details = awaitForm();
        fill(details, MSISDN, "900101015555", "Ali bin Abu");
        details.findViewById(8).performClick();
        // A valid registration leads straight to the PIN form, which is recognised by the
        // instruction in view 3.
        assertEquals(PIN_INSTRUCTION, text(awaitForm(), 3));
        // Registration must store the flag, the number and the SIM's id; the returning-subscriber
        // tests seed these same keys directly.
        SharedPreferences data = game.getSharedPreferences("TunetalkData", Context.MODE_PRIVATE);
        assertEquals("1", data.getString("registered", null));
        assertEquals(MSISDN, data.getString("msisdn", null));
        assertEquals(SIM, data.getString("imsi", null));
    }

    @Test
    public void returningSubscriberGoesToThePinUnlessTheSimChanged() {
        // Prefs whose imsi matches the current SIM skip registration.
        registered(MSISDN, SIM);
        game.buy("100", "ITEM", "app1", "secret1");
        assertEquals(PIN_INSTRUCTION, text(awaitForm(), 3));

        // A stored imsi that differs from the SIM's id brings back the details form, where view 3
        // is hidden.
        registered(MSISDN, "502195500000001");
        game.buy("100", "ITEM", "app1", "secret1");
        assertEquals(View.GONE, awaitForm().findViewById(3).getVisibility());
    }

    @Test
    public void pinDialogChecksThePin() {
        registered(MSISDN, SIM);
        game.buy("100", "ITEM", "app1", "secret1");
        Dialog pin = awaitForm();
        // Submitting an empty PIN gives a toast and sends no request.
        pin.findViewById(8).performClick();
        assertEquals("Please input the PIN", ShadowToast.getTextOfLatestToast());

        enterPin(pin, "wrong");
        // The double space after the bar is part of the expected message.
        assertEquals("Error |  Sorry, PIN Not Match. Please try again.", awaitPopup());

        game.buy("100", "ITEM", "app1", "secret1");
        // The server's latest PIN is the right one. Charging is not allowed here, so the game gets
        // status unpaid, reference REF1 and the amount.
        enterPin(awaitForm(), server.pinSentTo(MSISDN));
        assertEquals("TuneTalk unpaid REF1 100", awaitResult());
    }

    @Test
    public void resendPinSendsANewPinThatMatchesOrSaysNotSent() {
        registered(MSISDN, SIM);
        game.buy("100", "ITEM", "app1", "secret1");
        Dialog pin = awaitForm();
        // A PIN has already been sent by the time the PIN form opens; it is kept so the resent one
        // can be compared with it.
        String first = server.pinSentTo(MSISDN);
        assertEquals("Resend PIN? | Are you sure want to resend PIN?", resend(pin));
        assertEquals("PIN Sent | You will receive your PIN via SMS shortly.", awaitPopup());
        // The server never repeats the previous PIN for a number, so a resend must change it.
        assertNotEquals(first, server.pinSentTo(MSISDN));
        enterPin(pin, server.pinSentTo(MSISDN));
        assertEquals("TuneTalk unpaid REF1 100", awaitResult());

        // A stored number that has no subscriber on the server makes the PIN request fail.
        registered("60199999999", SIM);
        game.buy("100", "ITEM", "app1", "secret1");
        resend(awaitForm());
        assertEquals("PIN not Send | Sorry, PIN is unable to send.", awaitPopup());
    }

    /** The whole purchase: first use, registration, PIN, charge, result to the game. */
    @Test
    public void wholePurchaseChargesAndReportsToTheGame() {
        // Without this call the server answers every charge unpaid.
        server.allowCharging();
        game.buy("250", "Gold Coins", "app1", "secret1");
        Dialog details = awaitForm();
        fill(details, MSISDN, "900101015555", "Ali bin Abu");
        details.findViewById(8).performClick();
        enterPin(awaitForm(), server.pinSentTo(MSISDN));
        assertEquals("TuneTalk paid REF1 250", awaitResult());
        // Exactly one charge is recorded, carrying the app id, the number, amount 250, status paid
        // and REF1.
        assertEquals("[app1,60123456789,250,paid,REF1]", server.charges.toString());
    }

    @Test
    public void serverPinVerdictChargesOrExplains() {
        registered(MSISDN, SIM);
        // buy returns the TuneDCB, so the test can pass PIN verdicts straight to
        // ProcessCheckPINUser once the PIN form is up.
        TuneDCB dcb = game.buy("100", "ITEM", "app1", "secret1");
        awaitForm();
        // Each verdict other than valid shows its own popup, and the same instance is called again
        // after each one.
        dcb.ProcessCheckPINUser("invalid");
        assertEquals("Error |  Sorry, PIN Not Match. Please try again.", awaitPopup());
        dcb.ProcessCheckPINUser("expired");
        assertEquals("Error |  Sorry, PIN is expired. Please try again.", awaitPopup());
        dcb.ProcessCheckPINUser("notdeliver");
        assertEquals("Error |  Sorry, PIN could Not deliver. Please try again.", awaitPopup());
        // A valid verdict goes on to the charge, which is unpaid here.
        dcb.ProcessCheckPINUser("valid");
        assertEquals("TuneTalk unpaid REF1 100", awaitResult());
    }

    /**
     * Sets what getSubscriberId returns; null stands for no SIM.
     */
    void setSim(String subscriberId) {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(subscriberId);
    }

    /**
     * Writes the keys that registration stores, so buy treats msisdn as registered on imsi.
     * commit() writes before buy is called.
     */
    void registered(String msisdn, String imsi) {
        game.getSharedPreferences("TunetalkData", Context.MODE_PRIVATE).edit()
            .putString("registered", "1").putString("msisdn", msisdn).putString("imsi", imsi).commit();
    }

    /**
     * On the details form, views 4, 5 and 6 take the number, the IC and the name, and view 8
     * submits.
     */
    static void fill(Dialog details, String msisdn, String ic, String name) {
        ((EditText) details.findViewById(4)).setText(msisdn);
        ((EditText) details.findViewById(5)).setText(ic);
        ((EditText) details.findViewById(6)).setText(name);
    }

    /**
     * The PIN form reuses id 6 for the PIN field and id 8 for submit.
     */
    static void enterPin(Dialog pin, String code) {
        ((EditText) pin.findViewById(6)).setText(code);
        pin.findViewById(8).performClick();
    }

    /** Taps "Resend PIN?", returns the question asked, and answers Yes. */
    String resend(Dialog pin) {
        // View 33 opens the resend question, which is read before Yes is pressed.
        pin.findViewById(33).performClick();
        String question = awaitPopup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return question;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is missing.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until no request runs and a details or PIN dialog shows, and returns it. */
    static Dialog awaitForm() {
        // The one-slot array lets the lambda store the dialog, because captured locals must be
        // effectively final.
        Dialog[] form = new Dialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Having view 8 marks a form. The loop keeps the last showing one, so the newest
                // form wins when an older one is still shown.
                if (dialog.isShowing() && dialog.findViewById(8) != null) form[0] = dialog;
            }
            return form[0] != null;
        });
        return form[0];
    }

    /** Waits until no request runs and a popup shows; returns its "title | message". */
    static String awaitPopup() {
        // A ProgressDialog can also be the latest dialog, so only a showing AlertDialog ends the
        // wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The title is read by the appcompat id because the popups are support AlertDialogs.
        return text(popup, android.support.v7.appcompat.R.id.alertTitle) + " | " + text(popup, android.R.id.message);
    }

    String awaitResult() {
        // The content view's only child is the result TextView that ExampleGameActivity sets.
        TextView result = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The text stays empty until AseandcbChargingResult runs.
        await(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    /** Runs the main looper, where the requests' answers arrive, until shown holds with no request running. */
    static void await(BooleanSupplier shown) {
        // fail throws, so the loop ends with a failed test after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idle() runs everything queued on the main looper, including posted answers and
            // dialog changes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets a request running off the main thread make progress between
                // idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so the helpers need no throws clause.
                throw new RuntimeException(e);
            }
        } while (requestRunning() || !shown.getAsBoolean());
    }

    /**
     * A showing ProgressDialog is taken as a request in flight.
     */
    static boolean requestRunning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }
}
