/*
 * Contract for keeping one User: saveAccount and loadAccountAsync report success or failure
 * through the nested callbacks, while loadAccount returns the stored user directly.
 */
package com.miroro.sso;

import android.content.Context;

import com.miroro.sso.model.User;

public interface AccountStore {

    void setContext(Context context);

    void saveAccount(User wmUser, SaveCallback callback);

    void loadAccountAsync(LoadCallback callback);

    User loadAccount();

    public interface SaveCallback {

        void onSaved();

        void onSaveFailed(Throwable error);
    }

    public interface LoadCallback {

        void onLoaded(User toLoad);

        void onLoadFailed(Throwable error);
    }

}
