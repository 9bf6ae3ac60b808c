/*
 * Shows and edits the recording configuration. Nine fixed spinners each store their chosen
 * position in a FileHandler.extraFlag slot. A table built from Act01_Sensors.seStack gives each
 * sensor a spinner for its recording mode, plus a final row that sets every sensor at once. All
 * spinner changes arrive in onItemSelected, which writes straight into those shared static values;
 * a spinner6 selection made after the initial callbacks also clears the recorded GPS, network and
 * sensor time data while holding FileHandler.mutex1. On pause the settings are written through
 * FileHandler and eventHandler2, if set, gets an update message; on resume FileHandler.consumerId
 * names this screen.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.SensorStack;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act02_Config extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Static so that another component can install it; while it is null, sendMsgUpdate sends
     * nothing.
     */
    public static volatile Handler eventHandler2 = null;
    static final String TAG = "A02;";
    /**
     * Resting position of the final "all sensors" row: a selection below it is copied to every
     * sensor, and the row then returns to this position.
     */
    private final int indexALL = 3;
    /**
     * Filled from Act01_Sensors.seStack in onCreate; its rows and their spinners drive the table
     * and are matched by reference in onItemSelected.
     */
    SensorStack configStack = new SensorStack();
    private Spinner spinner0, spinner1, spinner2, spinner3, spinner4;
    private Spinner spinner6, spinner7, spinner8, spinner9;
    private FileHandler fhand;
    /**
     * Counts every onItemSelected callback; it is compared with the number of spinners on this
     * screen to decide when a spinner6 selection clears data.
     */
    private int flagsChanged = 0;
    private boolean replaySpeedChanged = false;
    private MyMessage myMessage;

    /**
     * Handles snackbar requests coming from background tasks.
     */
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            // A missing extra yields -1, which is passed on to MyMessage unchanged.
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so snackbar broadcasts are shown only while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    private final VolumeControl volumeControl = new VolumeControl();

    /**
     * Returns the empty string if the package lookup throws.
     */
    private String getVersionName() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * Create the Table showing the sensors used
     *
     * @param mStack sensorStack containing all values
     */
    private void generateTable(SensorStack mStack) {
        TableLayout sensorTable = findViewById(R.id.Table_01_Sensors);
        // Returns without building anything if the stack or the table view is missing.
        if ((mStack == null) || (sensorTable == null)) return;

        int mColumnCount = 2;
        int mRowCount = mStack.getSize();
        String[] entryStr = new String[mColumnCount];
        // generates the Table ...
        boolean[] entryLeft = {false, true};
        int ii, jj;

        TextView txtViewSmall;
        for (ii = 0; ii < mRowCount; ii++) {
            TableRow tr = new TableRow(this);
            entryStr[0] = "" + mStack.getEntry(ii).type;
            entryStr[1] = "" + mStack.getEntry(ii).description;
            // Type codes -1, -2 and 0 are shown as text labels instead of numbers; -3 replaces
            // both the type and the description with the "all sensors" row text.
            if (mStack.getEntry(ii).type == -1)
                entryStr[0] = getString(R.string.na14type);
            if (mStack.getEntry(ii).type == -2)
                entryStr[0] = getString(R.string.battType);
            if (mStack.getEntry(ii).type == 0)
                entryStr[0] = getString(R.string.nagltype);
            if (mStack.getEntry(ii).type == -3) {
                entryStr[0] = "*****";
                entryStr[1] = getString(R.string.setAllSensors);
            }

            for (jj = 0; jj < mColumnCount; jj++) {
                int styleID = R.style.TableEntry_Right;
                if (entryLeft[jj]) styleID = R.style.TableEntry_Left;
                txtViewSmall = new TextView(this, null, 0, styleID);
                txtViewSmall.setText(" " + entryStr[jj]);
                txtViewSmall.setTextColor(Act01_Sensors.colorValid);
                // The last row is the "all sensors" row and is drawn in bold italic.
                if (ii == (mRowCount - 1))
                    txtViewSmall.setTextAppearance(R.style.TableEntryBoldItalic);
                tr.addView(txtViewSmall);
            }
            int spinnerID;
            // The last row uses the array that holds the extra "all" entry, and its mode is forced
            // to indexALL before the clamp below.
            if (ii == (mRowCount - 1)) {
                mStack.getEntry(ii).modus = indexALL;
                spinnerID = R.array.spinner_recording_all;
            } else
                spinnerID = R.array.spinner_recording;
            mStack.getEntry(ii).spinner1 = new Spinner(this);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, spinnerID, R.layout.spinner_format);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mStack.getEntry(ii).spinner1.setAdapter(adapter);
            jj = mStack.getEntry(ii).modus;
            // Clamps the stored mode to the adapter's range and writes the clamped value back. For
            // example, modus 5 with 4 entries becomes 3.
            jj = Math.min(jj, adapter.getCount() - 1);
            mStack.getEntry(ii).modus = jj;
            mStack.getEntry(ii).spinner1.setSelection(jj);
            // Every row spinner reports to this activity, and onItemSelected finds the row by
            // comparing spinner references.
            mStack.getEntry(ii).spinner1.setOnItemSelectedListener(this);
            tr.addView(mStack.getEntry(ii).spinner1);
            sensorTable.addView(tr);
        } // for ii (Table lines)
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act02_config);
        // Create the view for overlaying the message for user interaction
        View rootView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, rootView);
        // refreshes the headline
        Headline headline = new Headline(this);
        TextView tv = findViewById(R.id.headline);
        headline.waitForHeadline(tv,
                getString(R.string.app_name) + " "
                        + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]
                        + " "
                        + getVersionName(),
                getResources());
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button02);

        fhand = new FileHandler(this, rootView);
        flagsChanged = 0;

        spinner0 = findViewById(R.id.spinner0);
        ArrayAdapter<CharSequence> adapter0 = ArrayAdapter.createFromResource(this,
                R.array.spinner_temp, R.layout.spinner_format);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner0.setAdapter(adapter0);
        // Each stored flag is clamped to its adapter's last position before it is selected; for
        // example, 7 with 5 entries becomes 4. The same pattern repeats for every fixed spinner,
        // and slot 5 has no spinner here.
        FileHandler.extraFlag[0] = Math.min(FileHandler.extraFlag[0], adapter0.getCount() - 1);
        spinner0.setSelection(FileHandler.extraFlag[0]);
        spinner0.setOnItemSelectedListener(this);

        spinner1 = findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                R.array.spinner_separat, R.layout.spinner_format);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        FileHandler.extraFlag[1] = Math.min(FileHandler.extraFlag[1], adapter1.getCount() - 1);
        spinner1.setSelection(FileHandler.extraFlag[1]);
        spinner1.setOnItemSelectedListener(this);

        spinner2 = findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.spinner_period, R.layout.spinner_format);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        FileHandler.extraFlag[2] = Math.min(FileHandler.extraFlag[2], adapter2.getCount() - 1);
        spinner2.setSelection(FileHandler.extraFlag[2]);
        spinner2.setOnItemSelectedListener(this);

        spinner3 = findViewById(R.id.spinner3);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.spinner_frequency, R.layout.spinner_format);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        FileHandler.extraFlag[3] = Math.min(FileHandler.extraFlag[3], adapter3.getCount() - 1);
        spinner3.setSelection(FileHandler.extraFlag[3]);
        spinner3.setOnItemSelectedListener(this);

        spinner4 = findViewById(R.id.spinner4);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.spinner_dist_trav, R.layout.spinner_format);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter4);
        FileHandler.extraFlag[4] = Math.min(FileHandler.extraFlag[4], adapter4.getCount() - 1);
        spinner4.setSelection(FileHandler.extraFlag[4]);
        spinner4.setOnItemSelectedListener(this);

        spinner6 = findViewById(R.id.spinner6);
        ArrayAdapter<CharSequence> adapter6 = ArrayAdapter.createFromResource(this,
                R.array.spinner_stack_limit, R.layout.spinner_format);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner6.setAdapter(adapter6);
        FileHandler.extraFlag[6] = Math.min(FileHandler.extraFlag[6], adapter6.getCount() - 1);
        spinner6.setSelection(FileHandler.extraFlag[6]);
        spinner6.setOnItemSelectedListener(this);

        spinner7 = findViewById(R.id.spinner7);
        ArrayAdapter<CharSequence> adapter7 = ArrayAdapter.createFromResource(this,
                R.array.spinner_no_yes, R.layout.spinner_format);
        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner7.setAdapter(adapter7);
        FileHandler.extraFlag[7] = Math.min(FileHandler.extraFlag[7], adapter7.getCount() - 1);
        spinner7.setSelection(FileHandler.extraFlag[7]);
        spinner7.setOnItemSelectedListener(this);

        spinner8 = findViewById(R.id.spinner8);
        ArrayAdapter<CharSequence> adapter8 = ArrayAdapter.createFromResource(this,
                R.array.spinner_pause, R.layout.spinner_format);
        adapter8.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner8.setAdapter(adapter8);
        FileHandler.extraFlag[8] = Math.min(FileHandler.extraFlag[8], adapter8.getCount() - 1);
        spinner8.setSelection(FileHandler.extraFlag[8]);
        spinner8.setOnItemSelectedListener(this);

        spinner9 = findViewById(R.id.spinner9);
        ArrayAdapter<CharSequence> adapter9 = ArrayAdapter.createFromResource(this,
                R.array.spinner_scale, R.layout.spinner_format);
        adapter9.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner9.setAdapter(adapter9);
        FileHandler.extraFlag[9] = Math.min(FileHandler.extraFlag[9], adapter9.getCount() - 1);
        spinner9.setSelection(FileHandler.extraFlag[9]);
        spinner9.setOnItemSelectedListener(this);

        // Must run before generateTable, which reads the rows of configStack.
        configStack.createConfigStack(Act01_Sensors.seStack);
        generateTable(configStack);

        // Keeps the screen on according to whether SensorService is running.
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } // onCreate

    /**
     * arg1 is always 1 and arg2 carries the message type; onPause sends type 1.
     */
    private void sendMsgUpdate(int msgType) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = msgType;
        if (eventHandler2 == null) return;
        try {
            eventHandler2.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1,
                               int arg2, long arg3) {
        int id;

        // Finds the table row that owns the spinner, leaving id at -1 if there is none. The fixed
        // spinners then override id with 1000 plus their flag index.
        for (id = 0; id < configStack.getSize(); id++) {
            if (arg0 == configStack.getEntry(id).spinner1) break;
        }
        if (id >= configStack.getSize()) id = -1;
        if (arg0 == spinner0) id = 1000;
        if (arg0 == spinner1) id = 1001;
        if (arg0 == spinner2) id = 1002;
        if (arg0 == spinner3) id = 1003;
        if (arg0 == spinner4) id = 1004;
        if (arg0 == spinner6) id = 1006;
        if (arg0 == spinner7) id = 1007;
        if (arg0 == spinner8) id = 1008;
        if (arg0 == spinner9) id = 1009;
        // Incremented on every callback, including the ones a spinner delivers when it first gets
        // its selection.
        flagsChanged++;
        if (id >= 0 && id < configStack.getSize()) {
            // On an ordinary row, the chosen position becomes the mode of the matching sensor in
            // seStack, if that sensor's type is found there.
            if (id < (configStack.getSize() - 1)) {
                int sensType = configStack.getType(id);
                int index = Act01_Sensors.seStack.getIndex(sensType);
                if (index != SensorStack.invalidType) {
                    Act01_Sensors.seStack.getEntry(index).modus = arg2;
                }
            } else {
                // On the "all" row, positions 0 to 2 are copied to the mode and spinner of every
                // sensor found in seStack, and the row then goes back to indexALL. For example,
                // choosing 1 sets each matched sensor to 1 and shows "all" again.
                if (arg2 < 3) {
                    for (int ii = 0; ii < configStack.getSize(); ii++) {
                        int sensType = configStack.getType(ii);
                        int index = Act01_Sensors.seStack.getIndex(sensType);
                        if (index != SensorStack.invalidType) {
                            Act01_Sensors.seStack.getEntry(index).modus = arg2;
                            Act01_Sensors.seStack.getEntry(index).spinner1.setSelection(arg2);
                        }
                    }
                }
                configStack.getEntry(id).modus = indexALL;
                configStack.getEntry(id).spinner1.setSelection(indexALL);
            }
        }
        // Maps each fixed spinner to its flag slot. For example, spinner3 at position 2 gives id
        // 1003 and extraFlag[3] = 2.
        if (id >= 1000 && id < 1010) FileHandler.extraFlag[id - 1000] = arg2;
        // The threshold is nine fixed spinners plus one per table row, so the callbacks counted
        // first on a fresh screen do not clear anything. Any later spinner6 selection clears the
        // data, whatever value it chose.
        if ((arg0 == spinner6) && (flagsChanged > 9 + configStack.getSize())) {  //clearAll
            // cancel all Values
            try {
                // Clearing runs while holding FileHandler.mutex1, which the finally block
                // releases.
                FileHandler.mutex1.acquire();
                showToast(getString(R.string.clearAllData), -1);
                clearAllData();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                FileHandler.mutex1.release();
            }
        }
    } // onItemSelected

    /**
     * Empties the GPS and network data held by SensorService and the time data of each sensor in
     * seStack; the caller holds FileHandler.mutex1.
     */
    private void clearAllData() {
        SensorService.gpsData.clearValues();
        SensorService.netData.clearValues();
        for (int ii = 0; ii < Act01_Sensors.seStack.getSize(); ii++) {
            Act01_Sensors.seStack.getEntry(ii).timeData.clearValues();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        return;
    }

    @Override
    public void onClick(View v) {
        return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the consumer id that onResume set, before the settings are saved.
        FileHandler.consumerId = 0;
        // save Data
        doWriteSettings();
        // Notifies eventHandler2 after the settings have been written.
        sendMsgUpdate(1);
    } // onPause

    private void doWriteSettings() {
        try {
            // A write failure is reported to the user through MyMessage instead of propagating out
            // of onPause.
            fhand.writeSettings(this);
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    }

    private void showToast(String s, int duration) {
        myMessage.showMessage(s, duration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as FileHandler's consumer while it is in the foreground; onPause
        // resets it to 0.
        FileHandler.consumerId = FileHandler.Act02_Consumer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The parent handler runs first, and volumeControl then gets the key whatever the parent
        // returned.
        boolean handledByParent = super.onKeyDown(keyCode, event);
        boolean consumed = volumeControl.handleKeyCode(this, myMessage, keyCode);
        this.replaySpeedChanged |= consumed;
        if (consumed) {
            // After volumeControl consumes a key, the pause spinner is set back to the value held
            // in extraFlag[8].
            spinner8.setSelection(FileHandler.extraFlag[8]);
        }
        // Key codes handled by volumeControl or by super.onKeyDown above count as consumed.
        return consumed || handledByParent;
    }
}
