/*
 * Covers the privacy screen, the reset buttons of the help screen, and the path from the cockpit's
 * first-run dialog into help. Screens open as the app opens them: started takes the intent an
 * activity last sent, checks its target and builds that activity. Each check therefore follows the
 * real hand-over. Reset effects are read from the flags in memory and from the lines written to
 * SensorSettings.ini.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyHelpTest extends AppTest {

    /**
     * Walks the view tree depth first and returns true when any TextView shows exactly the given
     * text. Other views are searched only through their children.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private String settings() throws Exception {
        return new String(Files.readAllBytes(appFile("SensorSettings.ini").toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Taking the intent off the queue means a second call sees the next one. If nothing was
        // started, the null intent fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void privacyTextWithCloseButtonOnFreshInstall() {
        // With no settings written, the launcher's first run in this process opens the privacy
        // notes by itself.
        Act01_Sensors.firstRun10 = true;          // first start of a new process, no settings yet
        Act01_Sensors launcher = startLauncher();
        Act98_Privacy privacy = started(launcher, Act98_Privacy.class);
        View root = privacy.findViewById(android.R.id.content);
        assertTrue(showsText(root, privacy.getString(R.string.lb_98_privacy_text)));
        View close = privacy.findViewById(R.id.privClose);
        // The notes opened at first start carry a close button, and clicking it finishes the
        // screen.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(privacy.isFinishing());

        // Opened from the menu, the same screen keeps the close button invisible.
        privacy = openMenu(launcher, R.id.button98);        // from the menu: no close button
        assertTrue(showsText(privacy.findViewById(android.R.id.content), privacy.getString(R.string.lb_98_privacy_text)));
        assertEquals(View.INVISIBLE, privacy.findViewById(R.id.privClose).getVisibility());
    }

    @Test
    public void helpResetButtonsClearTheirFlags() throws Exception {
        // All five flags start true, so each button's effect shows as a change to false.
        Files.write(appFile("SensorSettings.ini").toPath(),
                "rf00=true\nrf01=true\ncp00=true\ncp01=true\nmb08=true\n".getBytes(StandardCharsets.UTF_8));
        Act99_Help help = openMenu(startLauncher(), R.id.button99);
        assertEquals(help.getString(R.string.lb_99_head_cockpit),
                ((TextView) help.findViewById(R.id.ihelphead13)).getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.android10warning).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.android8warning).getVisibility());

        // A non-zero TLS status lets the checks below see it reset to 0, with the previous status
        // set to -1.
        WeatherOverlay.tlsStatus = 2;
        help.findViewById(R.id.buttonHere2).performClick();    // TLS flags
        assertFalse(FileHandler.mapBoolean[8]);
        assertEquals(0, WeatherOverlay.tlsStatus);
        assertEquals(-1, WeatherOverlay.oldTlsStatus);
        // The TLS button writes mb08 and mb09 as false, on adjacent lines of the file.
        assertTrue(settings().contains("mb08=false\nmb09=false\n"));

        help.findViewById(R.id.buttonHere3).performClick();    // cockpit flags: the policy dialog again
        assertTrue(settings().contains("cp00=false\ncp01=false\n"));
        // The button then starts the cockpit screen, which shows its policy dialog again because
        // cp00 and cp01 are now false.
        started(help, Act13_Cockpit.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        help.findViewById(R.id.buttonHere1).performClick();    // privacy flags: the notes again
        assertTrue(settings().contains("rf00=false\nrf01=false\n"));
        // The privacy button restarts the launcher. With rf00 and rf01 cleared, the launcher opens
        // the notes with the close extra set to true.
        Act01_Sensors launcher = started(help, Act01_Sensors.class);
        Intent privacy = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Act98_Privacy.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getBooleanExtra("close", false));
    }

    @Test
    public void cockpitDialogOpensHelpAtTheCockpitPart() {
        Act01_Sensors launcher = startLauncher();
        Act13_Cockpit.firstRunCockpit = true;      // first opening in a new process
        Act13_Cockpit cockpit = openMenu(launcher, R.id.button13);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonShow).performClick();
        Act99_Help help = started(cockpit, Act99_Help.class);
        View screen = help.getWindow().getDecorView();
        // Each of the 100 steps advances the clock by one 16 ms frame and draws the whole window,
        // giving the scroll 1.6 s of frames to finish.
        for (int frame = 0; frame < 100; frame++) {            // the smooth scroll runs frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        int top = help.findViewById(R.id.ihelphead13).getTop();
        assertTrue(top > 0);
        // The scroll must end with heading 13 exactly at the top of the scrolled area.
        assertEquals(top, ((ScrollView) help.findViewById(R.id.ScrollView99)).getScrollY());
    }
}
