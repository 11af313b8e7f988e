/*
 * Builds and shows an AlertDialog on the given activity, wiring the positive button to onPositive
 * and, when a label is given, the negative button to onNegative.
 */
package com.miroro.sso.headers;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Alerts with one or two buttons that report the choice to a callback.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    public interface Callback {
        void onPositive();

        void onNegative();
    }

    public static final class Alert {
        private Alert() {
        }

        public static void show(Activity activity, String title, String message, String positive,
                                Callback callback) {
            // A null negative label leaves the dialog with one button, so onNegative is never
            // called.
            show(activity, title, message, positive, null, callback);
        }

        public static void show(Activity activity, String title, String message, String positive,
                                String negative, final Callback callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive, (dialog, which) -> callback.onPositive());
            if (negative != null) {
                // The callback runs only when a button is pressed, and a dialog dismissed without
                // a button press calls neither method.
                builder.setNegativeButton(negative, (dialog, which) -> callback.onNegative());
            }
            builder.show();
        }
    }
}
