// Stand-in for the part of the device's account service that Robolectric's AccountManager leaves
// out: notifyAccountAuthenticated answers whether the account is there. Every other call stays
// with Robolectric's ShadowAccountManager. Registered for the tests and the start in
// robolectric.properties.
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;

@Implements(AccountManager.class)
public class AccountManagerStandIn extends ShadowAccountManager {

    @Implementation
    protected boolean notifyAccountAuthenticated(Account account) {
        return Arrays.asList(getAccounts()).contains(account);
    }
}
