/*
 * Runs the account sign-in screen: it collects a user id, password, domain, sub-domain, country
 * and site, authenticates them off the UI thread, and stores the resulting token and user data on
 * an account. onCreate finds the views by resource name in the application package, fills the
 * three spinners from a JSON asset, wires the domain spinner to show or hide the site and
 * sub-domain inputs, and prefills the form from the previous account. Sign-in runs attemptSignIn,
 * then validateFields, then a background task, then finishLogin, which either alerts and keeps the
 * form open or saves the account and finishes. onResume closes the screen early with a local
 * broadcast when an account is already signed in.
 */
package com.miroro.sso;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.miroro.assets.JsonAssetReader;
import com.miroro.auth.account.AccountStore;
import com.miroro.auth.account.AccountUtils;
import com.miroro.sso.model.SsoBroadcast;
import com.miroro.sso.model.User;
import com.miroro.sso.model.UserBundleMapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class WMAccountAuthenticatorActivity extends AccountAuthenticatorActivity
{
    private final String logTag = "WMAccountAuthActivity";
    private AccountManager accountManager;
    private AccountStore accountStore;
    private SsoUserStore authSession;
    private EditText userIdField;
    private EditText passwordField;
    private Spinner domainSpinner;
    private Spinner subDomainSpinner;
    private Spinner countrySpinner;
    private EditText siteIdField;
    private FrameLayout progressContainer;
    private String packageName;
    private Resources resources;
    /**
     * Stays null until loadDropdownLists runs. It is keyed by "domains", "subDomains" and
     * "countries", and each entry is a map that holds at least "id" and "desc". selectById reads
     * it, so it must be loaded before prefillFromAccount.
     */
    private Map<String, List<Map<String, String>>> dropdownLists = null;


    /**
     * Each constant holds a character that is drawn with the SSO-custom.ttf typeface; onCreate
     * uses only StrokeCircleSolidKey.
     */
    private enum IconGlyph {
        StrokeCircleSolidKey("\ue905"),
        SolidCircleKey("\ue900"),
        StrokeCircleKey("\ue901"),
        User("\ue902"),
        Key("\ue903"),
        Lock("\ue904"),
        Forward("\ue607");

        private String glyph;
        IconGlyph(String text) {
            this.glyph = text;
        }
        public String getGlyph() {
            return glyph;
        }
    };


    /**
     * Runs on the UI thread with the Intent built by the background task. A missing or blank
     * "token" extra counts as failure: it hides the progress overlay and shows an alert while the
     * activity stays open for another try. Otherwise it saves the token and user data on the
     * account, reports the extras to the waiting authenticator and closes.
     */
    private void finishLogin(Intent intent) {
        String userId = intent.getStringExtra("userid");
        String authToken = intent.getStringExtra("token");

        if (authToken == null || authToken.trim().equals("")) {
            progressContainer.setVisibility(View.GONE);

            String authenticationResultMsg = intent.getStringExtra("authenticationResultMsg");
            if (authenticationResultMsg == null || authenticationResultMsg.trim().equals("")) {
                // Falls back to a generic localized message when the task gives no result message.
                authenticationResultMsg = resources.getString(resources.getIdentifier("errorWhileSigningIn", "string", packageName));
            }
            showAlert(resources.getString(resources.getIdentifier("errorTitle", "string", packageName)), authenticationResultMsg);
        } else {
            // Reusing a stored account for the same user id overwrites its data instead of adding
            // a second account of type "com.miroro.auth".
            Account account = accountStore.findAccount(userId);
            if (account == null) {
                account = new Account(userId, "com.miroro.auth");
                this.accountManager.addAccountExplicitly(account, null, null);
            }

            // Holds the plain token until encryption succeeds, so a thrown exception leaves the
            // plain value in place.
            String encryptedAuthToken = authToken;
            try {
                KeyStoreCrypto encryptor = new KeyStoreCrypto();
                encryptor.setContext(this);
                encryptedAuthToken = encryptor.encrypt(authToken);
            } catch (Exception e) {
                Log.e(logTag, "Error encrypting auth token", e);
                // just proceed with clear text
            }

            Log.d(logTag, "finished login; setting token in acctMgr");

            // Readers must ask for the same "general-purpose" token type to get this value back.
            this.accountManager.setAuthToken(account, "general-purpose", encryptedAuthToken);
            this.accountManager.setUserData(account, "countryCode", intent.getStringExtra("countryCode"));
            // Numbers are stored as strings, and an absent extra becomes "0"; for example, siteNbr
            // 421 is stored as "421".
            this.accountManager.setUserData(account, "siteNbr", String.valueOf(intent.getLongExtra("siteNbr", 0)));
            this.accountManager.setUserData(account, "domain", intent.getStringExtra("domain"));
            this.accountManager.setUserData(account, "subDomain", intent.getStringExtra("subDomain"));
            this.accountManager.setUserData(account, "refreshToken", intent.getStringExtra("refreshToken"));
            this.accountManager.setUserData(account, "validity", String.valueOf(intent.getLongExtra("validity", 0)));
            this.accountManager.setUserData(account, "additional", intent.getStringExtra("additional"));

            Log.d(logTag, "finishLogin() - expiration at " + String.valueOf(intent.getLongExtra("expiresAt", 0)));

            this.accountManager.setUserData(account, "expiresAt", String.valueOf(intent.getLongExtra("expiresAt", 0)));
            // Records the current time in epoch milliseconds as a decimal string.
            this.accountManager.setUserData(account, "lastLoginTime", String.format("%d", (new Date()).getTime()));

            // notifyAccountAuthenticated is available only from API 23 (M), so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                accountManager.notifyAccountAuthenticated(account);
            }

            // Passes the extras to the AccountAuthenticatorActivity base, which sends them to the
            // pending AccountManager response when the activity finishes.
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Scans linearly for the first entry whose "id" equals pValue, ignoring case; for example,
     * with ids ["store", "dc"] and pValue "DC" it stops at pos 1. If nothing matches, the current
     * selection is left as it is. pKey must be a key in dropdownLists.
     */
    private void selectById(Spinner pSpinner, String pKey, String pValue) {
        int pos = 0;
        while (pos < dropdownLists.get(pKey).size() && !dropdownLists.get(pKey).get(pos).get("id").equalsIgnoreCase(pValue)) {
            pos++;
        }
        if (pos < dropdownLists.get(pKey).size()) {
            pSpinner.setSelection(pos);
        }
    }


    /**
     * Does nothing when either argument is null. Each spinner row shows the entry's "desc" value,
     * and the whole map is the item, which is why getSelectedItem can be cast to a Map to read
     * "id".
     */
    private void populateSpinner(Spinner pSpinner, List<Map<String, String>> pLookupList) {
        if (pSpinner != null && pLookupList != null) {
            String[] itemDescriptionName = new String[] {"desc"};
            int[] views = {android.R.id.text1};

            SimpleAdapter adapter = new SimpleAdapter(this, pLookupList, android.R.layout.simple_spinner_item, itemDescriptionName, views);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Returning true tells SimpleAdapter that the binder has set the text, so the default
            // binding is skipped.
            SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    ((TextView) view).setText(textRepresentation);
                    return true;
                }
            };
            adapter.setViewBinder(viewBinder);
            pSpinner.setAdapter(adapter);
        }
    }


    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Reads the spinner contents from a bundled JSON asset; a key missing from it leaves that
     * spinner without an adapter.
     */
    private void loadDropdownLists() {
        JsonAssetReader loader = new JsonAssetReader();
        dropdownLists = loader.readJsonAsset(this, "dropdown_lists.json");

        populateSpinner(domainSpinner, dropdownLists.get("domains"));
        populateSpinner(subDomainSpinner, dropdownLists.get("subDomains"));
        populateSpinner(countrySpinner, dropdownLists.get("countries"));
    }


    /**
     * Copies only the non-null fields of the last-used account into the form; the password field
     * is never filled.
     */
    private void prefillFromAccount() {
        Account account = accountStore.getPreviousAccount();
        if (account != null) {
            User loginRequest = new User();

            AccountUtils.populateFromAccount(accountManager, account, loginRequest);
            userIdField.setText(loginRequest.getUserId());
            if (loginRequest.getDomain() != null) {
                selectById(domainSpinner, "domains", loginRequest.getDomain());
            }
            if (loginRequest.getSubDomain() != null) {
                selectById(subDomainSpinner, "subDomains", loginRequest.getSubDomain());
            }
            if (loginRequest.getSiteNbr() != null) {
                siteIdField.setText(loginRequest.getSiteNbr().toString());
            }
            if (loginRequest.getCountryCode() != null) {
                selectById(countrySpinner, "countries", loginRequest.getCountryCode());
            }
        }
    }


    /**
     * Gathers every missing field into a single message and shows one alert. User id and password
     * must be non-blank and a domain is required. "store" also needs a site, "dc" needs a site and
     * a sub-domain, and any other domain needs neither. For example, "dc" with a blank site and no
     * sub-domain lists both and returns false.
     */
    public boolean validateFields() {
        String message = resources.getString(resources.getIdentifier("pleaseFillInFields", "string", packageName)) + ":\n\n";
        Boolean isValid = true;

        if (userIdField.getText().toString().trim().length() == 0) {
            isValid = false;
            message += "- " + resources.getString(resources.getIdentifier("userid", "string", packageName)) + "\n";
        }

        if (passwordField.getText().toString().trim().length() == 0) {
            isValid = false;
            message += "- " + resources.getString(resources.getIdentifier("password", "string", packageName)) + "\n";
        }

        // Empty defaults make an unselected spinner count as missing.
        String domain = "";
        String subDomain = "";
        String country = "";
        String siteNbr = "";

        if (domainSpinner.getSelectedItem() != null) {
            domain = ((Map<String, String>) domainSpinner.getSelectedItem()).get("id");
        }
        if (subDomainSpinner.getSelectedItem() != null) {
            subDomain = ((Map<String, String>) subDomainSpinner.getSelectedItem()).get("id");
        }
        if (countrySpinner.getSelectedItem() != null) {
            country = ((Map<String, String>) countrySpinner.getSelectedItem()).get("id");
        }

        siteNbr = siteIdField.getText().toString();

        if (domain.length() == 0) {
            message += "- " + resources.getString(resources.getIdentifier("domain", "string", packageName)) + "\n";
            isValid = false;
        } else if (domain.equalsIgnoreCase("store")) {
            if (siteNbr.trim().length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
                isValid = false;
            }
        } else if (domain.equalsIgnoreCase("dc")) {
            if (siteNbr.trim().length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("site", "string", packageName)) + "\n";
                isValid = false;
            }

            if (subDomain.length() == 0) {
                message += "- " + resources.getString(resources.getIdentifier("sub_domain", "string", packageName)) + "\n";
                isValid = false;
            }
        }

        if (!isValid) {
            showAlert(resources.getString(resources.getIdentifier("missingFields", "string", packageName)), message);
        }

        return isValid;
    }


    /**
     * Reads every input on the UI thread into final locals, because views must not be touched from
     * the background task. The progress overlay shown here is hidden again by finishLogin only
     * when sign-in fails.
     */
    public void attemptSignIn() {
        if (validateFields()) {
            final String userId = userIdField.getText().toString();
            final String password = passwordField.getText().toString();
            final String domain;
            final String subDomain;
            final String country;

            if (domainSpinner.getSelectedItem() != null) {
                domain = ((Map<String, String>) domainSpinner.getSelectedItem()).get("id");
            } else {
                domain = "";
            }
            if (subDomainSpinner.getSelectedItem() != null) {
                subDomain = ((Map<String, String>) subDomainSpinner.getSelectedItem()).get("id");
            } else {
                subDomain = "";
            }
            if (countrySpinner.getSelectedItem() != null) {
                country = ((Map<String, String>) countrySpinner.getSelectedItem()).get("id");
            } else {
                country = "";
            }

            final String siteId = siteIdField.getText().toString();

            progressContainer.setVisibility(View.VISIBLE);

            // buildResult runs on the worker thread and deliverResult on the UI thread. The extras
            // come from loginRequest after authenticate returns, so finishLogin sees a token only
            // if authenticate set one on that object.
            AsyncTask<Void, Void, Intent> task = new AsyncTask<Void, Void, Intent>() {
                protected Intent buildResult(final Void ... params) {
                    Intent intent = new Intent();
                    User loginRequest = new User();

                    loginRequest.setUserId(userId);
                    loginRequest.setDomain(domain);
                    loginRequest.setSubDomain(subDomain);
                    loginRequest.setCountryCode(country);
                    // A blank site becomes null; any other text is parsed as a long, so "0421"
                    // becomes 421.
                    loginRequest.setSiteNbr(siteId == null || siteId.trim().equals("") ? null : Long.parseLong(siteId));

                    authSession.authenticate(loginRequest, password);

                    Log.d(logTag, "QXZ ---- authenticated user; token exipres at " + loginRequest.getExpiresAt());

                    intent.putExtras(UserBundleMapper.toBundle(loginRequest));
                    return intent;
                }

                protected void deliverResult(final Intent result) {
                    finishLogin(result);
                }

                @Override
                protected Intent doInBackground(Void... params) {
                    return buildResult(params);
                }

                @Override
                protected void onPostExecute(Intent result) {
                    deliverResult(result);
                }
            };
            task.execute();
        }
    }


    /**
     * The order of steps matters here. The views are found before loadDropdownLists so the
     * spinners exist, and the lists are loaded before prefillFromAccount because selectById reads
     * them. accountManager and accountStore are also created before prefill uses them.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        authSession = UserStoreFactory.create(this);
        packageName = getApplication().getPackageName();
        resources = getApplication().getResources();

        // The layout, views and strings are found by name in the application package, so resources
        // with these exact names must exist there.
        setContentView(resources.getIdentifier("activity_wm_account_authenticator", "layout", packageName));

        Typeface ssoCustom = Typeface.createFromAsset(getAssets(), "SSO-custom.ttf");
        TextView iconTextView = (TextView) findViewById(resources.getIdentifier("icon", "id", packageName));
        // The glyph shows only because the custom typeface is applied on the next line.
        iconTextView.setText(IconGlyph.StrokeCircleSolidKey.getGlyph());
        iconTextView.setTypeface(ssoCustom);
        iconTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 256);

        Button signInButton = (Button) findViewById(resources.getIdentifier("sign_in", "id", packageName));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignIn();
            }
        });

        accountManager = AccountManager.get(getBaseContext());
        accountStore = new AccountStore(getBaseContext());

        userIdField = (EditText) findViewById(resources.getIdentifier("userid", "id", packageName));
        passwordField = (EditText) findViewById(resources.getIdentifier("password", "id", packageName));
        domainSpinner = (Spinner) findViewById(resources.getIdentifier("domain", "id", packageName));
        subDomainSpinner = (Spinner) findViewById(resources.getIdentifier("sub_domain", "id", packageName));
        countrySpinner = (Spinner) findViewById(resources.getIdentifier("country", "id", packageName));
        siteIdField = (EditText) findViewById(resources.getIdentifier("site_id", "id", packageName));
        progressContainer = (FrameLayout) findViewById(resources.getIdentifier("progressBarContainer", "id", packageName));

        loadDropdownLists();

        // Hides both optional inputs and then shows them again by domain: "store" shows the site
        // only, "dc" shows the site and the sub-domain, and any other domain shows neither. These
        // are the same rules validateFields checks.
        domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedDomain;

                subDomainSpinner.setVisibility(View.GONE);
                siteIdField.setVisibility(View.GONE);

                // The adapter item is the entry map from dropdownLists, so "id" gives the domain
                // code.
                selectedDomain = ((Map<String, String>) domainSpinner.getItemAtPosition(position)).get("id");

                if (selectedDomain.equalsIgnoreCase("store")) {
                    siteIdField.setVisibility(View.VISIBLE);
                } else if (selectedDomain.equalsIgnoreCase("dc")) {
                    siteIdField.setVisibility(View.VISIBLE);
                    subDomainSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        prefillFromAccount();
    }


    /**
     * Runs after onCreate and on every later resume. If an account is already signed in, it sends
     * a local UserSignedIn broadcast with that account's user bundle and closes the screen before
     * the form is used.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Account account = accountStore.getSignedInAccount();
        Intent result = null;
        if (account != null) {
            // bail, since they've already signed in
            Log.d(logTag, "About to send broadcast with action " + SsoBroadcast.UserSignedIn.getValue());
            result = new Intent(SsoBroadcast.UserSignedIn.getValue());
            result.putExtras(UserBundleMapper.toBundle(AccountUtils.fromAccount(accountManager, account)));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
            finish();
        }
    }
}
