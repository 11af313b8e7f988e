// Stand-in for a client app on the device and its user (the host's part): it binds
// WMAccountManagerService, sends a request with its options and keeps the users replied to it. The
// login screen that the service starts is built from the started intent, as the platform would;
// signIn types into it and presses Sign in.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.Spinner;

import com.miroro.sso.WMAccountManagerService;
import com.miroro.sso.WMLoginActivity;
import com.miroro.sso.app.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public final class ClientApp {
    public final List<Bundle> replies = new CopyOnWriteArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.getData());
        }
    });

    /** Sends a request with these options and opens the login screen the service started. */
    public ActivityController<WMLoginActivity> request(Application application, Bundle options)
            throws RemoteException {
        Intent bind = new Intent(application, WMAccountManagerService.class);
        Messenger service = new Messenger(Robolectric.buildService(WMAccountManagerService.class, bind)
                .create().get().onBind(bind));
        Message request = Message.obtain();
        request.setData(options);
        request.replyTo = replyTo;
        service.send(request);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedActivity();
        return Robolectric.buildActivity(WMLoginActivity.class, started).setup();
    }

    public static void signIn(Activity activity, String userId, String password, String domain,
                              String site) {
        ((EditText) activity.findViewById(R.id.userid)).setText(userId);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        Spinner domains = activity.findViewById(R.id.domain);
        for (int i = 0; i < domains.getCount(); i++) {
            if (domain.equals(((Map<?, ?>) domains.getItemAtPosition(i)).get("id"))) {
                domains.setSelection(i);
            }
        }
        ((EditText) activity.findViewById(R.id.site_id)).setText(site);
        activity.findViewById(R.id.sign_in).performClick();
    }

    /** Runs the main looper until the condition holds, giving background work up to 20 seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 20000);
    }

    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
