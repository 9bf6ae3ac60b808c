/*
 * Opens the upgrade screen with debug logging switched on through SensorSpecials.ini. It reads the
 * app's Z_ log files to check that billing setup answered BILLING_UNAVAILABLE. It then checks that
 * the app stays Lite in its flavor, headline, upgrade text and stored preference. A click on the
 * upgrade key must start no activity.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


/** Upgrade: no Play Store under Robolectric, so billing answers "not available". */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTest {

    @Test
    public void withoutPurchaseTheAppStaysLite() throws Exception {
        // debug=1: the app's log shows what billing answered
        Files.write(appFile("SensorSpecials.ini").toPath(), "debug=1\n".getBytes(StandardCharsets.UTF_8));
        Act96_Upgrade screen;
        String log = "";
        try {
            screen = openMenu(startLauncher(), R.id.button96);
            // Runs the work posted to the main looper so that it is done before the log files are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // Joins every file whose name starts with Z_ in the folder of SensorSpecials.ini into
            // one string.
            for (File f : appFile("SensorSpecials.ini").getParentFile().listFiles())
                if (f.getName().startsWith("Z_")) log += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } finally {
            // Runs even when opening the screen fails, since debugLevel is static and would stay
            // set for later tests.
            FileHandler.debugLevel = 0;     // no debug log for the tests that follow
        }
        // The whole log is the failure message, so a failed assert shows what billing answered.
        assertTrue(log, log.contains("A96;onBillingSetupFinished;responseCode;"
                + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + ";"));

        assertEquals(MySharedPreferences.flavorLite, MySharedPreferences.getAppFlavor());
        assertTrue(((TextView) screen.findViewById(R.id.headline)).getText().toString().contains(" Lite "));
        assertEquals(screen.getString(R.string.a96_01_01_a),
                ((TextView) screen.findViewById(R.id.TextUpgrade)).getText().toString());
        assertFalse(app().getSharedPreferences(MySharedPreferences.prefName, 0).getBoolean("pv", false));

        // Empties the queue of started activities, so the check after the click sees only what the
        // click started.
        while (shadowOf(screen).getNextStartedActivity() != null) { }  // what was started before
        screen.findViewById(R.id.KeyUpgrade).performClick();     // nothing to buy: no purchase flow
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The upgrade screen stays open and its launcher button stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button96).getVisibility());
        assertEquals(MySharedPreferences.flavorLite, MySharedPreferences.getAppFlavor());
    }
}
