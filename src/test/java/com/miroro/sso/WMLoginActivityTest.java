/*
 * Opens WMLoginActivity through Robolectric's full create, start and resume setup, then checks how
 * its domain and country spinners were filled.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.miroro.sso.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WMLoginActivityTest {

    @Test
    public void opensWithDropdownsFromAssets() {
        try (ActivityController<WMLoginActivity> controller =
                     Robolectric.buildActivity(WMLoginActivity.class).setup()) {
            WMLoginActivity activity = controller.get();
            Spinner domain = activity.findViewById(R.id.domain);
            Spinner country = activity.findViewById(R.id.country);
            assertEquals(5, domain.getCount());
            // Domain entries are maps, so the selected entry's "id" value is compared: STORE must
            // be selected when the screen opens, with five domain entries and four countries.
            assertEquals("STORE", ((Map<?, ?>) domain.getSelectedItem()).get("id"));
            assertEquals(4, country.getCount());
        }
    }
}
