/*
 * String cipher contract; the shown implementation needs setContext before encrypt or decrypt.
 */
package com.miroro.sso;

import android.content.Context;

public interface CryptoStore {
    public void setContext(Context c);
    public String encrypt(String clearText);
    public String decrypt(String cryptoText);
}
