/*
 * Help screen that shows hints matching the Android version and offers buttons that clear stored
 * flags in FileHandler's static settings, then relaunch the sensor or cockpit screen. onCreate
 * wires the views, can scroll to the cockpit section, deletes the app cache and shows or hides
 * sections from the current settings. Snackbar broadcasts are received only between onStart and
 * onStop. Every onPause writes the settings through doWriteSettings, so changes made in onClick
 * are saved at the latest when the screen is left.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act99_Help extends Activity implements View.OnClickListener {

   /**
    * Prefix for this class's FileHandler log entries, e.g. "A99;deleteDir;...".
    */
   static final String TAG = "A99;";

   // Helptext Android 8 und 10, Privacy aktivieren
   private Button buttonHere1;
   // Helptext TLS deaktivieren
   private Button buttonHere2;
   // Helptext Kein Cockpit
   private Button buttonHere3;
   // Setze auf Lite
   private Button buttonSetLite;
   // Setze auf Pro
   private Button buttonSetPro;

   // Meldungen im popup-Fenster
   private MyMessage myMessage;

   // Hinweis für Android 8
   private TextView android8warning;
   // Hinweis ab Android 10
   private TextView android10warning;
   /**
    * Shown together with buttonHere2 only while FileHandler.mapBoolean[9] is false.
    */
   private TextView helpText6b4;
   // Hilfetext mit anklickbaren Links
   private TextView helptextSectigo;
   private TextView helptextGAFOR;

   private MySharedPreferences msp;

   private FileHandler fhand;
   /**
    * Counts deleteDir calls since deleteCache last reset it; it is never decremented, so it counts
    * directories visited, not depth.
    */
   private int dirLevel = 0;

   /**
    * Becomes true once volumeControl handles a key and stays true for the lifetime of this
    * activity instance.
    */
   private boolean replaySpeedChanged = false;

   private final VolumeControl volumeControl = new VolumeControl();

   // Empfänger für Snackbar-Meldungen
   private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context mContext, Intent intent) {
         String text1 = intent.getStringExtra("text1");
         String text2 = intent.getStringExtra("text2");
         // duration is -1 when the sender omits it; a missing text extra arrives as null and is
         // passed on unchanged.
         int duration = intent.getIntExtra("duration", -1);
         myMessage.showMessage(text1, text2, duration);
      }
   };

   @Override
   protected void onStart() {
      super.onStart();
      // myMessage is created in onCreate, which always runs before onStart, so the receiver never
      // sees it null; registering here and unregistering in onStop limits messages to the time the
      // screen is visible.
      LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
              new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Unregister the snackbar receiver
      LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
   }

   @Override
   public void onClick(View v) {
      // Android 8 und 10
	  if (v == buttonHere1) {
		  // The two version tests are complementary, so exactly one block runs per click: below
		  // Android 10 (API 29) the Android 8 note flag is cleared, otherwise both privacy flags
		  // are cleared.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			  FileHandler.noteAndroid_8 = false;
			  doWriteSettings();
			  // The static flag is set before the start call, so it is already in place when
			  // Act01_Sensors is created.
			  Act01_Sensors.firstRun8 = true;
			  MenuLine.myStartActivity(this, new Intent(this, Act01_Sensors.class));
		  }
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			  FileHandler.privacyFlag[0] = false;
			  FileHandler.privacyFlag[1] = false;
			  doWriteSettings();
			  Act01_Sensors.firstRun10 = true;
			  MenuLine.myStartActivity( this, new Intent(this, Act01_Sensors.class));
		  }
	  }
      // Clears the map entries at index 8 and 9; with index 9 false, the next onCreate shows the
      // TLS help text and this button again.
      if (v == buttonHere2) {
		  FileHandler.mapBoolean[8] = false;
		  FileHandler.mapBoolean[9] = false;
		  // TLS auf 0 setzen
		  WeatherOverlay.tlsStatus = 0;
		  // Setting the old status to -1 makes it differ from the new status 0, so the two no
		  // longer match.
		  WeatherOverlay.oldTlsStatus = -1;
		  doWriteSettings();
	  }
      if (v == buttonHere3) {
         FileHandler.cockpitFlag[0] = false;
         FileHandler.cockpitFlag[1] = false;
         doWriteSettings();
         Act13_Cockpit.firstRunCockpit = true;
         MenuLine.myStartActivity( this, new Intent( this, Act13_Cockpit.class));
	  }
      // Both version buttons are hidden in onCreate, so these branches run only if the buttons are
      // made visible; each saves through msp before switching to the sensor screen.
      if (v == buttonSetLite) {
         MySharedPreferences.proVersion = false;
         MySharedPreferences.dontAskAgain = false;
         msp.saveData();
         MenuLine.myStartActivity( this, new Intent(this, Act01_Sensors.class));
      }
      if (v == buttonSetPro) {
         MySharedPreferences.proVersion = true;
         MySharedPreferences.dontAskAgain = true;
         msp.saveData();
         MenuLine.myStartActivity( this, new Intent(this, Act01_Sensors.class));
      }
   }

   /**
    * Catches any exception from writeSettings and reports it with the writeFailed text and
    * duration 0, so callers such as onClick and onPause carry on normally.
    */
   private void doWriteSettings() {
      try {
         fhand.writeSettings(this);
      } catch (Exception e) {
         myMessage.showMessage(getString(R.string.writeFailed), 0);
         e.printStackTrace();
      }
   }

   // Versionsname aus dem PackageManager holen
   private String getVersionName() {
      // Stays empty if the package lookup fails, so the headline then ends with a space.
      String version = "";
      try {
         version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (final PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return version;
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.act99_help);

      final View drawView = findViewById(android.R.id.content);
      myMessage = new MyMessage(this, drawView);

      final Bundle extras = getIntent().getExtras();
      if (extras != null) {
         // getInt returns 0 when "index" is absent, so the scroll happens only when the caller
         // passed Act13_Cockpit.scrollToCockpit, or when that constant itself is 0.
         if (extras.getInt("index") == Act13_Cockpit.scrollToCockpit) {
            final ScrollView sc = findViewById(R.id.ScrollView99);
            // The listener stays registered, so every later layout change of the scroll view
            // scrolls to the cockpit heading again.
            sc.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
               @Override
               public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                          int oldLeft, int oldTop, int oldRight, int oldBottom) {
                  final TextView cv = findViewById(R.id.ihelphead13);
                  // Read inside the layout callback because getTop only gives the real position
                  // after the heading has been laid out.
                  final int cvPosition = cv.getTop();
                  // Posting defers the scroll until the current layout pass has finished.
                  sc.post(new Runnable() {
                     @Override
                     public void run() {
                        sc.smoothScrollTo(0, cvPosition);
                     }
                  });
               }
            });
         }
      }

      buttonHere1 = findViewById(R.id.buttonHere1);
      buttonHere1.setOnClickListener(this);
      buttonHere2 = findViewById(R.id.buttonHere2);
      buttonHere2.setOnClickListener(this);
      buttonHere3 = findViewById(R.id.buttonHere3);
      buttonHere3.setOnClickListener(this);
      buttonSetLite = findViewById(R.id.buttonSetLite);
      buttonSetLite.setOnClickListener(this);
      buttonSetPro = findViewById(R.id.buttonSetPro);
      buttonSetPro.setOnClickListener(this);
      android8warning = findViewById(R.id.android8warning);
      android10warning = findViewById(R.id.android10warning);
      helpText6b4 = findViewById(R.id.ihelptext6b4);
      helptextSectigo = findViewById(R.id.ihelptextSsectigo);
      // Makes links in this text clickable; without a movement method they are drawn but ignore
      // taps.
      helptextSectigo.setMovementMethod(LinkMovementMethod.getInstance());
      helptextGAFOR = findViewById(R.id.ihelptext6l);


      final Headline headline = new Headline(this);
      headline.waitForHeadline((TextView) findViewById(R.id.headline),
              getString(R.string.app_name) + " " +
                      MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " +
                      getVersionName(),
              this.getResources());


      final MenuLine menuLine = new MenuLine(this);
      final CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
      menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button99);

      // Settings live in the private "SENSOR_DATA" preferences file.
      msp = new MySharedPreferences( this, getSharedPreferences("SENSOR_DATA", Context.MODE_PRIVATE));

      fhand = new FileHandler(this, drawView);

      // Q is API 29; below it only the Android 8 hint is shown, otherwise only the Android 10
      // hint, while buttonHere1 is visible in both cases.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // 29
         android8warning.setVisibility(View.VISIBLE);
         android10warning.setVisibility(View.GONE);
         buttonHere1.setVisibility(View.VISIBLE);
      } else {
         android10warning.setVisibility(View.VISIBLE);
         android8warning.setVisibility(View.GONE);
         buttonHere1.setVisibility(View.VISIBLE);
      }

      if (FileHandler.mapBoolean[9]) {
         helpText6b4.setVisibility(View.GONE);
         buttonHere2.setVisibility(View.GONE);
      } else {
         helpText6b4.setVisibility(View.VISIBLE);
         buttonHere2.setVisibility(View.VISIBLE);
      }

      buttonSetLite.setVisibility(View.GONE);
      buttonSetPro.setVisibility(View.GONE);
      // Cachedir löschen
      deleteCache(this);
      // Bildschirm anlassen, solange der Service läuft
      final Window window = getWindow();
      // A new Act01_Sensors object is created only to call keepScreenOn on this window with the
      // current service state.
      new Act01_Sensors().keepScreenOn(window, SensorService.serviceIsRunning);
   }

   private void deleteCache(Context context) {
      try {
         final File dir = context.getCacheDir();
         // Reset before each run so the limit of 100 deleteDir calls applies per cache cleanup;
         // any exception during the walk is caught here and only printed.
         dirLevel = 0;
         deleteDir(dir);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Recursive deletion of app cache files
   private boolean deleteDir(File dir) {

      FileHandler.logEntry(TAG + "deleteDir;dirLevel;" + dirLevel + ";dir;" + dir);

      // Stops after 100 calls in total; a cache with more directories is left partly undeleted,
      // and false is returned up the chain.
      if (++dirLevel > 100) return false;

      if (dir != null && dir.isDirectory()) {
         String[] children = dir.list();
         for (int i = 0; i < children.length; i++) {
            final File path = new File(dir, children[i]);
            boolean success;
            if (path.isDirectory()) {
               success = deleteDir(path);
               // A failed subdirectory aborts the whole walk, whereas a failed file deletion is
               // only logged and the loop goes on; any file left behind then makes the final
               // dir.delete fail.
               if (!success) {
                  return false;
               }
            } else {  //  die Kinder zuerst löschen
               success = path.delete();
               FileHandler.logEntry(TAG + "deleteDir;path.delete();" + path + ";success;" + success);
            }
         }
         // The directory is now empty so delete it
         final boolean success = dir.delete();
         // The top-level call also tries to delete the cache directory itself once its contents
         // are gone.
         FileHandler.logEntry(TAG + "deleteDir;dir.delete();" + dir + ";return;" + success);
         return success;

      } else {
         // A null argument or a plain file yields false without deleting anything.
         return false;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // consumerId is 0 while the screen is paused and Act99_Consumer while it is resumed, so this
      // screen is the current consumer only while it is in the foreground.
      FileHandler.consumerId = 0;
      doWriteSettings();
   }

   @Override
   protected void onResume() {
      super.onResume();
      FileHandler.consumerId = FileHandler.Act99_Consumer;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // super runs first and volumeControl runs in every case; the key counts as handled if either
      // one handled it, e.g. super false and volume true returns true.
      boolean superHandled = super.onKeyDown(keyCode, event);
      boolean handled = volumeControl.handleKeyCode(this,  myMessage, keyCode);
      replaySpeedChanged |= handled;
      return handled || superHandled;
   }

}
