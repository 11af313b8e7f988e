/*
 * Stores sign-in details and two biometric flags in the private shared preferences file
 * com.miroro.sso.app. Passwords pass through a KeyStoreCrypto on write and read, while username,
 * domain, site ID and country code are stored as plain strings. Setters also copy the flags into
 * instance fields, but the getters read the preferences, so separate instances see the same
 * values.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class BiometricPrefs {
    boolean optIn;
    boolean biometricPref;
    String TAG = "WMBiometricSharedPref";

    public BiometricPrefs() {
        // At construction both fields still hold their default of false.
        Log.d(TAG, "User want biometric: " + this.optIn);
        Log.d(TAG, "User ask if want biometric " + this.biometricPref);
    }

    public void saveCredentials(String username, String password, String domain, String siteId, String countryCode, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        // Each key is written with its own editor and apply(), so the writes are asynchronous and
        // are not committed as one batch.
        prefs.edit().putString("username",username).apply();
        // A null password, or an encryption failure that returns null, stores null, which removes
        // the stored password.
        prefs.edit().putString("password",password == null ? null : crypto(context).encrypt(password)).apply();
        prefs.edit().putString("domain",domain).apply();
        prefs.edit().putString("siteId",siteId).apply();
        prefs.edit().putString("countryCode",countryCode).apply();

    }
    public void setOptIn(boolean want, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        this.optIn = want;
        prefs.edit().putBoolean("isOptIn", this.optIn).apply();

    }

    public boolean isOptIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);

        // Defaults to false until the user has opted in.
        return prefs.getBoolean("isOptIn", false);

    }

    public void setBiometricPref(boolean biometricPref, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        this.biometricPref = biometricPref;
        prefs.edit().putBoolean("bioPref",this.biometricPref).apply();

    }

    public boolean isBiometricPref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);

        // Unlike opt-in, the biometric preference defaults to true until it is set.
        return prefs.getBoolean("bioPref", true);
    }

    public String getUsername(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);

        return prefs.getString("username", "");
    }
    public String getPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        String stored = prefs.getString("password", "");
        // A missing password comes back as the empty default and is returned without building a
        // cipher.
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        String decrypted = crypto(context).decrypt(stored);
        // If decryption yields null, the stored text is returned as it is, for example a value
        // that is not valid cipher text for the current AES key.
        return decrypted != null ? decrypted : stored;
    }

    private CryptoStore crypto(Context context) {
        // A new store on each call, so every encrypt or decrypt re-reads and RSA-unwraps the AES
        // key.
        CryptoStore store = new KeyStoreCrypto();
        store.setContext(context);
        return store;
    }

    public String getDomain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        return prefs.getString("domain", "");
    }

    public String getSiteId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.miroro.sso.app",Context.MODE_PRIVATE);
        return prefs.getString("siteId", "");
    }


}
