/*
 * Wind-triangle calculator screen: from true airspeed, course or heading, wind speed and
 * direction, variation, deviation, distance and fuel flow it derives the wind correction angle,
 * headings, ground speed, flight time and trip fuel, and draws the triangle in a WindView. All
 * values live in static floats in internal units. afterRead loads them from
 * FileHandler.windTriangle in onCreate, and beforeWrite copies them back before onPause saves the
 * settings. Every field edit or button press goes through updateAllData, which recomputes the
 * derived values and then calls showAllData. showAllData converts the values into the units chosen
 * in the spinners, whose positions are stored in FileHandler.windUnit.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.MyMessage;
import net.ixbedor.sensorrecording.views.WindView;

/**
 * The activity is its own listener for the buttons, the editor actions of the input fields and the
 * unit spinners, so each callback tells the source apart by comparing the view reference.
 */
@SuppressWarnings({"deprecation", "AssignmentUsedAsCondition"})
public class Act15_Wind extends Activity
        implements View.OnClickListener, TextView.OnEditorActionListener,
                   AdapterView.OnItemSelectedListener
{
    static final String TAG = "A15;";
    // Slot indices shared by FileHandler.windTriangle, which holds the values, and
    // FileHandler.windUnit, which holds the unit spinner positions; both arrays must keep this
    // order for afterRead and beforeWrite to line up.
    public static final int iTas = 0, iTc = 1, iWs = 2, iWd = 3, iWca = 4, iTh = 5, iVar = 6, iMh = 7,
            iDev = 8, iCh = 9, iDist = 10, iGs = 11, iFt = 12, iFc = 13, iTf = 14;
    // Kept in internal units; unit conversion happens only at display and input time. Because they
    // are static, they outlive a recreated activity instance in the same process.
    private static float tas, tc, ws, wd, wca, th, var, mh, dev, ch, dist, gs, ft, fc, tf;
    // Offset added to the wind direction between stored and shown value: 0 for spinner position 0
    // and 180 otherwise. Example: with from 180, a stored wd of 90 is shown as 270, and entering
    // 270 stores 90 again.
    private static float from;
    private EditText etTas, etTc, etWs, etWd, etVar, etDev, etDist, etFc;
    private TextView tvWca, tvTh, tvMh, tvCh, tvGs, tvFt, tvTf, titleTc, titleTh;
    private String textTc, textTh;
    private Button btRev, btTo;
    private Spinner spinnerTas, spinnerWs, spinnerWd, spinnerGs, spinnerFc, spinnerTf, spinnerDist;
    private WindView wview;
    private float textSize;
    private TextView tText;
    private static TimeFunctions tifu = new TimeFunctions();
    private static AngleFunctions af = new AngleFunctions();
    // 86400 seconds; it caps the flight time and also serves as the marker for "no valid time",
    // which showAllData checks by equality.
    private static final float secondsIn1Day = 1f * 24 * 60 * 60;
    private MyMessage myMessage;       // to show "wait" message in main window
    // Counts spinner callbacks so that the callbacks raised while the screen is being set up do
    // not redraw the fields.
    private int flagsChanged = 0;
    // When true, the user enters the true course and the heading needed to hold it is computed.
    // When false, the user enters the true heading and the resulting track is computed; the fields
    // and titles for course and heading then swap roles.
    private boolean compensateWindDrift = true;
    FileHandler fhand;


    // receive Snackbar message from other Activity via broadcast
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras arrive as null for the texts and as -1 for the duration, and are
            // passed on to MyMessage unchanged.
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    } ;

    // register services BroadcastReceiver on onStart()
    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so messages from other screens are shown
        // only while this screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    // remove unneeded services BroadcastReceiver on onStop()
    @Override
    protected void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    // a button is pressed
    @Override
    public void onClick(View v)
    {
        // Reverse turns whichever direction the user enters by 180 degrees, then recomputes
        // everything from it.
        if (v == btRev) {
            if (compensateWindDrift)
                tc = af.normalize360(tc + 180f);
            else
                th = af.normalize360(th + 180f);
            updateAllData();
        }
        if (v == btTo) {
            // Takes the distance and course from FileHandler.searchData entries 7 and 8 and
            // recomputes, so the result depends on that array having been filled elsewhere.
            dist = FileHandler.searchData[7];
            if (compensateWindDrift)
                tc = FileHandler.searchData[8];
            else
                tc = FileHandler.searchData[8];
            updateAllData();
        }
    }


    // calculates all wind data from data entered by user
    private void updateAllData()
    {
        float fRest;
        // Drift-compensation branch: the wind is split into a component along the course and one
        // across it, and the plane must cancel the cross component. Example: tas 100, tc 0, ws 20,
        // wd 90 gives theta 90°, par 0, senk 20, parGs √9600 ≈ 97.98, so gs ≈ 97.98, wca ≈ 11.5
        // and th ≈ 11.5.
        if (compensateWindDrift) {
            // wd is the direction the wind comes from, so a positive par is a headwind and is
            // subtracted from the ground speed.
            double theta = (wd - tc) * Math.PI / 180.;      // wind angle
            double par = ws * Math.cos(theta);              // parallel wind
            double senk = ws * Math.sin(theta);             // perpendicular wind
            // If the cross component exceeds tas, the argument is negative and Math.sqrt returns
            // NaN; gs then fails the later gs > 0 test and the flight time falls back to the
            // one-day marker.
            double parGs = Math.sqrt(tas * tas - senk * senk);
            gs = (float) (parGs - par);
            // atan2 is skipped only when both arguments are zero, leaving wca at its previous
            // value.
            if ((senk != 0.) || (parGs != 0.))
                wca = (float) (Math.atan2(senk, parGs) * 180.0 / Math.PI);
            th = af.normalize360(tc + wca);
        } else {
            // zu TH: wind angle
            double uTas = tas * Math.cos(th * Math.PI / 180.);
            double vTas = tas * Math.sin(th * Math.PI / 180.);
            // Wind from WD
            double uWs = ws * Math.cos(wd * Math.PI / 180. + Math.PI);
            double vWs = ws * Math.sin(wd * Math.PI / 180. + Math.PI);
            // -> GS
            double uGs = uTas + uWs;
            double vGs = vTas + vWs;
            gs = (float) Math.sqrt(uGs * uGs + vGs * vGs);
            if ((vGs != 0.) || (uGs != 0.))
                tc = (float) (Math.atan2(vGs, uGs) * 180.0 / Math.PI);
            fRest = af.normalize180(th - tc);       // wind correction angle
            wca = fRest;
        }

        // -> MH
        fRest = af.normalize360(th - var);
        mh = fRest;
        // -> CH
        fRest = af.normalize360(fRest - dev);
        ch = fRest;
        // -> Flight time
        if (gs > 0f)
            fRest = dist / gs;
        else
            fRest = secondsIn1Day;
        fRest = Math.min(fRest, secondsIn1Day);
        ft = fRest;
        // -> fuel
        fRest = fc * ft / 3600f;
        tf = fRest;
        showAllData();
        // wview must already be bound, which is why onCreate looks it up before its first call to
        // updateAllData.
        wview.setValues(tas, th, ws, wd, gs, tc);
    }

    private void showAllData()
    {
        float tmpTh, tmpTc;
        // In heading mode the roles swap: the input field shows the entered heading (th) and the
        // result label shows the computed track (tc), which matches the swapped titles set in
        // onCreate.
        if (compensateWindDrift) {
            tmpTh = th;
            tmpTc = tc;
        } else {
            tmpTh = tc;
            tmpTc = th;
        }

        tvWca.setText(String.format(Locale.US, "%.1f", wca));
        tvTh.setText(String.format(Locale.US, "%.1f", tmpTh));
        tvMh.setText(String.format(Locale.US, "%.1f", mh));
        tvCh.setText(String.format(Locale.US, "%.1f", ch));
        // Speeds, volumes and distances are converted from internal units with the Act07_Panel
        // helpers, using the unit index stored for each slot.
        float fRest = Act07_Panel.adaptUnitSpeed(gs, FileHandler.windUnit[iGs]);
        tvGs.setText(String.format(Locale.US, "%.1f", fRest));
        // An exact match with the cap marks an unusable flight time, either because gs was not
        // positive or because the trip would last a day or more; time and fuel are then shown as
        // placeholders.
        if (ft == secondsIn1Day) {
            tvTf.setText("--.-");
            tvFt.setText("--:--:--");
        } else {
            fRest = Act07_Panel.adaptUnitVolume(tf, FileHandler.windUnit[iTf]);
            tvTf.setText(String.format(Locale.US, "%.1f", fRest));
            // Seconds are turned into milliseconds for TimeFunctions, and the formatted text is
            // cut to 8 characters.
            long ftMillis = (long) (ft * 1000.);
            tvFt.setText(tifu.limitString(tifu.timeToString(ftMillis, 0), 8));

        }
        // show editText fields
        fRest = Act07_Panel.adaptUnitSpeed(tas, FileHandler.windUnit[iTas]);
        etTas.setText(String.format(Locale.US, "%.1f", fRest));
        // Each setText is followed by moving the cursor to the end of the new text, so further
        // typing appends to it.
        etTas.setSelection(etTas.getText().length());
        etTc.setText(String.format(Locale.US, "%.1f", tmpTc));
        etTc.setSelection(etTc.getText().length());
        fRest = Act07_Panel.adaptUnitSpeed(ws, FileHandler.windUnit[iWs]);
        etWs.setText(String.format(Locale.US, "%.1f", fRest));
        etWs.setSelection(etWs.getText().length());
        // The same from offset used on input is added for display, so the direction appears in the
        // convention chosen in spinnerWd.
        fRest = af.normalize360(wd+from);
        etWd.setText(String.format(Locale.US, "%.1f", fRest));
        etWd.setSelection(etWd.getText().length());
        etVar.setText(String.format(Locale.US, "%.1f", var));
        etVar.setSelection(etVar.getText().length());
        etDev.setText(String.format(Locale.US, "%.1f", dev));
        etDev.setSelection(etDev.getText().length());
        fRest = Act07_Panel.adaptUnitDistance(dist, FileHandler.windUnit[iDist]);
        etDist.setText(String.format(Locale.US, "%.1f", fRest));
        etDist.setSelection(etDist.getText().length());
        fRest = Act07_Panel.adaptUnitVolume(fc, FileHandler.windUnit[iFc]);
        etFc.setText(String.format(Locale.US, "%.1f", fRest));
        etFc.setSelection(etFc.getText().length());
    }

    private void showKeyboard()
    {
        InputMethodManager inputMgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard: it is forced open if hidden, and it is closed only if it had
        // been opened implicitly.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideKeyboard()
    {
        // Keeps the soft keyboard hidden when the window gains focus; onCreate calls this so no
        // keyboard pops up at start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Returns the app's version name, or an empty string if the package lookup fails.
    private String getVersionName()
    {
        PackageInfo pInfo;
        String versionName = "";
        try {
            pInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private final VolumeControl volumeControl = new VolumeControl(); // VolumeKnop Steuerung
    private boolean replaySpeedChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FileHandler.logEntry("A15;onCreate");
        // The views are looked up after setContentView, and updateAllData needs every field and
        // label below to be bound before afterRead and updateAllData run.
        setContentView(R.layout.act15_wind);
        View mainLayout = findViewById(android.R.id.content);       // get mainLayout
        myMessage = new MyMessage(this, mainLayout);                // to show "wait" message in main window

        // setup result labels
        tvWca = findViewById(R.id.t15wca);                         // Wind correction angle
        tvTh = findViewById(R.id.t15th);                           // true heading
        titleTh = findViewById(R.id.title15th);                     // title: true heading
        textTh = getString(R.string.w15line8a);
        tvMh = findViewById(R.id.t15mh);                           // magnetic heading
        tvCh = findViewById(R.id.t15ch);                           // compass heading
        tvGs = findViewById(R.id.t15gs);                           // ground speed
        tvFt = findViewById(R.id.t15ft);                           // flight time
        tvTf = findViewById(R.id.t15tf);                           // trip fuel

        // setup buttons
        btRev = findViewById(R.id.b15rev);                         // reverse wind
        btRev.setOnClickListener(this);
        btTo = findViewById(R.id.b15to);                           // set GPS data
        btTo.setOnClickListener(this);
        // The button label is built from two string resources, the second one quoted.
        String text = getString(R.string.w15line14a) + " \"" + getString(R.string.startActivity09) + "\"";
        btTo.setText(text);

        // setup input fields
        etTas = findViewById(R.id.e15tas);                         // TAS in A07 units
        etTas.setOnEditorActionListener(this);
        etTc = findViewById(R.id.e15tc);                           // course/heading
        etTc.setOnEditorActionListener(this);
        titleTc = findViewById(R.id.title15tc);           // title course/heading
        textTc = getString(R.string.w15line3a);
        etWs = findViewById(R.id.e15ws);                           // wind speed
        etWs.setOnEditorActionListener(this);
        etWd = findViewById(R.id.e15wd);                           // wind direction
        etWd.setOnEditorActionListener(this);
        etVar = findViewById(R.id.e15var);                         // variance (Mißweisung)
        etVar.setOnEditorActionListener(this);
        // Variation and deviation may be negative, so their keyboards also allow a sign, unlike
        // the other numeric fields.
        etVar.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED);
        etDev = findViewById(R.id.e15dev);                         // deviation
        etDev.setOnEditorActionListener(this);
        etDev.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED);

        etDist = findViewById(R.id.e15dist);                       // distance
        etDist.setOnEditorActionListener(this);
        etFc = findViewById(R.id.e15fc);                           // fuel consumption
        etFc.setOnEditorActionListener(this);
        // compute right side titles based on the actual computing space
        if (compensateWindDrift) {
            titleTc.setText(textTc);
            titleTh.setText(textTh);
        } else {
            titleTc.setText(textTh);
            titleTh.setText(textTc);
        }

        // setup spinners
        spinnerTas = findViewById(R.id.spinnerTas);
        ArrayAdapter<CharSequence> adapterTas = ArrayAdapter.createFromResource(this,
                R.array.spinner_speed, R.layout.spinner_format_panel);
        adapterTas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTas.setAdapter(adapterTas);
        // A stored unit index is clamped to the last entry of the adapter, so a saved position
        // beyond the current list is never passed to setSelection.
        FileHandler.windUnit[iTas] = Math.min(FileHandler.windUnit[iTas], adapterTas.getCount() - 1);
        spinnerTas.setSelection(FileHandler.windUnit[iTas]);      // restore stored setting
        spinnerTas.setOnItemSelectedListener(this);
        // === Wind Speed
        spinnerWs = findViewById(R.id.spinnerWs);
        ArrayAdapter<CharSequence> adapterWs = ArrayAdapter.createFromResource(this,
                R.array.spinner_speed, R.layout.spinner_format_panel);
        adapterWs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWs.setAdapter(adapterWs);
        FileHandler.windUnit[iWs] = Math.min(FileHandler.windUnit[iWs], adapterWs.getCount() - 1);
        spinnerWs.setSelection(FileHandler.windUnit[iWs]);      // restore stored setting
        spinnerWs.setOnItemSelectedListener(this);
        // === Wind Direction
        spinnerWd = findViewById(R.id.spinnerWd);
        ArrayAdapter<CharSequence> adapterWd = ArrayAdapter.createFromResource(this,
                R.array.spinner_from_to, R.layout.spinner_format_panel);
        adapterWd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWd.setAdapter(adapterWd);
        FileHandler.windUnit[iWd] = Math.min(FileHandler.windUnit[iWd], adapterWd.getCount() - 1);
        spinnerWd.setSelection(FileHandler.windUnit[iWd]);      // restore stored setting
        spinnerWd.setOnItemSelectedListener(this);
        // === Ground Speed
        spinnerGs = findViewById(R.id.spinnerGs);
        ArrayAdapter<CharSequence> adapterGs = ArrayAdapter.createFromResource(this,
                R.array.spinner_speed, R.layout.spinner_format_panel);
        adapterGs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGs.setAdapter(adapterGs);
        FileHandler.windUnit[iGs] = Math.min(FileHandler.windUnit[iGs], adapterGs.getCount() - 1);
        spinnerGs.setSelection(FileHandler.windUnit[iGs]);      // restore stored setting
        spinnerGs.setOnItemSelectedListener(this);
        // === Distance
        spinnerDist = findViewById(R.id.spinnerDist);
        ArrayAdapter<CharSequence> adapterDist = ArrayAdapter.createFromResource(this,
                R.array.spinner_distance, R.layout.spinner_format_panel);
        adapterDist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDist.setAdapter(adapterDist);
        FileHandler.windUnit[iDist] = Math.min(FileHandler.windUnit[iDist], adapterDist.getCount() - 1);
        spinnerDist.setSelection(FileHandler.windUnit[iDist]);      // restore stored setting
        spinnerDist.setOnItemSelectedListener(this);
        // === Fuel Consumption
        spinnerFc = findViewById(R.id.spinnerFc);
        ArrayAdapter<CharSequence> adapterFc = ArrayAdapter.createFromResource(this,
                R.array.spinner_volume_hour, R.layout.spinner_format_panel);
        adapterFc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFc.setAdapter(adapterFc);
        FileHandler.windUnit[iFc] = Math.min(FileHandler.windUnit[iFc], adapterFc.getCount() - 1);
        spinnerFc.setSelection(FileHandler.windUnit[iFc]);      // restore stored setting
        spinnerFc.setOnItemSelectedListener(this);
        // === Trip Fuel
        spinnerTf = findViewById(R.id.spinnerTf);
        ArrayAdapter<CharSequence> adapterTf = ArrayAdapter.createFromResource(this,
                R.array.spinner_volume, R.layout.spinner_format_panel);
        adapterTf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTf.setAdapter(adapterTf);
        FileHandler.windUnit[iTf] = Math.min(FileHandler.windUnit[iTf], adapterTf.getCount() - 1);
        spinnerTf.setSelection(FileHandler.windUnit[iTf]);      // restore stored setting
        spinnerTf.setOnItemSelectedListener(this);

        // setup graphic view
        wview = findViewById(R.id.aWindView);
        tText = findViewById(R.id.grafText15);
        // The hidden text view is used only to read a text size, which is passed to the wind
        // graphic for its labels.
        tText.setVisibility(View.GONE);
        textSize = tText.getTextSize();
        wview.setDefaults(getString(R.string.w15tas), getString(R.string.w15wind),
                getString(R.string.w15gnd), getString(R.string.w15err1), getString(R.string.w15err2), textSize);
        wview.invalidate();
        // afterRead must precede updateAllData so the calculation starts from the saved inputs;
        // the derived values that were loaded are then recomputed and overwritten.
        afterRead();
        updateAllData();

        // begin headline handling
        hideKeyboard();                               // suppress keyboard at start
        // show headline (if still at startup)
        Headline headline = new Headline(this);
        TextView deviceInfo = findViewById(R.id.headline);
        headline.waitForHeadline(deviceInfo, getString(R.string.app_name) + " " +
                MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " + getVersionName(), getResources());
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button15);
        // fhand is created here and used by doWriteSettings from onPause onward.
        this.fhand = new FileHandler(this, mainLayout);
        Act01_Sensors ms = new Act01_Sensors();
        Window window = getWindow();
        // The screen is kept on only when the sensor service is running.
        ms.keepScreenOn(window, SensorService.serviceIsRunning);
    } // End onCreate

    @Override
    protected void onPause()
    {
        super.onPause();
        FileHandler.logEntry("A15;onPause");
        // The consumer mark is cleared when the screen leaves the foreground and set again in
        // onResume.
        FileHandler.consumerId = 0;
        // beforeWrite runs inside doWriteSettings, so the saved settings include the latest values
        // entered on this screen.
        doWriteSettings();
    }

    // Welche Daten werden gelesen
    private void afterRead()
    {
        // Copies every slot of FileHandler.windTriangle into the static fields; both the inputs
        // and the last derived values are restored.
        tas = FileHandler.windTriangle[iTas];
        tc = FileHandler.windTriangle[iTc];
        ws = FileHandler.windTriangle[iWs];
        wd = FileHandler.windTriangle[iWd];
        wca = FileHandler.windTriangle[iWca];
        th = FileHandler.windTriangle[iTh];
        var = FileHandler.windTriangle[iVar];
        mh = FileHandler.windTriangle[iMh];
        dev = FileHandler.windTriangle[iDev];
        ch = FileHandler.windTriangle[iCh];
        dist = FileHandler.windTriangle[iDist];
        gs = FileHandler.windTriangle[iGs];
        ft = FileHandler.windTriangle[iFt];
        fc = FileHandler.windTriangle[iFc];
        tf = FileHandler.windTriangle[iTf];
    }

    // Welche Daten werden geschrieben
    private void beforeWrite()
    {
        // The exact mirror of afterRead; a slot added to one of the two methods must be added to
        // the other as well.
        FileHandler.windTriangle[iTas] = tas;
        FileHandler.windTriangle[iTc] = tc;
        FileHandler.windTriangle[iWs] = ws;
        FileHandler.windTriangle[iWd] = wd;
        FileHandler.windTriangle[iWca] = wca;
        FileHandler.windTriangle[iTh] = th;
        FileHandler.windTriangle[iVar] = var;
        FileHandler.windTriangle[iMh] = mh;
        FileHandler.windTriangle[iDev] = dev;
        FileHandler.windTriangle[iCh] = ch;
        FileHandler.windTriangle[iDist] = dist;
        FileHandler.windTriangle[iGs] = gs;
        FileHandler.windTriangle[iFt] = ft;
        FileHandler.windTriangle[iFc] = fc;
        FileHandler.windTriangle[iTf] = tf;
    }

    private void doWriteSettings()
    {
        // Any exception from writing is caught and reported as a "write failed" message, so
        // leaving the screen never crashes because of a failed save.
        try {
            beforeWrite();
            fhand.writeSettings(Act15_Wind.this);
        } catch (Exception e) {
            myMessage
                    .showMessage(getString(R.string.writeFailed),0);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FileHandler.logEntry("A15;onResume");
        // Marks this screen in FileHandler as the current consumer while it is in the foreground.
        FileHandler.consumerId = FileHandler.Act15_Consumer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The default handling always runs first. The volume-key handler runs as well, and the key
        // counts as handled if either of them took it.
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled = volumeControl.handleKeyCode(this, myMessage, keyCode);     // VolumeKnop Steuerung
        // Once any key has been handled by the volume control, the flag stays set for the rest of
        // this instance.
        replaySpeedChanged |= handled;
        return handled || superHandled;
    }

    // - ******************* callback on any data field was edited  *******************
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        FileHandler.logEntry("A15;onEditorAction");

        String sValue;
        float fValue;
        // Every field follows the same pattern: parse the text, convert it from the display unit
        // to the internal unit, and store it. Text that fails to parse sets the value to 0, and an
        // empty field keeps the previous value.
        if (v == etTas) {
            sValue = etTas.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    fValue = Act07_Panel.adaptUnitSpeedReverse(fValue, FileHandler.windUnit[iTas]);
                    tas = fValue;
                } catch (NumberFormatException e) {
                    tas = 0f;
                }
            }
        }
        // === change of User-TC or Real-TC?
        if ((v == etTc)) {
            sValue = etTc.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                } catch (NumberFormatException e) {
                    fValue = 0f;
                }
            } else
                fValue = 0f;
            if (compensateWindDrift)
                tc = fValue;
            else
                th = fValue;
        }
        if (v == etWs) {
            sValue = etWs.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    fValue = Act07_Panel.adaptUnitSpeedReverse(fValue, FileHandler.windUnit[iWs]);
                    ws = fValue;
                } catch (NumberFormatException e) {
                    ws = 0f;
                }
            }
        }
        if (v == etWd) {
            sValue = etWd.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    wd = fValue;
                } catch (NumberFormatException e) {
                    wd = 0f;
                }
            }
            // The from offset is added back, so a direction entered as "to" is stored as "from".
            // Example: 270 entered with from 180 is stored as 90.
            fValue = af.normalize360(wd + from);
            wd = fValue;
        }
        if (v == etVar) {
            sValue = etVar.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    var = fValue;
                } catch (NumberFormatException e) {
                    var = 0f;
                }
            }
            // Variation and deviation are passed through normalize180 after parsing, so their
            // stored values keep a sign.
            fValue = af.normalize180(var);
            var = fValue;
        }
        if (v == etDev) {
            sValue = etDev.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    dev = fValue;
                } catch (NumberFormatException e) {
                    dev = 0f;
                }
            }
            fValue = af.normalize180(dev);
            dev = fValue;
        }
        if (v == etDist) {
            sValue = etDist.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    fValue = Act07_Panel.adaptUnitDistanceReverse(fValue, FileHandler.windUnit[iDist]);
                    dist = fValue;
                } catch (NumberFormatException e) {
                    dist = 0f;
                }
            }
        }
        if (v == etFc) {
            sValue = etFc.getText().toString();
            if (sValue.length() > 0) {
                try {
                    fValue = Float.parseFloat(sValue);
                    fValue = Act07_Panel.adaptUnitVolumeReverse(fValue, FileHandler.windUnit[iFc]);
                    fc = fValue;
                } catch (NumberFormatException e) {
                    fc = 0f;
                }
            }
            // Focus is removed from the fuel consumption field after the edit.
            etFc.clearFocus();
        }
        // Any edit recomputes all derived values and refreshes every field, overwriting the raw
        // text with the formatted value.
        updateAllData();
        // Returning false leaves the default handling of the editor action to the system.
        return false;
    }

    // - ***********************  spinner selection occured  *****************************
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        flagsChanged++;
        // One unit is shared by true airspeed, wind speed and ground speed: picking it in any of
        // the three spinners stores it in all three slots and moves the other two spinners to
        // match.
        if ((parent == spinnerTas) || (parent == spinnerWs) || (parent == spinnerGs)) {
            FileHandler.windUnit[iTas] = position;
            FileHandler.windUnit[iWs] = position;
            FileHandler.windUnit[iGs] = position;
            spinnerTas.setSelection(position);
            spinnerWs.setSelection(position);
            spinnerGs.setSelection(position);
        }
        if (parent == spinnerWd) {
            FileHandler.windUnit[iWd] = position;
            spinnerWd.setSelection(position);
            // Position 0 means the direction is taken as given; any other position shifts the
            // shown direction by 180 degrees.
            from = (position == 0) ? 0f : 180f;
        }
        if (parent == spinnerDist) {
            FileHandler.windUnit[iDist] = position;
            spinnerDist.setSelection(position);
        }
        // Fuel consumption and trip fuel share one volume unit in the same way as the speed
        // spinners.
        if ((parent == spinnerFc) || (parent == spinnerTf)) {
            FileHandler.windUnit[iFc] = position;
            FileHandler.windUnit[iTf] = position;
            spinnerFc.setSelection(position);
            spinnerTf.setSelection(position);
        }
        // Seven spinners are set up in onCreate. The first six callbacks are skipped as part of
        // setup, and only showAllData runs, because a unit change alters the display and not the
        // stored values.
        if (flagsChanged > 6)                   // omit initial setup
            showAllData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
