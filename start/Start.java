/*
 * Runs one sign-in from request to reply and prints the outcome. DeviceKeyStore, AuthServer with
 * the accounts from stubs/accounts.txt, and PfSsoService are all set up before ClientApp sends the
 * request, so they are in place when the login screen runs. Every wait goes through
 * ClientApp.await, which idles the main looper, because replies arrive through a main-looper
 * Handler.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import com.miroro.sso.WMLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import standin.AuthServer;
import standin.ClientApp;
import standin.DeviceKeyStore;
import standin.PfSsoService;

/**
 * The start: runs the app in Robolectric, its host, with the stand-ins of stubs/. It plays only
 * the host, the client app and the user: a request with the options of the -Dsso.* properties,
 * then the credentials typed into the login screen the app opened, then Sign in. It prints what
 * came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        AuthServer server = AuthServer.start();
        // Each line is split on whitespace, and only lines with exactly three fields and no
        // leading '#' become accounts. For example, "ana pw 2" adds ana with password pw, clocked
        // out (2). A third field that is not a number throws and ends the run.
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && !line.startsWith("#")) {
                server.addAccount(account[0], account[1], Integer.parseInt(account[2]));
            }
        }
        PfSsoService pfSso = PfSsoService.install(application);

        Bundle options = new Bundle();
        options.putString("environment", System.getProperty("sso.environment", "PROD"));
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; an
        // unset property gives false.
        options.putBoolean("biometricAllowed", Boolean.getBoolean("sso.biometric"));
        options.putBoolean("landscapeLocked", Boolean.getBoolean("sso.landscapeLocked"));
        options.putBoolean("clockCheckEnabled", Boolean.getBoolean("sso.clockCheck"));
        ClientApp client = new ClientApp();
        WMLoginActivity activity = client.request(application, options).get();
        ClientApp.signIn(activity, System.getProperty("sso.user", ""), System.getProperty("sso.password", ""),
                System.getProperty("sso.domain", "HOMEOFFICE"), System.getProperty("sso.site", ""));
        // Waits up to 20 seconds for either outcome: a reply Bundle for the client, or an alert
        // dialog.
        ClientApp.await(() -> !client.replies.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);

        if (!client.replies.isEmpty()) {
            Bundle user = client.replies.get(0);
            System.out.println("Signed in: " + user.getString("userid") + " (" + user.getString("domain")
                    + "), token " + user.getString("token") + " expires " + new Date(user.getLong("expiresAt")));
            // Waits at most 5 seconds; if the token never arrives, the next line prints false
            // rather than failing.
            ClientApp.await(() -> pfSso.token != null, 5000);
            System.out.println("PF SSO holds the token: " + user.getString("token").equals(pfSso.token));
            JobScheduler jobs = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            System.out.println("Clock check scheduled: " + !jobs.getAllPendingJobs().isEmpty());
        }
        // The condition is never true, so this always idles the main looper for a full second,
        // giving pending work that time before the log entries are counted.
        ClientApp.await(() -> false, 1000);
        System.out.println("Log entries received by the analytics stand-in: " + server.logEntries.size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("Screen shows: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
    }
}
