package net.ixbedor.sensorrecording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does, not part of the test suite:
 *   mvn test -Dtest=RunApp -Dscreens=button06,button14
 * starts the stand-ins of stubs/, builds the launcher, then taps the named menu buttons in turn;
 * each screen shown is drawn to target/screens/<screen>.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        // the stand-ins of stubs/ for the weather servers and a GDL90 receiver
        startStandIn("WeatherServer", STUBS_DIR.toString(), "stubs/data");
        startStandIn("GDL90Sender", "stubs/data/traffic.txt");
        // Waits up to 60000 ms for the weather server on port 443 before the launcher is built, so
        // the first weather requests find it listening.
        waitForPort(443, 60000);
        Activity screen = startLauncher();
        show(screen);
        for (String button : System.getProperty("screens", "").split(",")) {
            // Blank names are skipped, so with no -Dscreens (default "") only the launcher is
            // shown, and stray commas such as "a,,b" do no harm.
            if (button.trim().isEmpty()) continue;
            // Names are resource id names such as button06, looked up at run time; an unknown name
            // gives id 0.
            int id = app().getResources().getIdentifier(button.trim(), "id", app().getPackageName());
            screen = openMenu(screen, id);
            show(screen);
        }
    }

    private void show(Activity activity) throws Exception {
        // 20 rounds of idling plus 50 ms sleeps (about 1 s) let work from background threads reach
        // the main looper before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws for a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity class, so showing the same screen twice overwrites
        // its PNG.
        String name = activity.getClass().getSimpleName();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== " + name);
        printTexts(root);
    }

    private void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
