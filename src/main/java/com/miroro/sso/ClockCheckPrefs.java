/*
 * Persists the time of the last clock check as epoch milliseconds, and its result as a boolean, in
 * a private preferences file. Each setter commits synchronously.
 */
package com.miroro.sso;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Time and result of the last clock check, in the private "ClockCheck" preferences file.
 */
public class ClockCheckPrefs {
    private static final String LAST_CHECK = "lastClockCheck";
    private static final String STATUS = "clockCheckStatus";
    private final SharedPreferences prefs;

    public ClockCheckPrefs(Context context) {
        prefs = context.getSharedPreferences("ClockCheck", Context.MODE_PRIVATE);
    }

    public Date getLastClockCheck() {
        // Before any check has been saved, this is the epoch, time 0.
        return new Date(prefs.getLong(LAST_CHECK, 0L));
    }

    public void setLastClockCheck(Date date) {
        prefs.edit().putLong(LAST_CHECK, date.getTime()).commit();
    }

    public boolean getClockCheckStatus() {
        // Defaults to true until a result is stored.
        return prefs.getBoolean(STATUS, true);
    }

    public void setClockCheckStatus(boolean status) {
        prefs.edit().putBoolean(STATUS, status).commit();
    }

    public void clear() {
        // Removes both values, so the getters return their defaults again.
        prefs.edit().clear().commit();
    }
}
