// Stand-in for the PF SSO app's SSOService (another app on the device): a Messenger that keeps
// the IAM token sent with request 5, clears it on request 2 and replies to each request. install()
// puts the package on Robolectric's package manager and lets bindService reach this Messenger.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PfSsoService {
    public static final String PACKAGE = "com.miroro.amp.ssoclient";
    public static final String SERVICE = PACKAGE + ".SSOService";

    public volatile String token;
    public volatile long tokenExpiresAt;
    /** The request codes in the order they came. */
    public final List<Integer> requests = new CopyOnWriteArrayList<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            requests.add(msg.what);
            if (msg.what == 5) {
                token = msg.getData().getString("iam-token");
                tokenExpiresAt = msg.getData().getLong("iam-token-exp-at");
            } else if (msg.what == 2) {
                token = null;
            }
            try {
                msg.replyTo.send(Message.obtain(null, msg.what));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    public static PfSsoService install(Application application) {
        PfSsoService service = new PfSsoService();
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(app);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(PACKAGE, SERVICE), new ComponentName(PACKAGE, SERVICE),
                service.messenger.getBinder());
        return service;
    }
}
