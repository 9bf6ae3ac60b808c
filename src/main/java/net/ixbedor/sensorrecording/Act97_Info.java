/*
 * Shows the traffic counts of Act01_Sensors.gdl90Stack and the lines of FileHandler.debugBuffer,
 * redrawn once a second by cyclicClock1 through clockHandler1 between onStart and onStop. Typing a
 * filter and pressing Done pushes it onto the FileHandler.tgStack3 history. Picking an older
 * spinner entry makes that entry active again. Either way the result goes into the static
 * myFilterText, which FileHandler reads together with toggleCase through isFilteredDebugText.
 * onCreate must run first because it builds cyclicClock1, which onStart uses. While resumed, the
 * screen is FileHandler's consumer, and onPause gives that up and writes the settings.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.ixbedor.sensorrecording.functions.CyclicClock;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.TextStack;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.views.MyMessage;

/**
 * Info screen: the debug lines kept in FileHandler.debugBuffer, the filter that decides which new
 * lines enter that buffer (history in FileHandler.tgStack3), its case toggle, and the switch for
 * GDL90 emitter category 1 on the map.
 */
public class Act97_Info extends Activity implements TextView.OnEditorActionListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    static final String TAG = "A97;";

    // filter for new debug lines, the active entry of FileHandler.tgStack3
    public static String myFilterText = "";
    // filter is case sensitive (settings key t4)
    public static boolean toggleCase = false;
    // Act06_Chart draws GDL90 emitter category 1 only when set
    public static boolean showAircraftType1 = false;

    /**
     * True when the filter is null or empty, or found in the text. Called by FileHandler for every
     * log line, from any thread, so it uses only its arguments.
     */
    public static boolean isFilteredDebugText(String text, String filter, boolean caseSensitive) {
        // An empty or null filter lets every line through, so clearing the field means logging
        // everything again.
        if (filter == null || filter.length() == 0) return true;
        if (caseSensitive) return text.contains(filter);
        // Locale.ROOT keeps the lowercasing the same on every device locale, so filter "GPS"
        // matches "gps fix" without case sensitivity.
        return text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * Used only to write the settings in onPause.
     */
    private FileHandler fhand;
    private MyMessage myMessage;
    private final VolumeControl volumeControl = new VolumeControl();

    private EditText filterText;
    private Spinner spinnerFilter;
    private CheckBox checkCase, checkType1;
    private TextView trafficText, debugText;

    // Receiver for snackbar messages
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras arrive as null texts and duration -1. The receiver is registered only
            // between onStart and onStop, and myMessage is already built in onCreate by then.
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    };

    // --------------------------------------------------------------------------------
    // cyclic clock: refresh the display once per second while the screen is shown
    // --------------------------------------------------------------------------------
    private CyclicClock cyclicClock1;
    /**
     * clockId and clockPeriod are also what clockHandler1 checks in each message, so they must
     * stay equal to the values passed to CyclicClock and startCyclicTask.
     */
    private final int clockId = 1;
    private final int clockPeriod = 1000;

    private final Handler clockHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages with another id or period are ignored. Returning false leaves them
            // unconsumed, so the Handler's own handleMessage still runs.
            if (msg != null && msg.arg1 == clockId && msg.arg2 == clockPeriod) {
                showValues();
            }
            return false;
        }
    });

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
        // The handler is set before the clock starts, so the first tick already has a target.
        cyclicClock1.clockHandler = clockHandler1;
        cyclicClock1.startCyclicTask(clockPeriod);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The clock is stopped before its handler is cleared, so no tick is left looking for a
        // handler that is gone.
        cyclicClock1.stopCyclicTask();
        cyclicClock1.clockHandler = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    private String getVersionName() {
        // If the package lookup fails, the empty string is returned and the headline ends without
        // a version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act97_info);

        View rootView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, rootView);

        Headline hl = new Headline(this);
        // The headline is app name, flavor headline and version, separated by spaces.
        hl.waitForHeadline((TextView) findViewById(R.id.headline), getString(R.string.app_name) + " "
                + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " + getVersionName(), getResources());

        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button97);

        fhand = new FileHandler(this, rootView);

        filterText = findViewById(R.id.filterText);
        filterText.setText(myFilterText);
        // The stored filter is shown with the cursor after its last character, ready to be
        // extended.
        filterText.setSelection(filterText.getText().length()); //cursor at the end
        filterText.setOnEditorActionListener(this);

        spinnerFilter = findViewById(R.id.spinnerFilter);
        // The adapter is filled before the listener is attached. The spinner may still report
        // position 0 later, and onItemSelected ignores that.
        setSpinnerFilter();
        spinnerFilter.setOnItemSelectedListener(this);

        checkCase = findViewById(R.id.checkCase);
        checkCase.setChecked(toggleCase);
        checkCase.setOnCheckedChangeListener(this);
        checkType1 = findViewById(R.id.checkType1);
        checkType1.setChecked(showAircraftType1);
        checkType1.setOnCheckedChangeListener(this);

        trafficText = findViewById(R.id.trafficText);
        debugText = findViewById(R.id.debugText);

        // Must exist before onStart, which hands it the handler and starts it.
        cyclicClock1 = new CyclicClock(this, clockId);

        // The screen is kept on according to whether the recording service is running.
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    }

    /**
     * The buffer holds the lines that passed the filter when they were logged. They are shown as
     * they are; a new filter applies to new lines only.
     */
    private void showValues() {
        int all = 0, withoutType1 = 0;
        try {
            // mutex61 keeps gdl90Stack from changing between the two counts. If the wait is
            // interrupted, both counts stay 0.
            FileHandler.mutex61.acquire();
            all = Act01_Sensors.gdl90Stack.getSize();
            withoutType1 = Act01_Sensors.gdl90Stack.getSizeWithoutType_01();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            FileHandler.mutex61.release();
        }
        // For example, 5 targets of which 2 are category 1 give all=5 and withoutType1=3 in the
        // act97traffic text.
        trafficText.setText(getString(R.string.act97traffic, all, withoutType1));

        TextStack buffer = FileHandler.debugBuffer;
        if (buffer == null) {
            // No buffer exists yet, so a fixed message is shown instead of an empty view.
            debugText.setText(R.string.act97noDebug);
        } else {
            StringBuilder lines = new StringBuilder();
            int size = buffer.getSize();
            // Entries are joined in buffer order, each followed by a newline.
            for (int i = 0; i < size; i++) {
                lines.append(buffer.getEntry(i)).append('\n');
            }
            debugText.setText(lines.toString());
        }
    }

    // newest filter first, it is the active one
    private void setSpinnerFilter() {
        TgStack tgStack3 = FileHandler.tgStack3;
        // After this sort, index 0 is the newest entry, and normalise is called with that index.
        tgStack3.sortTimeReverse();
        tgStack3.normalise(0);
        // Spinner positions equal stack indexes, which onItemSelected relies on when it passes the
        // position to normalise.
        ArrayList<String> itemList = new ArrayList<>(Arrays.asList(tgStack3.getAllComments()));
        ArrayAdapter<String> adapter0 = new ArrayAdapter<>(this, R.layout.spinner_format_panel, itemList);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(adapter0);
        spinnerFilter.setSelection(0);
    }

    // the typed filter becomes the newest entry of the history and the active filter
    private void takeOverFilter() {
        TgStack tgStack3 = FileHandler.tgStack3;
        TgValues newEntry = new TgValues();
        // The current time makes the new entry the newest, so it sorts to position 0 and becomes
        // the active filter. The text is trimmed, so "  gps " is stored as "gps".
        newEntry.timeStamp = System.currentTimeMillis();
        newEntry.isActive = true;
        newEntry.comment = filterText.getText().toString().trim();
        tgStack3.push(newEntry);
        tgStack3.sortTimeReverse();
        // limitTop runs while the stack is ordered newest first, and the comment sort follows
        // before removeDoubles. setSpinnerFilter sorts by time again afterwards.
        tgStack3.limitTop(FileHandler.maxStack_2_3);
        tgStack3.sortComment();
        tgStack3.removeDoubles();
        myFilterText = newEntry.comment;
        setSpinnerFilter();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action of the filter field takes the filter over. Returning false leaves
        // the default editor handling in place.
        if (v == filterText && actionId == EditorInfo.IME_ACTION_DONE) {
            takeOverFilter();
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the active filter; it is also what setting the adapter selects.
        if (parent == spinnerFilter && position > 0) {
            TgStack tgStack3 = FileHandler.tgStack3;
            // The picked entry gets the current time, so setSpinnerFilter sorts it to position 0.
            // That selection reports position 0, which is ignored, so this does not loop.
            tgStack3.normalise(position);
            TgValues activeEntry = tgStack3.getActiveEntry();
            activeEntry.timeStamp = System.currentTimeMillis();
            myFilterText = activeEntry.comment;
            filterText.setText(myFilterText);
            filterText.setSelection(filterText.getText().length()); //cursor at the end
            setSpinnerFilter();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the static flags change here. FileHandler reads toggleCase for new lines, and
        // Act06_Chart reads showAircraftType1.
        if (buttonView == checkCase) toggleCase = isChecked;
        if (buttonView == checkType1) showAircraftType1 = isChecked;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws at once instead of waiting up to a second for the first clock tick.
        showValues();
        // The consumer id stays set only while the screen is resumed, and onPause resets it to 0.
        FileHandler.consumerId = FileHandler.Act97_Consumer;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileHandler.consumerId = 0;
        try {
            fhand.writeSettings(this);
        } catch (Exception e) {
            // A failed write leaves the screen as it is and only shows the writeFailed message.
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first so its handling always happens. The key counts as handled if either
        // super or the volume control took it.
        boolean superHandled = super.onKeyDown(keyCode, event);
        return volumeControl.handleKeyCode(this, myMessage, keyCode) || superHandled;
    }
}
