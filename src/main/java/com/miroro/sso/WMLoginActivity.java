/*
 * Presents a sign-in form (user id, password, domain, sub-domain, country, site id), validates it,
 * authenticates on a background thread through authSession and saves the resulting user. After a
 * save it replies to the caller's Messenger, broadcasts a user-changed intent and hands the token
 * to SsoClient. Dropdown contents come from JSON assets, chosen by country and device language and
 * merged with a shared list. If the user has opted in, onCreate shows a biometric prompt whose
 * success fills in stored credentials and signs in. After a password sign-in the user may be
 * offered biometric saving. onResume finishes straight away when a stored user still has a valid
 * session.
 */
package com.miroro.sso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.miroro.assets.JsonAssetLoader;
import com.miroro.assets.JsonAssetReader;
import com.miroro.sso.app.R;
import com.miroro.sso.clock.worker.ClockCheckScheduler;
import com.miroro.sso.headers.DialogHelper;
import com.miroro.sso.model.SsoBroadcast;
import com.miroro.sso.model.User;
import com.miroro.sso.model.UserBundleMapper;
import com.miroro.sso2.SsoClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WMLoginActivity extends FragmentActivity {

    /**
     * Created in onCreate by UserStoreFactory; performs authentication and supplies the error
     * text, environment name, banner colour and the landscape, biometric and clock-check flags
     * read throughout the activity.
     */
    private SsoUserStore authSession;
    AlertDialog dialog;
    private String packageName;
    private Resources resources;
    private EditText useridField, passwordField, siteIdField;
    private Spinner domainSpinner, subDomainSpinner, countrySpinner;
    private FrameLayout progressContainer, bannerLayout;
    private LinearLayout loginForm;
    private ImageView settingsButton;
    private TextView qaTextView;
    /**
     * Set to the current time in milliseconds at the start of every onCreate.
     */
    public static long startTime;

    /**
     * Taken from the launching intent's "com.miroro.sso.REPLY_TO" extra. It receives the user
     * through WMAccountManagerService.replyUser, either after a saved sign-in or when onResume
     * finds a valid session.
     */
    private Messenger replyTo;

    /**
     * Contents of dropdown_lists_shared.json. They are merged into dropdownLists after each load,
     * and on a duplicate key they replace the country- or language-specific entry.
     */
    private Map<String, List<Map<String, String>>> sharedDropdowns = null;
    /**
     * Maps a dropdown name ("domains", "subDomains", "countries") to its rows. Each row is a map
     * holding an "id" used for logic and a "desc" shown in the spinner.
     */
    private Map<String, List<Map<String, String>>> dropdownLists = null;
    private AccountStore userStore = new SharedPrefsAccountStore();
    private BiometricPrefs biometricStore = new BiometricPrefs();

    private String language = Locale.getDefault().getLanguage();

    private Activity activity = this;
    private Context context = this;

    /**
     * Decides which dropdown asset is read. It starts as "us", so the first load in onCreate
     * always reads the US list, and the country spinner listener updates it later.
     */
    String countryCode = "us";

    /**
     * Records whether the US asset or a language asset is loaded. The country listener uses it to
     * reload only when the selection crosses between US and non-US.
     */
    Boolean usDropdownListLoaded = false;

    /**
     * Cursor for the recursive scan in checkInvalidChars. It is set back to 0 when the scan
     * returns, so each call starts from the first entry.
     */
    int invalidCharIndex = 0;

    /**
     * Single-character strings rejected in a user id. checkInvalidChars runs on the lowercased id,
     * so each entry is matched as a substring of that form.
     */
    String[] invalidChars = {
            "\u00e5",
            "\u00e6",
            "\u0101",
            "\u0103",
            "\u0105",
            "\u00e0",
            "\u00e1",
            "\u00e2",
            "\u00e3",
            "\u00e4",
            "\u00e7",
            "\u0107",
            "\u010d",
            "\u010f",
            "\u0111",
            "\u0117",
            "\u0119",
            "\u011b",
            "\u0115",
            "\u0259",
            "\u00e8",
            "\u00e9",
            "\u00ea",
            "\u00eb",
            "\u0113",
            "\u0123",
            "\u011f",
            "\u0131",
            "\u012f",
            "\u012b",
            "\u00ef",
            "\u00ee",
            "\u00ed",
            "\u00ec",
            "\u0137",
            "\u0142",
            "\u013e",
            "\u013c",
            "\u013a",
            "\u0148",
            "\u0146",
            "\u0144",
            "\u00f1",
            "\u207f",
            "\u0153",
            "\u0151",
            "\u00f8",
            "\u00f6",
            "\u00f5",
            "\u00f4",
            "\u00f3",
            "\u00f2",
            "\u0155",
            "\u0159",
            "\u015b",
            "\u0161",
            "\u015f",
            "\u00df",
            "\u00a7",
            "\u0165",
            "\u021b",
            "\u0163",
            "\u0173",
            "\u0171",
            "\u016f",
            "\u016b",
            "\u00fc",
            "\u00fb",
            "\u00fa",
            "\u00f9",
            "\u00fd",
            "\u017a",
            "\u017c",
            "\u017e",
            "\u00b9",
            "\u00b2",
            "\u00b3",
            "\u2074"};

    /**
     * Reset to true at the start of validateFields and cleared by checkInvalidChars when a match
     * is found; nothing else sets it back to true.
     */
    boolean validChars = true;

    /**
     * Wired to taps on the form background in onCreate, so tapping outside a field drops focus and
     * closes the soft keyboard.
     */
    private void onLoginFormClick(View view) {
        view.clearFocus();
        hideKeyboard();
    }

    /**
     * The index found in dropdownLists is used as the spinner position, which holds only because
     * the spinner's adapter was built from that same list. For example, rows [STORE, DC] with id
     * "dc" give index 1.
     */
    private void selectSpinnerItem(Spinner spinner, String dropdown, String id) {
        int index;
        // Linear search on "id", ignoring case. If no entry matches, the selection is left as it
        // is. Throws if the list for this dropdown is absent or an entry has no "id".
        for (index = 0; index < dropdownLists.get(dropdown).size() && !dropdownLists.get(dropdown).get(index).get("id").equalsIgnoreCase(id); index++) ;
        if (index < dropdownLists.get(dropdown).size()) {
            spinner.setSelection(index);
        }
    }

    /**
     * A null spinner or a null list (for example a key missing from the asset) leaves the
     * spinner's current adapter untouched.
     */
    private void populateSpinner(Spinner spinner, List<Map<String, String>> data) {
        if (spinner == null || data == null) {
            return;
        }

        // Each row's "desc" value is shown in the platform's single-line spinner item; "id" stays
        // in the row map for selection and validation.
        SimpleAdapter adapter =
                new SimpleAdapter(this, data, android.R.layout.simple_spinner_item, new String[]{"desc"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Returning true tells SimpleAdapter the binder has set the view, so it skips its own
        // binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                ((TextView) view).setText(textRepresentation);
                return true;
            }
        });

        spinner.setAdapter(adapter);
    }

    /**
     * Builds the list of changed fields by comparing the previous stored user with the one just
     * saved. A domain change is recorded alone and skips the sub-domain and site checks. For DC
     * both sub-domain and site are compared, for STORE only the site, and for other domains
     * neither. The original user's compared fields are dereferenced, so they must be non-null.
     */
    private void notifyUserChanged(User original, User updated) {
        ArrayList<String> changedFields = new ArrayList<>();
        if (original != null) {
            Log.d("WMLoginActivity", "comparing user entries.");
            Log.d("WMLoginActivity", "original " + original);
            Log.d("WMLoginActivity", "updated " + updated);
            if(!original.getUserId().equals(updated.getUserId())) {
                changedFields.add("userid");
            }
            if (!original.getDomain().equals(updated.getDomain())) {
                changedFields.add("domain");
            } else {
                if (updated.getDomain().equals("DC")) {
                    if (!original.getSubDomain().equals(updated.getSubDomain())) {
                        changedFields.add("subDomain");
                    }
                    if(!original.getSiteNbr().equals(updated.getSiteNbr())) {
                        changedFields.add("siteNbr");
                    }
                } else if(updated.getDomain().equals("STORE")) {
                    if(!original.getSiteNbr().equals(updated.getSiteNbr())) {
                        changedFields.add("siteNbr");
                    }
                }
            }
            // A missing previous token counts as a change. Example: same user and domain STORE,
            // site 100 becomes 200, equal tokens, giving ["siteNbr"].
            if(original.getToken() == null || !original.getToken().equals(updated.getToken())) {
                changedFields.add("token");
            }
        }

        // With no previous user the broadcast still goes out, carrying an empty changed-field
        // list. With a previous user it goes out only if at least one field changed.
        if(original == null || changedFields.size() > 0) {
            Intent intent = new Intent(SsoBroadcast.UserChanged.getValue());
            intent.putExtras(UserBundleMapper.toBundle(updated));
            intent.putStringArrayListExtra("com.miroro.sso.CHANGED_FIELDS", changedFields);
            Log.d("WMLoginActivity", "Notifying user changed " + SsoBroadcast.UserChanged.getValue());
            // Only receivers holding the "com.miroro.sso.RECV_USER_CHANGED" permission get this
            // broadcast.
            sendBroadcast(intent, "com.miroro.sso.RECV_USER_CHANGED");
        }
    }

    /**
     * Shows a message with a single OK button; both callbacks are empty, so the button only closes
     * the dialog.
     */
    private void showAlertDialog(String title, String message) {
        DialogHelper.Alert.show(activity, title, message, getString(R.string.ok), new DialogHelper.Callback() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Called by signIn with the username and password already encrypted. Confirming opens the
     * biometric prompt that stores them, and cancelling records an opt-out and closes the
     * activity.
     */
    private void confirmBiometricSave(final String username, final String password, final User user) {
        DialogHelper.Alert.show(activity,
                getString(R.string.biometric_confirmation_prompt_title),
                getString(R.string.bimetric_confirmation_prompt_msg),
                getString(R.string.confirm),
                "Cancel",
                new DialogHelper.Callback() {
                    @Override
                    public void onPositive() {
                        authenticateForBiometricSave(username, password, user);
                    }

                    @Override
                    public void onNegative() {
                        biometricStore.setOptIn(false, context);
                        finish();
                    }
                });
    }

    /**
     * Uses the same asset choice as loadDropdowns but repopulates only the domain spinner, then
     * reselects the domain that was chosen before. A "storepharm" selection is not restored and is
     * left at the new adapter's default. Example: country "ca" with language "fr" reads
     * dropdown_lists.fr.json.
     */
    private void reloadDomainDropdowns(String domain) {
        JsonAssetLoader jsonAssetLoader = new JsonAssetReader();
        sharedDropdowns = jsonAssetLoader.readJsonAsset(this, "dropdown_lists_shared.json");

        if (countryCode.equalsIgnoreCase("us")) {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_list_us.en.json");
            usDropdownListLoaded = true;
        } else {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_lists." + language + ".json");
            usDropdownListLoaded = false;
        }

        // An empty result from the chosen asset falls back to dropdown_lists.json.
        if (dropdownLists.isEmpty()) {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_lists.json");
        }
        dropdownLists.putAll(sharedDropdowns);

        populateSpinner(domainSpinner, dropdownLists.get("domains"));
        if (!domain.equalsIgnoreCase("storepharm")) {
            selectSpinnerItem(domainSpinner, "domains", domain);
        }
    }

    /**
     * Stores the credentials only after the user passes a biometric check. A single failed match
     * leaves the prompt open. An error, or success after the credentials are saved, finishes the
     * activity.
     */
    private void authenticateForBiometricSave(final String username, final String password, final User user) {
        BiometricAuth biometricAuth = new BiometricAuth(context);
        biometricAuth.authenticate(new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                finish();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                biometricStore.setOptIn(true, context);
                // A null site is stored as "", the empty site field it came from.
                biometricStore.saveCredentials(username, password, user.getDomain(), user.getSiteNbr() == null ? "" : String.valueOf(user.getSiteNbr()), user.getCountryCode(), context);
                finish();
            }
        });
    }

    /**
     * Callback for the prompt shown in onCreate. The crypto object is prepared before the prompt
     * so the stored username and password can be decrypted on success. Failure and error do
     * nothing and leave the form for manual entry.
     */
    private BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        final CryptoStore crypto = new KeyStoreCrypto();
        crypto.setContext(context);
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                useridField.setText(crypto.decrypt(biometricStore.getUsername(context)));
                passwordField.setText(crypto.decrypt(biometricStore.getPassword(context)));
                siteIdField.setText(biometricStore.getSiteId(context));
                // Stored domain ids go through the same case-insensitive lookup; the site id is
                // stored unencrypted and set directly.
                selectSpinnerItem(domainSpinner, "domains", biometricStore.getDomain(context));
                // Runs the normal validation and background sign-in with the restored values, so
                // an offline device or bad stored data is handled like manual input.
                signIn();
                Log.d("WMLoginActivity", "BIO AUTH SUCCESS");
            }
        };
    }

    /**
     * Initial load that fills all three spinners. onCreate calls it before attaching the spinner
     * listeners and before loadLastUser, whose lookups need these lists.
     */
    private void loadDropdowns() {
        JsonAssetLoader jsonAssetLoader = new JsonAssetReader();
        sharedDropdowns = jsonAssetLoader.readJsonAsset(this, "dropdown_lists_shared.json");

        if (countryCode.equalsIgnoreCase("us")) {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_list_us.en.json");
            usDropdownListLoaded = true;
        } else {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_lists." + language + ".json");
            usDropdownListLoaded = false;
        }

        if (dropdownLists.isEmpty()) {
            dropdownLists = jsonAssetLoader.readJsonAsset(this, "dropdown_lists.json");
        }
        dropdownLists.putAll(sharedDropdowns);

        populateSpinner(domainSpinner, dropdownLists.get("domains"));
        populateSpinner(subDomainSpinner, dropdownLists.get("subDomains"));
        populateSpinner(countrySpinner, dropdownLists.get("countries"));
    }

    /**
     * Restores the last saved user id, sub-domain, site and country; the password is never
     * restored. Any exception, such as a null user making the first getter throw, is caught and
     * logged, which can leave the form partly filled.
     */
    private void loadLastUser() {
        userStore.loadAccountAsync(new AccountStore.LoadCallback() {
            @Override
            public void onLoaded(User user) {
                try {
                    useridField.setText(user.getUserId());

                    String domain = user.getDomain();
                    if(user.getSubDomain() != null) {
                        selectSpinnerItem(subDomainSpinner, "subDomains", user.getSubDomain());
                    }

                    if(user.getSiteNbr() != null) {
                        siteIdField.setText(user.getSiteNbr().toString());
                    }

                    if(user.getCountryCode() != null) {
                        // Selecting a country can fire the country listener, which may reload the
                        // domain dropdown.
                        selectSpinnerItem(countrySpinner, "countries", user.getCountryCode());
                    }
                } catch (Exception e) {
                    Log.e("WMLoginActivity", "Error while loading last user");
                }
            }

            @Override
            public void onLoadFailed(Throwable t) {
                Log.d("WMLoginActivity", "Error getting user to load last user details");
            }
        });
    }

    /**
     * Validates first and does nothing if validation fails. Field values are read here on the main
     * thread because the background task must not touch views. The form is disabled and the
     * progress overlay shown until the result arrives.
     */
    @SuppressLint("StaticFieldLeak")
    private void signIn() {
        final CryptoStore crypto = new KeyStoreCrypto();
        crypto.setContext(context);

        if (validateFields()) {
            // get values from UI fields
            final String username = useridField.getText().toString();
            final String password = passwordField.getText().toString();
            // The "id" of the selected row, or "" when nothing is selected; the same applies to
            // sub-domain and country.
            final String domain = domainSpinner.getSelectedItem() != null ? (String) ((Map) domainSpinner.getSelectedItem()).get("id") : "";
            final String subDomain = subDomainSpinner.getSelectedItem() != null ? (String) ((Map) subDomainSpinner.getSelectedItem()).get("id") : "";
            final String country = countrySpinner.getSelectedItem() != null ? (String) ((Map) countrySpinner.getSelectedItem()).get("id") : "";
            final String siteId = siteIdField.getText().toString();

            progressContainer.setVisibility(View.VISIBLE);
            disableFields();

            new AsyncTask<Void, Void, User>() {
                private User authenticateInBackground(Void... params) {
                    User updatedUser = new User();
                    updatedUser.setUserId(username);
                    updatedUser.setDomain(domain);
                    updatedUser.setSubDomain(subDomain);
                    updatedUser.setCountryCode(country);
                    // Blank or whitespace site text becomes null. Otherwise Long.parseLong
                    // converts it, for example "0123" to 123, and non-numeric text throws on the
                    // worker thread.
                    updatedUser.setSiteNbr((siteId == null || siteId.trim().equals("")) ? null : Long.parseLong(siteId));

                    // The outcome is read back from updatedUser afterwards (expiry, authentication
                    // state, token), so this call is relied on to record its result on the object
                    // passed in.
                    authSession.authenticate(updatedUser, password);
                    Log.d("WMLoginActivity", "ABC ---- authenticated user; token exipres at " + updatedUser.getExpiresAt());

                    return updatedUser;
                }

                private void handleResult(final User updatedUser) {
                    // A non-empty authentication state marks a failed sign-in. The form is
                    // unlocked, and the error dialog appears only when the device is online.
                    if (!TextUtils.isEmpty(updatedUser.getAuthenticationState())) {
                        progressContainer.setVisibility(View.GONE);
                        String errorString = authSession.getErrorMessage();
                        enableFields();

                        if (isOnline()) {
                            showAlertDialog(resources.getString(resources.getIdentifier("errorTitle", "string", packageName)), errorString);
                        }
                    } else {
                        // On success the previously stored user is loaded before the new one is
                        // saved, so notifyUserChanged can compare the two.
                        userStore.loadAccountAsync(new AccountStore.LoadCallback() {
                            @Override
                            public void onLoaded(final User existingUser) {
                                userStore.saveAccount(updatedUser, new AccountStore.SaveCallback() {
                                    @Override
                                    public void onSaved() {
                                        // The caller is answered first, then the optional
                                        // clock-check setup, the broadcast and the token hand-off
                                        // follow.
                                        WMAccountManagerService.replyUser(replyTo, updatedUser);
                                        // Only clock-checked STORE logins in the US record a
                                        // clock check time and schedule the worker. A null country
                                        // code throws here.
                                        if(authSession.isClockCheckEnabled() && updatedUser.getDomain().equals("STORE") && updatedUser.getCountryCode().equals("US")) {
                                            (new ClockCheckPrefs(context)).setLastClockCheck(new Date(System.currentTimeMillis()));
                                            ClockCheckScheduler.Worker.schedule(context);
                                        }

                                        notifyUserChanged(existingUser, updatedUser);
                                        Log.d("WMLoginActivity", "Setting IAM token in SSO Client");
                                        SsoClient client = new SsoClient(context);
                                        client.setIamToken(updatedUser.getToken(), -1L);

                                        // For an opted-in user whose stored username decrypts to
                                        // the one just entered, the stored credentials are
                                        // rewritten, so a changed password replaces the old one.
                                        if (biometricStore.isOptIn(context)) {
                                            if (username.equals(crypto.decrypt(biometricStore.getUsername(context)))) {
                                                //If biometric credentials are updated, save them
                                                Log.d("WMLoginActivity", "Updating User");
                                                biometricStore.saveCredentials(crypto.encrypt(username), crypto.encrypt(password), domain, siteId, country, context);
                                            }
                                        }

                                        // The biometric offer needs the activity still running,
                                        // biometrics allowed for this session, usable hardware and
                                        // the preference flag set. Clearing the flag right after
                                        // makes it a one-time offer until the settings reset sets
                                        // it again. Otherwise the activity closes here.
                                        if (!((Activity) context).isFinishing() && authSession.isBiometricAllowed() && isBiometricAvailable(context) && biometricStore.isBiometricPref(context)) {
                                            String encryptedUser = crypto.encrypt(username);
                                            String encryptedPass = crypto.encrypt(password);
                                            confirmBiometricSave(encryptedUser, encryptedPass, updatedUser);
                                            biometricStore.setBiometricPref(false, context);
                                        } else {
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onSaveFailed(Throwable t) {
                                        Log.e("WMLoginActivity", "error while saving user", t);
                                        progressContainer.setVisibility(View.GONE);
                                        enableFields();
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Throwable t) {
                                Log.e("WMLoginActivity", "error while getting previous user", t);
                                // An unreadable previous user is taken as none.
                                onLoaded(null);
                            }
                        });
                    }
                }

                // Runs on the worker thread; onPostExecute then delivers the result on the main
                // thread, where handleResult may touch views.
                @Override
                protected User doInBackground(Void... params) {
                    return authenticateInBackground(params);
                }

                @Override
                protected void onPostExecute(User result) {
                    handleResult(result);
                }
            }.execute();
        }
    }

    /**
     * Checks one entry per recursion level and stops at the first entry found, setting validChars
     * to false. For example, a match at invalidChars[2] misses entries 0 and 1, matches on the
     * third call and stops. The depth is at most one more than the array length.
     */
    public void checkInvalidChars(String userId) {
        if (invalidCharIndex < invalidChars.length) {
            if (userId.contains(invalidChars[invalidCharIndex])) {
                validChars = false;
            }
            //Repeat for each char in invalidChars until all are checked or a char is found
            else {
                invalidCharIndex++;
                checkInvalidChars(userId);
            }
        }
        //Reset index after each search
        invalidCharIndex = 0;
    }

    /**
     * Returns true only when BIOMETRIC_WEAK authentication reports BIOMETRIC_SUCCESS; any other
     * status, such as no hardware or nothing enrolled, gives false.
     */
    public boolean isBiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }
        return false;
    }

    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Collects every missing field into one message, then shows at most one of these dialogs:
     * invalid characters, missing fields, or no connection. The result is false whenever the
     * device is offline, even with a complete form. Example: domain STORE with an empty site adds
     * the "storeclub" line and returns false.
     */
    public boolean validateFields() {
        String message = resources.getString(resources.getIdentifier("pleaseFillInFields", "string", packageName)) + ":\n\n";
        Boolean valid = true;
        validChars = true;

        String userId = useridField.getText().toString();
        if (userId.trim().length() == 0) {
            message += "- " + resources.getString(resources.getIdentifier("userid", "string", packageName)) + "\n";
            valid = false;
        }

        //Check for invalid chars
        checkInvalidChars(userId.toLowerCase());
        Log.d("WMLoginActivity", "VALID CHARS: " + validChars);
        Log.d("WMLoginActivity", "USER ID: " + userId);
        // The invalid-character dialog is shown here, and the missing-fields dialog below is
        // suppressed, so only one dialog appears.
        if(!validChars && isOnline()) {
            showAlertDialog(resources.getString(resources.getIdentifier("invalidChar", "string", packageName)), resources.getString(resources.getIdentifier("invalidCharacters", "string", packageName)));
            valid = false;
        }

        if (passwordField.getText().toString().trim().length() == 0) {
            message += "- " + resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
            valid = false;
        }

        String domain = domainSpinner.getSelectedItem() != null ? (String) ((Map) domainSpinner.getSelectedItem()).get("id") : "";
        String subDomain = subDomainSpinner.getSelectedItem() != null ? (String) ((Map) subDomainSpinner.getSelectedItem()).get("id") : "";
        String countryCode = countrySpinner.getSelectedItem() != null ? (String) ((Map) countrySpinner.getSelectedItem()).get("id") : "";
        String siteId = siteIdField.getText().toString();

        // Extra requirements depend on the domain: store and storepharm need a site, dc needs a
        // site and a sub-domain, and other domains need nothing more.
        if (domain.length() == 0) {
            message += "- " + resources.getString(resources.getIdentifier("domain", "string", packageName)) + "\n";
            valid = false;
        } else if (domain.equalsIgnoreCase("store")) {
            if (siteId.trim().length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("storeclub", "string", packageName)) + "\n";
                valid = false;
            }
        } else if (domain.equalsIgnoreCase("storepharm")) {
            if (siteId.trim().length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("storeclub", "string", packageName)) + "\n";
                valid = false;
            }
        } else if (domain.equalsIgnoreCase("dc")) {
            if (siteId.trim().length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
                valid = false;
            }
            if (subDomain.length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("sub_domain", "string", packageName)) + "\n";
                valid = false;
            }
        }

        if (!valid && isOnline()) {
            if(validChars) {
                showAlertDialog(resources.getString(resources.getIdentifier("missingFields", "string", packageName)), message);
            }
        } else if (!isOnline()) {
            showAlertDialog(resources.getString(R.string.errorinternetconn), resources.getString(R.string.errorinternetconnmsg));
        }
        return valid && isOnline();
    }

    /**
     * Online means an active network that is both available and connected. A NullPointerException
     * while querying is logged and treated as offline.
     */
    public boolean isOnline() {
        boolean online = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                online = true;
            }
        } catch (NullPointerException e) {
            Log.d("WMLoginActivity", "Exception while checking if device is online:");
            e.printStackTrace();
        }
        return online;
    }

    /**
     * Toggles the same seven controls as disableFields. signIn disables them while a request runs,
     * and the failure paths re-enable them.
     */
    public void enableFields() {
        useridField.setEnabled(true);
        passwordField.setEnabled(true);
        domainSpinner.setEnabled(true);
        subDomainSpinner.setEnabled(true);
        countrySpinner.setEnabled(true);
        siteIdField.setEnabled(true);
        settingsButton.setEnabled(true);
    }

    public void disableFields() {
        useridField.setEnabled(false);
        passwordField.setEnabled(false);
        domainSpinner.setEnabled(false);
        subDomainSpinner.setEnabled(false);
        countrySpinner.setEnabled(false);
        siteIdField.setEnabled(false);
        settingsButton.setEnabled(false);
    }

    /**
     * Overridden without calling super, so the back button does not leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The order of setup matters. The layout is inflated before any view lookup, and
     * settingsButton is found before enableFields touches it. Dropdowns are loaded before the
     * listeners and before loadLastUser, whose selections need the lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        WMLoginActivity.startTime = System.currentTimeMillis();

        // Layouts, ids and strings are mostly resolved by name through getIdentifier against the
        // application's package and resources.
        packageName = this.getApplication().getPackageName();
        resources = this.getApplication().getResources();

        userStore.setContext(this);
        authSession = UserStoreFactory.create(this);


        final Intent intent = getIntent();
        if (!isFinishing()) {
            if (intent != null && intent.getExtras() != null) {
                // A launch with the "showClockedOut" extra shows the clocked-out notice, and it
                // also blocks the automatic biometric prompt further down.
                boolean showClockedOut = intent.getExtras().getBoolean("showClockedOut");
                if (showClockedOut) {
                    showAlertDialog("Clocked Out", getResources().getString(R.string.clockedOut));
                }
            }
        }

        String environment = authSession.getEnvironment();

        String color = authSession.takeBannerColor();
        replyTo = getIntent().getParcelableExtra("com.miroro.sso.REPLY_TO");
        Log.d("WMLoginActivity", "Network available: " + isOnline());
        setContentView(resources.getIdentifier("activity_wm_account_authenticator", "layout", packageName));
        Log.d("WMLoginActivity", "Landscape is " + authSession.isLandscapeLocked());

        // The font asset supplies the glyph drawn by the large icon below.
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "SSO-custom.ttf");

        TextView icon = (TextView) findViewById(resources.getIdentifier("icon", "id", packageName));
        icon.setText(IconGlyph.StrokeCircleSolidKey.getGlyph());
        icon.setTypeface(custom_font);

        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 256);

        Button sign_in = (Button) findViewById(resources.getIdentifier("sign_in", "id", packageName));
        sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        useridField = (EditText) findViewById(resources.getIdentifier("userid", "id", packageName));
        passwordField = (EditText) findViewById(resources.getIdentifier("password", "id", packageName));
        domainSpinner = (Spinner) findViewById(resources.getIdentifier("domain", "id", packageName));
        subDomainSpinner = (Spinner) findViewById(resources.getIdentifier("sub_domain", "id", packageName));
        countrySpinner = (Spinner) findViewById(resources.getIdentifier("country", "id", packageName));
        siteIdField = (EditText) findViewById(resources.getIdentifier("site_id", "id", packageName));
        progressContainer = (FrameLayout) findViewById(resources.getIdentifier("progressBarContainer", "id", packageName));
        bannerLayout = (FrameLayout) findViewById(resources.getIdentifier("banner", "id", packageName));
        loginForm = (LinearLayout) findViewById(resources.getIdentifier("loginForm", "id", packageName));
        qaTextView = (TextView) findViewById(resources.getIdentifier("qaTextView", "id", packageName));
        qaTextView.setVisibility(View.GONE);

        // DEV and QA environments show the QA label, and without a banner colour they use the
        // green banner.
        if (environment.equals("DEV") || environment.equals("QA")) {
            qaTextView.setVisibility(View.VISIBLE);
        }

        // A colour from authSession.takeBannerColor tints the banner, the button and most inputs;
        // the sub-domain spinner is not tinted. Color.parseColor throws on a string it cannot
        // parse.
        if (color == null) {
            if (environment.equals("DEV") || environment.equals("QA")) {
                bannerLayout.setBackgroundColor(Color.parseColor("#42f462"));
            } else {
                bannerLayout.setBackgroundColor(Color.parseColor("#ff3e98cd"));
            }
        } else {
            bannerLayout.setBackgroundColor(Color.parseColor(color));
            sign_in.setBackgroundColor(Color.parseColor(color));
            useridField.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            passwordField.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            domainSpinner.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            siteIdField.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            countrySpinner.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }

        loginForm.setOnClickListener(this::onLoginFormClick);
        // Unlike the other views, this one is resolved through the generated R class.
        settingsButton = (ImageView) findViewById(R.id.settings);

        // The reset button is offered only while the biometric preference flag is unset, meaning
        // the one-time offer has already been used.
        if (!((Activity) context).isFinishing() && authSession.isBiometricAllowed() && !biometricStore.isBiometricPref(context) && isBiometricAvailable(context)) {
            settingsButton.setVisibility(View.VISIBLE);
        }

        enableFields();
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting turns off the opt-in and sets the preference flag again, so the next
                // successful sign-in offers biometric saving once more; the button is then hidden.
                DialogHelper.Alert.show(activity, "Clear SSO Data?", "This will clear your biometric settings.", "Accept", "Cancel", new DialogHelper.Callback() {
                    @Override
                    public void onPositive() {
                        biometricStore.setBiometricPref(true, context);
                        biometricStore.setOptIn(false, context);
                        settingsButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onNegative() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        // The automatic prompt requires API 23 or later and a launching intent with extras whose
        // "showClockedOut" is false. A launch without extras never prompts.
        if (authSession.isBiometricAllowed() && biometricStore.isOptIn(context) && isBiometricAvailable(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BiometricAuth biometricAuth = new BiometricAuth(context);
                if(intent != null && intent.getExtras() != null && !intent.getExtras().getBoolean("showClockedOut")) {
                    biometricAuth.authenticate(createBiometricCallback());
                }
            }
        }

        loadDropdowns();

        // Hides the sub-domain spinner and the site field, then shows what the selected domain
        // needs. store, homeoffice and storepharm get the site field with the store/club hint, dc
        // gets the site hint plus the sub-domain spinner, vendor gets the site field, and any
        // other domain leaves both hidden.
        domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                subDomainSpinner.setVisibility(View.GONE);
                siteIdField.setVisibility(View.GONE);

                String domain = (String) ((Map) domainSpinner.getItemAtPosition(position)).get("id");
                if (domain != null && (domain.equalsIgnoreCase("store") || "homeoffice".equalsIgnoreCase(domain) || "storepharm".equalsIgnoreCase(domain))) {
                    siteIdField.setVisibility(View.VISIBLE);
                    siteIdField.setHint(R.string.storeclub);
                } else if (domain.equalsIgnoreCase("dc")) {
                    siteIdField.setVisibility(View.VISIBLE);
                    siteIdField.setHint(R.string.site);
                    subDomainSpinner.setVisibility(View.VISIBLE);
                } else if ("vendor".equalsIgnoreCase(domain)) {
                    siteIdField.setHint(R.string.storeclub);
                    siteIdField.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Saves the chosen country and reloads the domain list only when the choice moves between
        // US and non-US. For example, us to ca with the US list loaded reloads, while ca to mx
        // does not, because both use the language file. The current domain is passed along so it
        // can be reselected.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                countryCode = (String) ((Map) countrySpinner.getItemAtPosition(position)).get("id");
                String domain = (String) ((Map) domainSpinner.getSelectedItem()).get("id");
                if (!countryCode.equalsIgnoreCase("us") && usDropdownListLoaded ||
                        countryCode.equalsIgnoreCase("us") && !usDropdownListLoaded) {
                    reloadDomainDropdowns(domain);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs last so the spinners are already populated when the saved selections are applied.
        loadLastUser();
    }

    /**
     * Locks orientation according to authSession, then skips the form entirely when a stored user
     * still has a valid session: the caller gets that user and the activity closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int orientation = authSession.isLandscapeLocked() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        setRequestedOrientation(orientation);

        userStore.loadAccountAsync(new AccountStore.LoadCallback() {
            @Override
            public void onLoaded(User user) {
                if (user != null && authSession.isSessionValid(user)) {
                    WMAccountManagerService.replyUser(replyTo, user);
                    finish();
                }
            }

            @Override
            public void onLoadFailed(Throwable t) {
                Log.d("WMLoginActivity", "Error getting user on resume", t);
            }
        });
    }

    /**
     * Closes the dialog field, if it is set, whenever the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Glyph strings drawn with the SSO-custom.ttf typeface; onCreate uses StrokeCircleSolidKey for
     * the large icon.
     */
    private enum IconGlyph {
        StrokeCircleSolidKey("\uE905"),
        SolidCircleKey("\uE900"),
        StrokeCircleKey("\uE901"),
        User("\uE902"),
        Key("\uE903"),
        Lock("\uE904"),
        Forward("\uE607");

        private String glyph;

        IconGlyph(String glyph) {
            this.glyph = glyph;
        }

        public String getGlyph() {
            return glyph;
        }
    }
}
