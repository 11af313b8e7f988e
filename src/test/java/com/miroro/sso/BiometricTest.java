/*
 * Drives biometric sign-in end to end under Robolectric: a client request carrying the
 * biometricAllowed option, a typed sign-in, the follow-up offer dialog, and the shadow
 * BiometricPrompt reporting success, failure or cancellation. The helpers all work through the
 * main looper, and idle() drains the work that dialog clicks and prompt results post, so the state
 * is settled before each assertion. After each flow the tests read BiometricPrefs to see what was
 * stored. sessionEnds() wipes the saved account so that the next request has to go through the
 * login screen again.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miroro.sso.app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.AuthServer;
import standin.ClientApp;

public class BiometricTest extends HostTest {
    /**
     * Reads and writes the same preferences the app uses, so each test can both inspect and preset
     * the biometric state through it.
     */
    private final BiometricPrefs prefs = new BiometricPrefs();

    @Before
    public void setUp() {
        // Declares fingerprint hardware on the shadow package manager before every test, so the
        // biometric paths run against a device that reports the feature.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    private static Bundle biometricAllowed() {
        Bundle options = new Bundle();
        options.putBoolean("biometricAllowed", true);
        return options;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including callbacks posted by dialog buttons
        // and by the shadow prompt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog clickLatestAlert(int button) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks first and then idles, so whatever the click handler posts has run before the
        // caller inspects the result.
        alert.getButton(button).performClick();
        idle();
        return alert;
    }

    /** The saved session has run out, so the next request shows the login screen again. */
    private void sessionEnds() {
        // Clears the whole "WMAccount" file rather than one key; commit() writes synchronously, so
        // the very next request already sees no saved user.
        application.getSharedPreferences("WMAccount", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private WMLoginActivity signInAndAcceptOffer(ClientApp client) throws Exception {
        WMLoginActivity activity = client.request(application, biometricAllowed()).get();
        ClientApp.signIn(activity, "jdoe", "s3cret", "HOMEOFFICE", "");
        // The sign-in answer comes back asynchronously, so the test waits for the offer dialog to
        // exist before clicking it.
        assertTrue(ClientApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // The dialog that was clicked is confirmed as the offer by its title, so a different alert
        // cannot pass as accepted.
        assertEquals("Biometric sign-in", shadowOf(offer).getTitle().toString());
        return activity;
    }

    @Test
    public void storedCredentialsSignTheUserInOnTheNextRequestWithoutTyping() throws Exception {
        ClientApp first = new ClientApp();
        WMLoginActivity activity = signInAndAcceptOffer(first);
        // Success on the enrolment prompt finishes the activity and records opt-in, while
        // biometricPref stays false, which in the third test goes with the settings button being
        // visible.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.isOptIn(application));
        assertFalse(prefs.isBiometricPref(application));

        sessionEnds();
        ClientApp next = new ClientApp();
        // With the session wiped, the new request reaches the activity, but here a successful
        // prompt alone has to produce the reply, without any call to signIn.
        next.request(application, biometricAllowed());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(ClientApp.await(() -> !next.replies.isEmpty()));
        assertEquals("jdoe", next.replies.get(0).getString("userid"));
        // The reply carries the stored user id and a token the server still accepts, which shows
        // that the stored credentials were used for a real login.
        assertTrue(server.isTokenValid(next.replies.get(0).getString("token")));
    }

    @Test
    public void failedOrCancelledPromptStoresNothingAndLeavesTheFormForTyping() throws Exception {
        WMLoginActivity offered = signInAndAcceptOffer(new ClientApp());
        // A single failed attempt leaves the prompt running, so the activity must not finish yet.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertFalse(offered.isFinishing());
        // Cancelling with an error then finishes the activity, and nothing is stored: opt-in stays
        // false and the saved username is the empty string.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        idle();
        assertTrue(offered.isFinishing());
        assertFalse(prefs.isOptIn(application));
        assertEquals("", prefs.getUsername(application));

        // Forces opt-in with no credentials stored, to check that cancelling the prompt on the
        // next request falls back to an empty, editable form.
        prefs.setOptIn(true, application);
        sessionEnds();
        ClientApp next = new ClientApp();
        WMLoginActivity form = next.request(application, biometricAllowed()).get();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        // A condition that never holds turns this into a fixed wait, giving any late reply time to
        // arrive before the test asserts that none did.
        ClientApp.await(() -> false, 1000);
        assertFalse(form.isFinishing());
        assertTrue(next.replies.isEmpty());
        assertEquals("", ((EditText) form.findViewById(R.id.userid)).getText().toString());
    }

    @Test
    public void clearingHidesTheSettingsButtonAndTheNextLoginOffersAgain() throws Exception {
        // Starts from biometricPref false, the state in which the settings button is shown.
        prefs.setBiometricPref(false, application);
        WMLoginActivity activity = new ClientApp().request(application, biometricAllowed()).get();
        View settings = activity.findViewById(R.id.settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        idle();
        // Confirming the clear dialog hides the settings button and sets biometricPref to true, so
        // that value goes with credentials cleared and the offer enabled again.
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, settings.getVisibility());
        assertTrue(prefs.isBiometricPref(application));

        ClientApp.signIn(activity, "jdoe", "s3cret", "HOMEOFFICE", "");
        // The next typed sign-in brings the offer dialog back, found by its title once the answer
        // arrives.
        assertTrue(ClientApp.await(() -> "Biometric sign-in".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
    }
}
