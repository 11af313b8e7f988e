/*
 * Schedules a JobScheduler job every 30 minutes on any network. Each run loads the saved account
 * on a background thread and asks the SSO user store whether the user's site is allowed. When it
 * is not, the session is invalidated, the token and expiry are cleared and saved, the login screen
 * opens with showClockedOut, and the job is cancelled.
 */
package com.miroro.sso.clock.worker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miroro.sso.AccountStore;
import com.miroro.sso.SharedPrefsAccountStore;
import com.miroro.sso.SsoUserStore;
import com.miroro.sso.UserStoreFactory;
import com.miroro.sso.WMLoginActivity;
import com.miroro.sso.model.User;

import java.util.concurrent.TimeUnit;

/**
 * Periodic clock check of the signed-in store associate: a clocked-out associate is signed out and
 * sent to the login screen.
 */
public final class ClockCheckScheduler {
    /**
     * The same id is used to schedule and to cancel, so scheduling again replaces the existing
     * job.
     */
    static final int JOB_ID = 1001;

    private ClockCheckScheduler() {
    }

    public static class Worker extends JobService {

        public static void schedule(Context context) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, Worker.class))
                    .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }

        @Override
        public boolean onStartJob(final JobParameters params) {
            // The check runs on its own thread, and returning true keeps the job open until
            // jobFinished is called there.
            new Thread(() -> {
                check(getApplicationContext());
                // Passing false means this run needs no retry; the periodic schedule still
                // applies.
                jobFinished(params, false);
            }).start();
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning true asks the scheduler to run the job again if it is stopped early.
            return true;
        }

        private static void check(Context context) {
            final AccountStore accountStore = new SharedPrefsAccountStore();
            accountStore.setContext(context);
            final User user = accountStore.loadAccount();
            if (user == null) {
                return;
            }
            SsoUserStore ssoUserStore = UserStoreFactory.create(context);
            // A user without a site number is checked against site 0.
            int site = user.getSiteNbr() == null ? 0 : user.getSiteNbr().intValue();
            // An allowed site ends the run and leaves both the account and the job untouched.
            if (ssoUserStore.isSiteAllowed(user.getUserId(), site)) {
                return;
            }
            Log.d("ClockCheckScheduler", user.getUserId() + " is clocked out; signing out");
            ssoUserStore.invalidateSession(user);
            // Token and expiry are cleared on the local copy so that the saved account no longer
            // looks signed in.
            user.setToken(null);
            user.setExpiresAt(null);
            accountStore.saveAccount(user, new AccountStore.SaveCallback() {
                @Override
                public void onSaved() {
                    // The login screen opens only after a successful save; a failed save is only
                    // logged.
                    context.startActivity(new Intent(context, WMLoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("showClockedOut", true));
                }

                @Override
                public void onSaveFailed(Throwable error) {
                    Log.e("ClockCheckScheduler", "Could not sign out " + user.getUserId(), error);
                }
            });
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        }
    }
}
