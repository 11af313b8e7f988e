/*
 * Tests the periodic clock-status check for store associates: a STORE sign-in schedules a
 * JobScheduler job, and runJob() drives ClockCheckScheduler.Worker directly instead of waiting for
 * the scheduler. The last-check time in ClockCheckPrefs limits how often a check is sent, so tests
 * that need a request first push it back with cacheWindowPassed(). The server's clock status and
 * failing hosts decide what the check sees. Results are read from the server's token validity, the
 * saved account and any activity that was started.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miroro.sso.clock.worker.ClockCheckScheduler;
import com.miroro.sso.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;

import java.util.Date;
import java.util.List;

import standin.AuthServer;
import standin.ClientApp;

public class ClockCheckTest extends HostTest {

    /**
     * Filled by signInStoreAssociate(); holds the token that later assertions check against the
     * server.
     */
    private Bundle reply;

    /** A landscape-locked STORE login in the US, as the client app asks for it. */
    private void signInStoreAssociate() throws Exception {
        Bundle options = new Bundle();
        options.putBoolean("landscapeLocked", true);
        ClientApp client = new ClientApp();
        // STORE domain with site number "100"; the landscapeLocked option is the only extra in the
        // request.
        ClientApp.signIn(client.request(application, options).get(), "jdoe", "s3cret", "STORE", "100");
        assertTrue(ClientApp.await(() -> !client.replies.isEmpty()));
        reply = client.replies.get(0);
    }

    /** Runs the scheduled job as the platform would, and waits until it has finished. */
    private void runJob() throws InterruptedException {
        ClockCheckScheduler.Worker worker =
                Robolectric.buildService(ClockCheckScheduler.Worker.class).create().get();
        ShadowJobService job = shadowOf(worker);
        // Starts the job with null parameters; the work finishes asynchronously and the shadow
        // records when the job reports itself finished.
        worker.onStartJob(null);
        assertTrue(ClientApp.await(job::getIsJobFinished));
        // A fixed extra wait after the job finishes, leaving time for follow-up work such as
        // signing out and starting the login screen.
        ClientApp.await(() -> false, 500);
    }

    private long clockRequests() {
        // Counts only logged requests whose path ends in clockcheck, whichever host answered them.
        return server.requests.stream().filter(r -> r.endsWith("/rest/clockcheck")).count();
    }

    private User savedUser() {
        AccountStore store = new SharedPrefsAccountStore();
        store.setContext(application);
        return store.loadAccount();
    }

    private void cacheWindowPassed() {
        // Date(0) moves the last check far into the past, so the next run is outside the cache
        // window and sends a request.
        new ClockCheckPrefs(application).setLastClockCheck(new Date(0));
    }

    @Test
    public void storeLoginInTheUsSchedulesThePeriodicCheck() throws Exception {
        signInStoreAssociate();
        List<JobInfo> jobs = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(ClockCheckScheduler.Worker.class.getName(), jobs.get(0).getService().getClassName());
        // The sign-in itself records a check within the last minute (60000 ms), which is why later
        // tests must reset it before expecting a request.
        assertTrue(System.currentTimeMillis() - new ClockCheckPrefs(application).getLastClockCheck().getTime() < 60000);
    }

    @Test
    public void clockedInAssociateKeepsTheSessionAskingTheExternalEndpointWhenTheInternalOneFails()
            throws Exception {
        signInStoreAssociate();
        cacheWindowPassed();
        // The internal host answers 503, so the check has to go to the external endpoint that the
        // next assertion finds in the log.
        server.failHost("internal-proxy.example", 503);
        runJob();
        assertTrue(server.requests.contains(
                "GET external-api.example /api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb/rest/clockcheck"));
        assertTrue(server.isTokenValid(reply.getString("token")));
        assertTrue(UserStoreFactory.create(application).isSessionValid(savedUser()));
        // No activity was started, so a clocked-in associate is not sent back to the login screen.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void clockedOutAssociateIsSignedOutAndShownTheClockedOutScreen() throws Exception {
        signInStoreAssociate();
        cacheWindowPassed();
        server.setClockStatus("jdoe", AuthServer.CLOCKED_OUT);
        runJob();
        // A clocked-out status invalidates the token on the server and also makes the saved
        // session invalid locally.
        assertFalse(server.isTokenValid(reply.getString("token")));
        assertFalse(UserStoreFactory.create(application).isSessionValid(savedUser()));

        Intent login = shadowOf(application).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("showClockedOut", false));
        // Building the login activity from the started intent, with showClockedOut set, is what
        // makes it show the "Clocked Out" dialog.
        Robolectric.buildActivity(WMLoginActivity.class, login).setup();
        assertEquals("Clocked Out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void nothingIsSentInsideTheCacheWindowOrWithoutASavedUser() throws Exception {
        // With no saved user, the job sends nothing.
        runJob();
        assertEquals(0, clockRequests());

        signInStoreAssociate();
        server.setClockStatus("jdoe", AuthServer.CLOCKED_OUT);
        // Right after sign-in the last-check time is fresh, so even a clocked-out associate is not
        // checked and the token stays valid.
        runJob();
        assertEquals(0, clockRequests());
        assertTrue(server.isTokenValid(reply.getString("token")));
    }

    @Test
    public void clockedOutStoreAssociateCannotSignIn() throws Exception {
        server.setClockStatus("jdoe", AuthServer.CLOCKED_OUT);
        // A clocked-out status set before sign-in refuses a STORE login with the clockedOut
        // message, with no special options in the request.
        ClientApp.signIn(new ClientApp().request(application, new Bundle()).get(), "jdoe", "s3cret", "STORE", "100");
        assertTrue(ClientApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(application.getString(com.miroro.sso.app.R.string.clockedOut),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
