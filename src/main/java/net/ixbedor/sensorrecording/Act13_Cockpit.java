package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.RotationHandler;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.CockpitView;
import net.ixbedor.sensorrecording.views.GeoData;
import net.ixbedor.sensorrecording.views.MyMessage;

/**
 * Cockpit Display
 */
public class Act13_Cockpit extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // TAG for use in message logs
    static final String TAG = "A13;";

    private final float RAD2DEG = 57.29578F;
    public static Bitmap bitmapHorizon;
    public static Bitmap bitmapAircraft;
    /* supporting information about sensors */
    // 0 = none, 1 = fake signal rec., 2 = snsorEvent handler rec.
    public static int withGravitySensor;
    public static int withRotationSensor;
    private static int countDown = 10;
    private RotationHandler rotationHandler = new RotationHandler();
    private static final int countDownInit = 10;

    private WindowManager mWindowManager;
    private static AngleFunctions angleFunctions = new AngleFunctions();
    private FileHandler fhand;

    // cockpit flags as they were before the policy dialog was opened
    private static final boolean[] saveCockpit = new boolean[6];

    private Button buttonShow;
    private AppCompatCheckBox checkbox0;
    private AppCompatCheckBox checkbox1;
    private static boolean cockpitDialogIsActive = false;
    public static int checkBoxChanged = 0;
    public static boolean firstRunCockpit = true;
    private CockpitView cockpitView0;
    private CockpitView cockpitView1;
    private CockpitView cockpitView2;
    private CockpitView cockpitView3;
    private CockpitView cockpitView4;
    private CockpitView cockpitView5;
    // support to allow opening the help screen at the cockpit- section
    public static final int scrollToCockpit = 4711;

    private MyMessage myMessage; // class to show all messages to the user

    @Override
    protected void onStart() {
        super.onStart();
        // Listen for local snackbar messages
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    // Called when stopping the activity
    @Override
    protected void onStop() {
        super.onStop();

        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    // Our handler for received Intents. This will be called whenever an intent is broadcast.
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // procedure to show messages via snackbar from background contexts
            // get extra data

            String eMessage = intent.getStringExtra("text1");
            String eMessage2 = intent.getStringExtra("text2");
            int eDuration = intent.getIntExtra("duration", -1);

            // Missing extras arrive as null text and duration -1. MyMessage receives them
            // unchanged.
            myMessage.showMessage(eMessage, eMessage2, eDuration);
        }
    };

    @Override
    public void onClick(View view) {
        if (view == buttonShow) {

            // Opening help clears the active marker, so the next showCockpitPolicy call takes a
            // fresh snapshot of the flags.
            cockpitDialogIsActive = false;
            // open tthe help screen at the given position (cockpit)
            Intent intent = new Intent(this, Act99_Help.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", Act13_Cockpit.scrollToCockpit);
            intent.putExtras(bundle);
            MenuLine.myStartActivity(this, intent);
        }
    }

    /**
     * Check with the Cockpit Policy wether to start the Cockpit Activity at all..
     */
    private void checkCockpitPolicy() {

        // The policy check runs only once per process, because firstRunCockpit is static and is
        // never set back to true in this class.
        if (firstRunCockpit) {
            firstRunCockpit = false;
            cockpitDialogIsActive = false;
            showCockpitPolicy();
        }
    }

    // Dialog to show Cockpit Policy
    private void showCockpitPolicy() {

        // When flag 1 is already set, the dialog is never shown and the active marker is cleared.
        if (FileHandler.cockpitFlag[1]) {
            cockpitDialogIsActive = false;
            return;
        }

        // The snapshot is taken only when the dialog first opens. If the dialog is rebuilt while
        // it is still active, the saved flags stay at their state before the first opening, so
        // Abort restores them.
        if (!cockpitDialogIsActive) {
            // dialog is printed for the first time
            //  save current status of cockpitFlag only at this time...
            doWriteSettings();
            for (int i = 0; i < 6; i++) {
                saveCockpit[i] = FileHandler.cockpitFlag[i];
            }
        }

        cockpitDialogIsActive = true;

        final AlertDialog.Builder builder = new AlertDialog.Builder(Act13_Cockpit.this);
        builder.setCancelable(true);

        final LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.act13_dialog, null);

        // button to show help screen
        buttonShow = (Button) dialogView.findViewById(R.id.buttonShow);
        buttonShow.setOnClickListener(Act13_Cockpit.this);

        // the policy checkboxes to be evaluated...
        checkbox0 = (AppCompatCheckBox) dialogView.findViewById(R.id.checkbox_0);
        checkbox1 = (AppCompatCheckBox) dialogView.findViewById(R.id.checkbox_1);

        checkbox0.setChecked(FileHandler.cockpitFlag[0]);
        checkbox1.setChecked(FileHandler.cockpitFlag[1]);

        checkbox0.setOnCheckedChangeListener(this);
        checkbox1.setOnCheckedChangeListener(this);

        int cacheColor = FileHandler.cockpitFlag[0] ? R.color.colorAccent : R.color.white2;
        checkbox0.setSupportButtonTintList(ContextCompat.getColorStateList(this, cacheColor));
        cacheColor = FileHandler.cockpitFlag[1] ? R.color.colorAccent : R.color.white2;
        checkbox1.setSupportButtonTintList(ContextCompat.getColorStateList(this, cacheColor));

        checkBoxChanged = 0;

        builder.setCancelable(true);

        // Chain together various setter methods to set the dialog characteristics

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(getString(R.string.privContinue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // continue, write the updated cockpitFlags
                        dialog.cancel();
                        cockpitDialogIsActive = false;
                        doWriteSettings();
                    }
                })
                .setNegativeButton(getString(R.string.configAbort), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // abort, rewrite the original cockpitflags:
                        dialog.cancel();
                        cockpitDialogIsActive = false;
                        // Abort copies all six saved flags back, not just the two that the
                        // checkboxes edit, and then writes them out.
                        for (int i = 0; i < 6; i++) {
                            FileHandler.cockpitFlag[i] = saveCockpit[i];
                        }
                        doWriteSettings();

                    }
                });

        // Get the AlertDialog from create()

        final AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();

        }

        // to ensure full transparency -> alpha channel on background :

        int dimBackground = getResources().getColor(R.color.colorBackground);
        int fullAlpha = 0xff000000;
        fullAlpha = fullAlpha | dimBackground;

        // dialog.getWindow() is read even when the dialog was not shown because the activity is
        // finishing.
        dialog.getWindow().getDecorView().getBackground().setColorFilter(
                new LightingColorFilter(0xFF000000, fullAlpha)
        );


        if (isFinishing()) {
            return;
        }
        Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setBackgroundResource(R.drawable.buttonno);
        btn.setTextAppearance(this, R.style.ModeKey);
        btn.setAllCaps(false);
        btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setBackgroundResource(R.drawable.buttonyes);
        btn.setTextAppearance(this, R.style.ModeKey);
        btn.setAllCaps(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // store the checkbox state in the cockpit flags and tint the box
        switch (buttonView.getId()) {
            case R.id.checkbox_0: {
                FileHandler.cockpitFlag[0] = isChecked;
                int cacheColor = isChecked ? R.color.colorAccent : R.color.white2;
                checkbox0.setSupportButtonTintList(ContextCompat.getColorStateList(this, cacheColor));
            }
            break;
            case R.id.checkbox_1: {
                FileHandler.cockpitFlag[1] = isChecked;
                int cacheColor = isChecked ? R.color.colorAccent : R.color.white2;
                checkbox1.setSupportButtonTintList(ContextCompat.getColorStateList(this, cacheColor));
            }
            break;
        }
        // The counter counts every checkbox toggle, including ones for unknown ids, and it is
        // reset each time the dialog is built.
        checkBoxChanged++;
    }

    // get the version name of the app
    private String getVersionName() {
        // If the package lookup fails, the method returns an empty string, so the headline still
        // gets built.
        String aktVersion = "";
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            aktVersion = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return aktVersion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileHandler.logEntry(TAG + "onCreate");

        // countDown is static, so it is reset here, or it would carry over from an earlier
        // instance of this activity.
        countDown = countDownInit;
        setContentView(R.layout.act13_cockpit);

        View thisView = findViewById(android.R.id.content);

        myMessage = new MyMessage(this, thisView); // class to show all message

        TextView textView = findViewById(R.id.headline);
        Headline headline = new Headline(this);
        // Prepare headline in UI layout
        headline.waitForHeadline(textView, getString(R.string.app_name) +
                " " + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " +
                getVersionName(), getResources());
        // to distinguish between backup and current app,
        // the appname is changed with with the actual version number

        MenuLine menu = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menu.setMenuLine(this, getLayoutInflater(), hsv, R.id.button13);

        fhand = new FileHandler(this, thisView); // set up file handler

        cockpitView0 = findViewById(R.id.aCockpitView0);
        cockpitView1 = findViewById(R.id.aCockpitView1);
        cockpitView2 = findViewById(R.id.aCockpitView2);
        cockpitView3 = findViewById(R.id.aCockpitView3);
        cockpitView4 = findViewById(R.id.aCockpitView4);
        cockpitView5 = findViewById(R.id.aCockpitView5);

        // use textsize determined from layout
        // as reference for proper dimensioning
        textView = findViewById(R.id.grafText); // right and left size must be equal for
        // proper coublication of all TextView s of all graphics views
        float textSize = textView.getTextSize();
        // hide the table for graphics dimensioning
        TableLayout grafline = findViewById(R.id.grafLine);
        // The table is measured only for its text size and is hidden after reading it. Views that
        // are GONE still report the size set in the layout.
        grafline.setVisibility(View.GONE);
        //
        cockpitView0.setDefaults(textSize);
        cockpitView1.setDefaults(textSize);
        cockpitView2.setDefaults(textSize);
        cockpitView3.setDefaults(textSize);
        cockpitView4.setDefaults(textSize);
        cockpitView5.setDefaults(textSize);

        Resources res = getResources();
        bitmapAircraft = ((BitmapDrawable) res.getDrawable(R.drawable.aircraft)).getBitmap();
        bitmapHorizon = ((BitmapDrawable) res.getDrawable(R.drawable.horizon)).getBitmap();

        // These markers start at 0 so that real sensors can claim priority again with the first
        // event in this instance.
        withGravitySensor = 0;
        withRotationSensor = 0;

        // verify propper operation of all required sensors:

        int seIndex = Act01_Sensors.seStack.getIndex(0); // location
        // A -999 index means the sensor is not on the stack. A modus of 0 while the service is
        // running means the sensor is listed but not active.
        if (seIndex == -999) {
            // location service not possible on device
            myMessage.showMessage(getString(R.string.warnPosition), 0);
        } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
            // location service requested but not possible to run
            myMessage.showMessage(getString(R.string.actPosition), 0);
        }
        seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_GRAVITY);
        if (seIndex == -999) {
            // no gravity service is possible
            myMessage.showMessage(getString(R.string.warnGravity), 0);
            // check now accelerometer::
            seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ACCELEROMETER);
            if (seIndex == -999) {
                myMessage.showMessage(getString(R.string.warnAccel), 0);
            } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
                myMessage.showMessage(getString(R.string.actAccel), 0);
            }
        } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actGravity), 0);
        }
        seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ORIENTATION);
        if (seIndex == -999) {
            // no orientation service is possible
            myMessage.showMessage(getString(R.string.warnOrient), 0);
        } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actOrient), 0);
        }
        seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ROTATION_VECTOR);
        if (seIndex == -999) {
            // no rotation vector service is possible
            myMessage.showMessage(getString(R.string.warnRotation), 0);
        } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actRotation), 0);
        }

        if (Act01_Sensors.pressureSensorAvailable) {
            seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_PRESSURE);
            if (seIndex == -999) {
                myMessage.showMessage(getString(R.string.warnPressure), 0);
            } else if (Act01_Sensors.seStack.getEntry(seIndex).modus == 0 && SensorService.serviceIsRunning) {
                myMessage.showMessage(getString(R.string.actPressure), 0);
            }
        }
        // Slot 6 of windTriangle being exactly zero triggers the checkVar hint.
        if (FileHandler.windTriangle[6] == 0f) {
            myMessage.showMessage(getString(R.string.checkVar), 0);
        }
        checkCockpitPolicy();

        mWindowManager = getWindow().getWindowManager();

        Act01_Sensors sens = new Act01_Sensors();
        // verify, if the next statement will allow the screen to be constantly on
        sens.keepScreenOn(getWindow(), SensorService.serviceIsRunning);

    }

    // following procedure is called at changes of the coordinates
    private void msgLocationChanged(int sensorType, int accuracy) {
        if (sensorType == 0
                && Act01_Sensors.seStack.getIndex(sensorType) != -999) {
            // coordinates changed...
            cockpitView0.setValue1(0, GeoData.lastValidCoG);
            cockpitView1.setValue1(10, Act01_Sensors.globalGps.getSpeed());

            cockpitView4.setLocation(40, Act01_Sensors.globalGps);
            if (!Act01_Sensors.pressureDataAvailable) {
                // pressure report is not accessible, so altitude and climb rate
                // should come from GPS
                cockpitView2.setValue1(20, Act01_Sensors.globalGps.getAltitude());
                cockpitView3.setValue1(30, Act01_Sensors.globalClimbRateGPS);
            }
        }
    }

    // following procedure is caused by CALLBACK of sensor data received
    private void msgSensorChanged(int sensorType, int accuracy) {
        // the sensor values are stored in sensorValue as :
        // sensorvalue[entry][0-4]

        float cockpitX;
        float cockpitY;
        float cockpitZ;

        int stackPos = Act01_Sensors.seStack.getIndex(sensorType);

        // getIndex returns -999 for a sensor type that is not on the stack. Reading sensorValue
        // with that index would throw, so this check must come before the array access.
        if (stackPos == -999)
            return; //should not happen , but maybe Broadcast fires after disabling gps

        cockpitX = Act01_Sensors.sensorValue[stackPos][0];
        cockpitY = Act01_Sensors.sensorValue[stackPos][1];
        cockpitZ = Act01_Sensors.sensorValue[stackPos][2];
        float cockpitN = Act01_Sensors.sensorValue[stackPos][3];

        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // monitor if g-value come already..
            withGravitySensor = Math.max(withGravitySensor, 1);

            // The accelerometer only feeds the attitude view while no TYPE_GRAVITY reading has
            // arrived; once withGravitySensor is 2 it stays 2 until onCreate resets it to 0, so
            // the accelerometer values are ignored from then on.
            if (withGravitySensor < 2) // fake reading from ACCELEROMTER
                // process elements x,y,z
                cockpitView5.setValue3(51,
                        cockpitX, cockpitY, cockpitZ);

        }

        if (sensorType == Sensor.TYPE_GRAVITY) {
            // monitor if g-value come already..
            withGravitySensor = 2; // real reading from TYPE_GRAVITY

            // process elements x,y,z
            cockpitView5.setValue3(51, cockpitX, cockpitY, cockpitZ);

        }

        float rateOfTurn = 0;
        // Each orientation event decrements countDown, floored at -1, so it reaches 0 exactly once
        // per countdown. With countDownInit 10, the tenth orientation event with no rotation
        // vector event in between locks the screen to user portrait and sets withRotationSensor to
        // 1.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            // count down, but never below -1
            countDown = Math.max(countDown - 1, -1);
            if (countDown == 0) {
                withRotationSensor = 1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }

            rateOfTurn = SensorService.rateOfTurn;

            // heading normal fake reading from TYPE_ORIENTATION
            if (accuracy > 0) {
                int rotation;
                rotation = mWindowManager.getDefaultDisplay().getRotation();

                // adjust values to the current display rotation
                switch (rotation) {
                    case Surface.ROTATION_90:
                        cockpitX = cockpitX + 90.0f;
                        cockpitZ = cockpitZ - 90.0f;
                        break;
                    case Surface.ROTATION_180:
                        cockpitX = cockpitX + 180.0f;
                        cockpitY = cockpitY - 90.0f;
                        break;
                    case Surface.ROTATION_270:
                        cockpitX = cockpitX - 90.0f;
                        cockpitZ = cockpitZ + 90.0f;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        cockpitY = cockpitY + 90.0f;
                        break;
                }
                // normalize values to proper display
                cockpitX = angleFunctions.normalize360(cockpitX);
                cockpitY = angleFunctions.normalize180(cockpitY);
                cockpitZ = angleFunctions.normalize180(cockpitZ);

                // show the rate of turn
                cockpitView5.setValue1(50,
                        rateOfTurn);

                withRotationSensor = Math.max(withRotationSensor, 1);
                // use this FAKE data ONLY if real reading doesnt come for
                // heading
                if (withRotationSensor < 2) {
                    cockpitView0.setValue1(1, cockpitX);
                    cockpitView4.setValue2(
                            42, cockpitY,
                            cockpitZ);

                }
            }
        }

        // The accuracy > 0 check also skips this path for the -1 replay that onResume sends.
        if (sensorType == Sensor.TYPE_ROTATION_VECTOR && accuracy > 0) {
            // SensorEventHandler info
            withRotationSensor = 2;

            // A rotation vector event resets the countdown to 10 and releases the orientation
            // lock, so the orientation path can only lock the screen after ten orientation events
            // in a row.
            countDown = countDownInit; // no additional turn of mag sensor
            // this should be the new preferred mode for receiving values:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            float[] orientation;

            orientation = rotationHandler.updateOrientation(mWindowManager,
                    Act01_Sensors.sensorValue[stackPos]);
            cockpitX = orientation[0];
            cockpitY = orientation[1];
            cockpitZ = orientation[2];

            // heading
            cockpitView0.setValue1(1, cockpitX);
            // pitch and bank
            cockpitView4.setValue2(42, cockpitY,
                    cockpitZ);

        }
        // For pressure, the values in slots 2 and 3 are used as altitude and climb rate. In
        // msgLocationChanged, GPS altitude and climb only drive these views while
        // pressureDataAvailable is false, so the two sources do not overwrite each other.
        if (sensorType == Sensor.TYPE_PRESSURE) {
            // values[2] drives the altitude, values[3] the climb rate
            cockpitView2.setValue1(20, cockpitZ);
            cockpitView3.setValue1(30, cockpitN);
        }
    }

    // following code is used to secure Lifecycle EACH activity params
    // save data for restart of activity
    @Override
    protected void onPause() {
        super.onPause();
        FileHandler.logEntry(TAG + "onPause");

        // remove handler from cockpit
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);

        // block stack until next attach from any activity,
        // this makes sure this address will not be used
        // for communication until valid new activity is shown
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        FileHandler.consumerId = 0;

        doWriteSettings();
    }

    /**
     * A failed write is reported to the user and otherwise swallowed, so lifecycle callbacks
     * continue.
     */
    private void doWriteSettings() {
        try {
            fhand.writeSettings(this);
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    }

    // following code is used to secure Lifecycle
    // for initializing EACH activity on startup
    @Override
    protected void onResume() {
        super.onResume();
        FileHandler.logEntry(TAG + "onResume");

        // adjust events to current state
        msgLocationChanged(0, 6);
        // Replays the last stored values so the views are filled before new events arrive. The -1
        // accuracy keeps the rotation-dependent orientation and rotation vector branches from
        // running.
        msgSensorChanged(Sensor.TYPE_ROTATION_VECTOR, -1);
        msgSensorChanged(Sensor.TYPE_ORIENTATION, -1);
        msgSensorChanged(Sensor.TYPE_PRESSURE, -1);
        msgSensorChanged(Sensor.TYPE_GRAVITY, -1);

        // Handlers are attached only after the replay, and consumerId 13 marks this activity as
        // the receiver. onPause undoes all three steps.
        SensorService.eventHandler = eventHandler0;
        FileHandler.eventHandler3 = eventHandler0;
        FileHandler.consumerId = FileHandler.Act13_Consumer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileHandler.logEntry(TAG + "onDestroy");

    }

    @Override
    protected void onRestart() {
        FileHandler.logEntry(TAG + "onRestart");
        super.onRestart();
    }

    public void onProviderDisabled(String provider) {
        FileHandler.logEntry(TAG + "onProviderDisabled");
    }

    public void onProviderEnabled(String provider) {
        FileHandler.logEntry(TAG + "onProviderEnabled");
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        FileHandler.logEntry(TAG + "onStatusChanged");
    }

    // Define the Handler that receives sensor and location messages
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                try {
                    // mutex1 serializes access to the shared sensor arrays with other users of
                    // that mutex. release() in finally runs even when acquire() was interrupted,
                    // which adds a permit that was never taken.
                    FileHandler.mutex1.acquire();
                    // arg1 is the sensor type, arg2 the accuracy

                    int sensorType = msg.arg1;
                    int accuracy = msg.arg2;

                    int stackPos = Act01_Sensors.seStack.getIndex(sensorType);

                    // Type 0 marks location messages. Every other type must map to a stack
                    // position inside the range (0, size). Position 0 itself is also excluded, so
                    // an entry at index 0 never reaches msgSensorChanged through this handler.
                    if (sensorType == 0) // location
                        msgLocationChanged(sensorType, accuracy);
                    else if (stackPos > 0
                            && stackPos < Act01_Sensors.seStack.getSize()) {
                        msgSensorChanged(sensorType, accuracy);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    // implementing Replay Speed setting via the volume keys
    private boolean replaySpeedChanged = false;
    private final VolumeControl vol_ctrl = new VolumeControl();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled = vol_ctrl.handleKeyCode(this, myMessage, keyCode);
        // The flag stays true once any key press was handled by the volume control.
        replaySpeedChanged |= handled;
        return handled || superHandled;
    }
}
