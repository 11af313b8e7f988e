/*
 * Keeps at most one User in private SharedPreferences, as a JSON record encrypted by
 * KeyStoreCrypto under a single entry. setContext must come first, because saving and both load
 * paths read the context. A valid save runs on an AsyncTask and reports through SaveCallback in
 * onPostExecute. Loading is offered both synchronously and as an AsyncTask that reports through
 * LoadCallback, and both paths decode the same fields in the same way.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.miroro.sso.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsAccountStore implements AccountStore {

    /**
     * Preferences file name; USER_KEY is the single entry holding the encrypted record, and
     * userKeys lists every entry cleared before a save.
     */
    private static final String STORE_KEY = "WMAccount";
    private static final String USER_KEY = "wmUser";
    private static final String[] userKeys = {
            USER_KEY
    };

    private Context context;

    @Override
    public void setContext(Context c) {
        context = c;
    }

    /**
     * A null context or user fails at once on the calling thread through onSaveFailed, so callback
     * must not be null; otherwise SaveTask does the write and the callback fires later.
     */
    @Override
    public void saveAccount(User wmUser, SaveCallback callback) {
        final Error err;
        if (context != null) {
            if (wmUser != null) {
                new SaveTask().execute(new SaveRequest(wmUser, callback));
                return;
            } else {
                err = new Error("user object to save is null");
            }
        } else {
            err = new Error("context not set on account store");
        }
        callback.onSaveFailed(err);
    }

    @Override
    public void loadAccountAsync(LoadCallback callback) {
        if (context != null) {
            new LoadTask().execute(callback);
        } else {
            callback.onLoadFailed(new Error("context not set on account store"));
        }
    }

    /**
     * Runs on the calling thread. Returns null when no record is stored, or when the decrypted
     * text is not JSON or lacks userId, domain or country. token and subDomain fall back to empty
     * strings, and siteNbr and expires stay unset when absent.
     */
    @Override
    public User loadAccount() {
        User loaded = null;
        SharedPreferences cookies = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE);
        String jsonString = cookies.getString(USER_KEY, null);
        if (jsonString != null) {
            CryptoStore cryptoStore = new KeyStoreCrypto();
            cryptoStore.setContext(context);
            String decrypted = cryptoStore.decrypt(jsonString);
            try {
                JSONObject json = new JSONObject(decrypted);
                loaded = new User();
                loaded.setUserId(json.getString("userId"));
                loaded.setToken(json.optString("token"));
                loaded.setDomain(json.getString(
                        "domain"));
                loaded.setSubDomain(json.optString("subDomain"));
                loaded.setCountryCode(json.getString("country"));
                if (json.has("siteNbr")) {
                    loaded.setSiteNbr(json.getLong("siteNbr"));
                }
                if (json.has("expires")) {
                    loaded.setExpiresAt(json.getLong("expires"));
                }
                loaded.setAdditional(json.optJSONObject("additional"));

            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return loaded;
    }

    /**
     * Removals are only staged on the editor and take effect with the later commit, so a failed
     * JSON conversion leaves the old record in place.
     */
    private void clearStoredKeys(SharedPreferences.Editor editor) {
        for (String key : userKeys) {
            editor.remove(key);
        }
    }

    /**
     * callback and error are filled in doInBackground and read in onPostExecute, which AsyncTask
     * runs on the main thread after the background work.
     */
    private class SaveTask extends AsyncTask<SaveRequest, Void, Void> {

        SaveCallback callback;
        Error error;

        @Override
        protected Void doInBackground(SaveRequest... request) {
            callback = request[0].callback;
            User toSave = request[0].account;
            SharedPreferences prefs = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            clearStoredKeys(editor);
            try {
                JSONObject json = new JSONObject();
                json.put("userId", toSave.getUserId());
                json.put("token", toSave.getToken());
                json.put("domain", toSave.getDomain());
                json.put("country", toSave.getCountryCode());
                json.put("subDomain", toSave.getSubDomain());
                // Site numbers of 0 or below are not written, so such a user loads back without
                // one.
                if (toSave.getSiteNbr() != null && toSave.getSiteNbr() > 0) {
                    json.put("siteNbr", toSave.getSiteNbr());
                }
                // A null expiry or additional value removes the key, as org.json put does with
                // null, and loading then leaves expiry unset and additional null.
                json.put("expires", toSave.getExpiresAt());
                json.put("additional", toSave.getAdditional());
                String saveString = json.toString();
                CryptoStore cryptoStore = new KeyStoreCrypto();
                cryptoStore.setContext(context);
                String encrypted = cryptoStore.encrypt(saveString);
                editor.putString(USER_KEY, encrypted);
                // commit writes synchronously, on the background thread that runs this task.
                editor.commit();
            } catch (JSONException je) {
                // Reported in onPostExecute, in place of onSaved.
                error = new Error("error converting wmuser to json", je);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            if (error != null) {
                callback.onSaveFailed(error);
            } else {
                callback.onSaved();
            }
        }
    }

    /**
     * Bundles the user and the callback, because SaveTask takes a single parameter type.
     */
    private class SaveRequest {
        public User account;
        public SaveCallback callback;

        public SaveRequest(User account, SaveCallback callback) {
            this.account = account;
            this.callback = callback;
        }
    }

    /**
     * Decodes the record the same way as loadAccount, but in the background. A missing record
     * reaches onLoaded as null, while a record that fails to parse goes to onLoadFailed.
     */
    private class LoadTask extends AsyncTask<LoadCallback, Void, User> {
        LoadCallback callback;
        Error error;

        @Override
        protected User doInBackground(LoadCallback... request) {
            callback = request[0];
            User loaded = null;
            SharedPreferences cookies =
                    context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE);
            String jsonString = cookies.getString(USER_KEY, null);
            if (jsonString != null) {
                CryptoStore cryptoStore = new KeyStoreCrypto();
                cryptoStore.setContext(context);
                String decrypted = cryptoStore.decrypt(jsonString);
                try {
                    JSONObject json = new JSONObject(decrypted);
                    loaded = new User();
                    loaded.setUserId(json.getString("userId"));
                    loaded.setToken(json.optString("token"));
                    loaded.setDomain(json.getString(
                            "domain"));
                    loaded.setSubDomain(json.optString("subDomain"));
                    loaded.setCountryCode(json.getString("country"));
                    if (json.has("siteNbr")) {
                        loaded.setSiteNbr(json.getLong("siteNbr"));
                    }
                    if (json.has("expires")) {
                        loaded.setExpiresAt(json.getLong("expires"));
                    }
                    loaded.setAdditional(json.optJSONObject("additional"));

                } catch (JSONException je) {
                    // Reported in onPostExecute, in place of onLoaded; the record holds the token,
                    // so it stays out of the message.
                    error = new Error("error parsing userJson string as json", je);
                    return null;
                }
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(User loaded) {
            super.onPostExecute(loaded);
            if (error != null) {
                callback.onLoadFailed(error);
            } else {
                callback.onLoaded(loaded);
            }
        }
    }
}
