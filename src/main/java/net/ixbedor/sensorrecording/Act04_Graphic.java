package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.SensorData;
import net.ixbedor.sensorrecording.views.MyMessage;
import net.ixbedor.sensorrecording.views.TimeView;

/**
 * Two time graphs (TimeView 0 and 1) of the sensors chosen in FileHandler.graphicSelect[0] and
 * [1], or the spectrum, the spectrogram or nothing.
 */
public class Act04_Graphic extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    static final String TAG = "A04;";

    private MyMessage myMessage;
    private FileHandler fhand;
    private final VolumeControl volumeControl = new VolumeControl();

    private final TimeView[] timeView = new TimeView[2];
    private final Spinner[] spinner = new Spinner[2];
    private final ImageButton[] buttonConfig = new ImageButton[2];
    private final ImageButton[] buttonAll = new ImageButton[2];

    // -------------------------------
    // Handler for location and sensor change events: arg1 = sensor type, arg2 = value count
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                try {
                    // mutex1 keeps seStack and the value arrays from changing while they are read.
                    FileHandler.mutex1.acquire();
                    // A replay that added a sensor has moved the pseudo indices behind seStack.
                    if (spinner[0].getCount() != Act01_Sensors.indexGraphicOFF + 1) fillSelectors();
                    int type = msg.arg1;
                    int index = Act01_Sensors.seStack.getIndex(type);
                    for (int k = 0; k < 2; k++) {
                        int select = FileHandler.graphicSelect[k];
                        // -999: the type is not in seStack.
                        if (index != -999 && index == select) {
                            FiveValues fv = Act01_Sensors.seStack.getEntry(index).timeData.getLast1Values();
                            // null while the sensor has no values yet.
                            if (fv != null)
                                timeView[k].updateMinMax(select, fv.x, fv.y, fv.z, fv.v, fv.provider);
                        } else if (type == -1 && (select == Act01_Sensors.indexFFT1 || select == Act01_Sensors.indexFFT2)) {
                            timeView[k].changeConfig();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                }
            }
            return false;
        }
    });

    // Zoom and pan in one view (arg1 = its id, arg2 = task 1..4) redraw the other one; the scale
    // state of TimeView is static.
    private final Handler scaleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null && msg.arg1 >= 0 && msg.arg1 < 2) {
                // Zooming or panning one view redraws the other: 1 - arg1 is the other view's id.
                timeView[1 - msg.arg1].changeConfig();
            }
            return false;
        }
    });

    // Receiver for snackbar messages
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    private String getVersionName() {
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act04_graphic);

        // Attach text window to snackbar output
        View contentView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, contentView);

        // Display application name and flavor
        Headline hl = new Headline(this);
        hl.waitForHeadline((TextView) findViewById(R.id.headline), getString(R.string.app_name) + " " + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " + getVersionName(), getResources());
        // Setup menu line at the top
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button04);

        // Create filehandler
        fhand = new FileHandler(this, contentView);

        // The graphs take the text size of the label so both match.
        float textSize = ((TextView) findViewById(R.id.grafText)).getTextSize();
        timeView[0] = findViewById(R.id.aTimeView0);
        timeView[1] = findViewById(R.id.aTimeView1);
        spinner[0] = findViewById(R.id.spinnerGraphic0);
        spinner[1] = findViewById(R.id.spinnerGraphic1);
        buttonConfig[0] = findViewById(R.id.buttonConfig0);
        buttonConfig[1] = findViewById(R.id.buttonConfig1);
        buttonAll[0] = findViewById(R.id.buttonAll0);
        buttonAll[1] = findViewById(R.id.buttonAll1);
        for (int k = 0; k < 2; k++) {
            timeView[k].setDefaults(k, textSize, getString(R.string.noData), buttonConfig[k], buttonAll[k]);
            buttonConfig[k].setOnClickListener(this);
            buttonAll[k].setOnClickListener(this);
            spinner[k].setOnItemSelectedListener(this);
        }

        //  Set the keep screen on flag if set by user preference
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } // onCreate()

    // -------------------------------
    // Fill both selectors: seStack descriptions, spectrum, spectrogram, off. A selection out of
    // range (-999 after a replay remap) falls back to the default index of the view.
    private void fillSelectors() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            list.add(Act01_Sensors.seStack.getEntry(i).description);
        }
        list.add(getString(R.string.a04_spectrum));
        list.add(getString(R.string.a04_spectrogram));
        list.add(getString(R.string.a04_off));
        for (int k = 0; k < 2; k++) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_format_panel, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner[k].setAdapter(adapter);
            // A selection out of range falls back to view 0 → row 0, view 1 → row 1. min covers a
            // seStack with fewer rows.
            if (FileHandler.graphicSelect[k] < 0 || FileHandler.graphicSelect[k] > Act01_Sensors.indexGraphicOFF)
                FileHandler.graphicSelect[k] = Math.min(k, Act01_Sensors.indexGraphicOFF);
            spinner[k].setSelection(FileHandler.graphicSelect[k]);
            // The view starts empty for its new selection.
            timeView[k].clearValues(FileHandler.graphicSelect[k]);
        }
    }

    // Spinner changed
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        for (int k = 0; k < 2; k++) {
            if (parent == spinner[k]) {
                // The spinner position equals the graphic index because the list is built in
                // seStack order, followed by the pseudo entries.
                FileHandler.graphicSelect[k] = pos;
                timeView[k].clearValues(pos);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        for (int k = 0; k < 2; k++) {
            if (view == buttonConfig[k]) showConfigDialog(k);
            if (view == buttonAll[k]) timeView[k].reset();
        }
    }

    // -------------------------------
    // Dialog with one checkbox per curve of the selected graphic, bound to graphOnOff[i][viewId]
    private void showConfigDialog(final int viewId) {
        int select = FileHandler.graphicSelect[viewId];
        final SensorData se;
        if (select == Act01_Sensors.indexFFT1 || select == Act01_Sensors.indexFFT2)
            se = Act01_Sensors.spectrumData;
        else if (select >= 0 && select < Act01_Sensors.seStack.getSize())
            se = Act01_Sensors.seStack.getEntry(select);
        else
            return;
        // graphNum is capped at graphMax, the number of curves one graphic holds.
        int n = Math.min(se.graphNum, SensorData.graphMax);
        String[] items = new String[n];
        boolean[] checked = new boolean[n];
        for (int i = 0; i < n; i++) {
            items[i] = se.graphText[i];
            checked[i] = se.graphOnOff[i][viewId];
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(se.description);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Changes the shared SensorData at once; the view is redrawn when the dialog
                // closes.
                se.graphOnOff[which][viewId] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timeView[viewId].changeConfig();
            }
        });
        // A dialog shown on a finishing screen has no window to attach to.
        if (!isFinishing()) builder.show();
    }

    // -----------------------------------------
    // By pause(), do not receive any more events and save settings
    @Override
    protected void onPause() {
        super.onPause();
        // Remove all messages
        eventHandler0.removeCallbacksAndMessages(null);
        scaleHandler.removeCallbacksAndMessages(null);
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        TimeView.eventHandler = null;
        FileHandler.consumerId = 0;
        // Save settings
        try {
            fhand.writeSettings(this);
            myMessage.showMessage(getString(R.string.writeFlags), -1);
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    } // onPause()

    // -----------------------------------------
    // By resume(), events are requested by own class
    @Override
    protected void onResume() {
        super.onResume();
        // The selectors are filled before the handlers are registered, because the event handler
        // reads the spinner count and the views.
        fillSelectors();
        SensorService.eventHandler = eventHandler0; // synchronous request
        FileHandler.eventHandler3 = eventHandler0; // asynchronous request
        TimeView.eventHandler = scaleHandler;
        FileHandler.consumerId = FileHandler.Act04_Consumer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        return volumeControl.handleKeyCode(this, myMessage, keyCode) || superHandled;
    }
}
