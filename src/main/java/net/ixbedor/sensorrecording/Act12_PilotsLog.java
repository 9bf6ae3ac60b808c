package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.CyclicClock;
import net.ixbedor.sensorrecording.functions.GeoCoding;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.PilotsLog;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.PilotData;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act12_PilotsLog extends Activity implements View.OnClickListener, TextView.OnEditorActionListener,
		AdapterView.OnItemSelectedListener {
	final static String TAG = "A12;";
	private FileHandler fileHandler;
	private MyMessage myMessage;
	private int flagsChanged = 0;
	private EditText edittext0;
	private EditText edittext1;
	private TextView thresholdHysteresis;
	private Spinner spinner0;
	private Spinner spinner1;
	private static int oldRows;
	private TextView textViewDate;

	// --------------------------------------------------------------------------------
	// Snackbar receiver
	// --------------------------------------------------------------------------------
	private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text1 = intent.getStringExtra("text1");
			String text2 = intent.getStringExtra("text2");
			// Without a duration extra, -1 is passed on to showMessage.
			int duration = intent.getIntExtra("duration", -1);
			myMessage.showMessage(text1, text2, duration);
		}
	};

	protected void onStart2() {
		// register the broadcast receiver for snackbar messages
		LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
				new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
	}

	protected void onStop2() {
		// unregister the broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
	}

	// --------------------------------------------------------------------------------
	// Get version number and compose headline
	// --------------------------------------------------------------------------------
	private String getVersionName() {
		String versionName = "";
		try {
			// If the package cannot be found, the headline gets an empty version string.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act12_pilotslog);
		View viewSnack = findViewById(android.R.id.content);
		myMessage = new MyMessage(this, viewSnack);
		TextView headline = findViewById(R.id.headline);
		Headline classHeadline = new Headline(this);
		classHeadline.waitForHeadline(headline, getString(R.string.app_name) + " "
				+ MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " "
				+ getVersionName(), getResources());
		// fill the menu line
		MenuLine menuLine = new MenuLine(this);
		CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
		menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button12);
		// get file handler
		fileHandler = new FileHandler(this, viewSnack);
		// init flags changed
		flagsChanged = 0;

		// now get threshold value and fill edittext with it
		edittext0 = findViewById(R.id.edittext0);
		edittext0.setOnEditorActionListener(this);
		// now display the value as defined as preferences. It can be overwritten by text
		// from the listener
		setTextValue(0);

		// now get threshold value and fill edittext with it
		edittext1 = (EditText) findViewById(R.id.edittext1);
		edittext1.setOnEditorActionListener(this);
		// now display the value as defined as preferences. It can be overwritten by text
		// from the listener
		setTextValue(1);

		// this text is numerical and can not be changed by the user
		thresholdHysteresis = (TextView) findViewById(R.id.thresholdHysteresis);
		// The hysteresis is a fixed display value and is not read from the settings.
		thresholdHysteresis.setText("5.0");

		// create spinner0
		spinner0 = findViewById(R.id.spinner0);
		// fill it with array from xml
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_speed,
				R.layout.spinner_format_panel);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner0.setAdapter(adapter);
		// limit the stored selection to the available entries
		FileHandler.thresholdFlag[0] = Math.min(FileHandler.thresholdFlag[0], adapter.getCount() - 1);
		// both spinners get the values of the last spinner, which was changed
		spinner0.setSelection(FileHandler.thresholdFlag[0]);
		// Register the item selected listener with the implementation below
		spinner0.setOnItemSelectedListener(this);

		// create spinner1
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		// fill it with array from xml
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.spinner_speed,
				R.layout.spinner_format_panel);
		// Specify the layout to use when the list of choices appears
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner1.setAdapter(adapter1);
		// limit the stored selection to the available entries
		FileHandler.thresholdFlag[1] = Math.min(FileHandler.thresholdFlag[1], adapter1.getCount() - 1);
		// both spinners get the values of the last spinner, which was changed
		spinner1.setSelection(FileHandler.thresholdFlag[1]);
		// Register the item selected listener with the implementation below
		spinner1.setOnItemSelectedListener(this);

		// check if stop > go after reading changes
		checkPlausibility();

		textViewDate = (TextView) findViewById(R.id.date2);
		// Rows are rebuilt only as far as needed. oldRows counts data rows already in the table,
		// and child index k + 1 holds data row k because index 0 is not a data row. oldRows is
		// static, so onCreate resets it to 0; a new table then gets every stack entry added again.
		textViewDate.setText(PilotsLog.dateString);

		cyclicClock1 = new CyclicClock(this, clockId);
		oldRows = 0;
		// start display immediately
		cyclicClock1.startTaskOnce(0);

		Act01_Sensors act01 = new Act01_Sensors();
		// The screen is kept on only while the sensor service is running.
		act01.keepScreenOn(getWindow(), SensorService.serviceIsRunning);

	} // oncreate

	private void setTextValue(int i) {
		Paint paint = edittext0.getPaint();
		// The width fits "000.0" plus padding, which is enough for three integer digits and one
		// decimal. Both fields use the paint of edittext0 so they stay the same width.
		float width0 = paint.measureText("000.0");
		int padding = edittext0.getPaddingLeft() + edittext0.getPaddingRight();
		int width = padding + (int) width0;

		if (i == 0) {
			edittext0.setText(String.format(Locale.US, "%1.1f",
					Act07_Panel.adaptUnitSpeed(FileHandler.thresholdValue[0], FileHandler.thresholdFlag[0])));
			edittext0.setWidth(width);
			// place cursor at end of string
			edittext0.setSelection(edittext0.getText().length());
		}
		if (i == 1) {
			edittext1.setText(String.format(Locale.US, "%1.1f",
					Act07_Panel.adaptUnitSpeed(FileHandler.thresholdValue[1], FileHandler.thresholdFlag[1])));
			edittext1.setWidth(width);
			// place cursor at end of string
			edittext1.setSelection(edittext1.getText().length());
		}
	}

	// --------------------------------------------------------------------------------
	// Methods for cyclic clock
	// --------------------------------------------------------------------------------
	private CyclicClock cyclicClock1;
	private final int clockId = 1;
	private final int clockPeriod = 1000;

	// This stuff is essential to move the handler up to onCreate(),
	// such that this handler is "persistent"
	private final Handler clockHandler1 = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// get my identification for messages
			if (msg != null) {
				int idMessage = msg.arg1;
				int timePeriod = msg.arg2;
				// Only ticks from this clock with the expected period update the table.
				if ((idMessage == clockId) && (timePeriod == clockPeriod)) {
					try {
						// mutex12 keeps the redraw apart from other users of the pilot stack for
						// the whole of showPilotStack.
						FileHandler.mutex12.acquire();

						// only update the panel
						showPilotStack();

					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						FileHandler.mutex12.release();
					}
				}
			}
			// Returning false lets the Handler also run its own handleMessage.
			return false;
		}
	});

	@Override
	public void onStart() {
		// The handler is attached before the cyclic task starts, so the first tick has a target.
		cyclicClock1.clockHandler = clockHandler1;
		cyclicClock1.startCyclicTask(clockPeriod);
		super.onStart();
		onStart2();
	}

	@Override
	public void onStop() {
		// The task is stopped before the handler is detached, so no tick arrives with a null
		// handler.
		cyclicClock1.stopCyclicTask();
		cyclicClock1.clockHandler = null;
		super.onStop();
		onStop2();
	}

	// AdapterView.OnItemSelectedListener spinner
	@Override
	public void onItemSelected(AdapterView<?> pClickedSpinner, View pClickedView, int pPosition, long pIndex) {
		if ((pClickedSpinner == spinner0) || (pClickedSpinner == spinner1)) {
			flagsChanged++;
			// Thresholds are stored in one unit internally. Only the display unit changes here, so
			// thresholdValue stays the same.
			FileHandler.thresholdFlag[0] = pPosition;
			FileHandler.thresholdFlag[1] = pPosition;
			spinner0.setSelection(pPosition);
			spinner1.setSelection(pPosition);
			// Setting the selection in onCreate reports one selection per spinner. Only later
			// changes, counted through flagsChanged, convert the displayed values to the new unit.
			// Both spinners always share one unit index, so both fields are redrawn.
			if (flagsChanged > 2) {
				// update the value with the new units
				setTextValue(0);
				setTextValue(1);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	// edittext OnEditorActionListener
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		float threshold;
		String thresholdString;
		if (v == edittext0) {
			// don't update the values, which were calculated by
			// setText()
			flagsChanged++;

			// get text from edit field
			thresholdString = edittext0.getText().toString();
			// An empty field keeps the previous threshold. Text that is not a number sets it to 0.
			// Either way setTextValue rewrites the field with one decimal in the current unit, for
			// example "12" shows as "12.0".
			if (thresholdString.length() > 0) {
				try {
					// parse the string
					threshold = Float.parseFloat(thresholdString);
					// change the value
					FileHandler.thresholdValue[0] = Act07_Panel
							.adaptUnitSpeedReverse(threshold, FileHandler.thresholdFlag[0]);
				} catch (NumberFormatException e) {
					// update the speed value with zero
					FileHandler.thresholdValue[0] = 0;
				}
			}
			// now display the new value
			setTextValue(0);
		}

		if (v == edittext1) {
			// don't update the values, which were calculated by
			// setText()
			flagsChanged++;

			// get text from edit field
			thresholdString = edittext1.getText().toString();
			if (thresholdString.length() > 0) {
				try {
					// parse the string
					threshold = Float.parseFloat(thresholdString);
					// change the value
					FileHandler.thresholdValue[1] = Act07_Panel
							.adaptUnitSpeedReverse(threshold, FileHandler.thresholdFlag[1]);
				} catch (NumberFormatException e) {
					// update the speed value with zero
					FileHandler.thresholdValue[1] = 0;
				}
			}
			// now display the new value
			setTextValue(1);
		}

		// check if stop > go after reading changes
		checkPlausibility();
		// Returning false leaves the default editor action handling in place.
		return false;
	}

	private void checkPlausibility() {
		// Index 0 is the go threshold and index 1 the stop threshold. A stop value below the go
		// value is only reported and logged; both values are kept.
		if (FileHandler.thresholdValue[1] < FileHandler.thresholdValue[0]) {
			String text = getString(R.string.notPlausible);
			FileHandler.logEntry(TAG + text);
			myMessage.showMessage(text, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing consumerId while paused marks this screen as no longer the consumer. onResume
		// sets it back to 12.
		FileHandler.consumerId = 0;
		// write flags and bundle
		doWriteSettings(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// set the consumer
		FileHandler.consumerId = FileHandler.Act12_Consumer;
	}

	// --------------------------------------------------------------------------------
	// click button
	// --------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
	}

	private void doWriteSettings(boolean showFlagsMessage) {
		try {
			beforeWrite();
			fileHandler.writeSettings(this);
			if (showFlagsMessage) {
				myMessage.showMessage(getString(R.string.writeFlags), -1);
			}
		} catch (Exception e) {
			// Any failure while writing the settings is only reported to the user; the values in
			// memory are kept.
			myMessage.showMessage(getString(R.string.writeFailed), 0);
			e.printStackTrace();
		}

	}

	private void beforeWrite() {
	}

	private void showPilotStack() {
		textViewDate.setText(PilotsLog.dateString);
		// ----- Table of pilot data -----
		TableLayout pilotTable = findViewById(R.id.PilotTable);
		// layout must allow a cut off at the right side
		final boolean[] allowRightCutOff = new boolean[]{true, false, false, true, true};
		String[] line;

		// check if at least one row was deleted
		int rows = PilotsLog.pilotStack.getSize();
		if (rows < oldRows) {
			// remove all rows below the new number
			for (int i = oldRows - 1; i >= rows; i--) {
				// Rows are removed from the bottom upwards so the indices still to be removed stay
				// valid. A shrinking stack only removes rows; the remaining rows are redrawn on a
				// later tick.
				pilotTable.removeViewAt(i + 1);
			}
		} else {
			// and then all rows, which were changed
			for (int i, k = 0; k < rows; k++) {
				// create a new row and the entries in this row
				TableRow tableRow = new TableRow(this);
				PilotData pilotData = PilotsLog.pilotStack.getEntry(k);
				// Existing rows whose entry has no update flag are kept as they are. The TableRow
				// created above is simply discarded.
				if ((k < oldRows) && !pilotData.update) {
					continue;
				}
				int color;
				line = new String[5];
				line[0] = PilotsLog.phaseText[pilotData.phase];
				if (pilotData.phase == 2) {
					// overwrite text "touch down"
					if (pilotData.touchAndGo) {
						line[0] = PilotsLog.phaseText[12];
					}
				}
				// A negative number is shown as an empty cell.
				line[1] = "" + ((pilotData.nr >= 0) ? pilotData.nr : "");
				line[2] = pilotData.stringUTC;
				line[3] = pilotData.ICAOcode;
				line[4] = pilotData.airportName;
				if (pilotData.airportName.equals(AirportData.questionMarks)) {
					if (pilotData.location != null) {
						// The reverse geocoding result is stored back into the entry, so a later
						// tick finds a name instead of the question marks and does not ask again.
						pilotData.airportName = new GeoCoding(this).reverseGeoCoding(pilotData.location, 0);
						line[4] = pilotData.airportName;
					}
				}

				// choose color by phase
				switch (pilotData.phase) {
					case 1:
					case 4:
					case 5:
						color = colorBlue;
						break;
					case 2:
					case 3:
						color = colorOrange;
						break;
					case 13:
					case 14:
						color = colorRed;
						break;
					default:
						color = colorNormal;
						break;
				}

				// for now, create 5 columns
				for (i = 0; i < 5; i++) {
					// put a text view as column
					TextView tv = new TextView(this, null, 0,
							((allowRightCutOff[i]) ? R.style.PanelEntry_Left3 : R.style.PanelEntry_Right3));

					tv.setText(line[i]);
					// A touch and go always shows its phase text in red; the other columns keep
					// the phase colour.
					tv.setTextColor((i == 0) ? (pilotData.touchAndGo ? colorRed : color) : color);
					tableRow.addView(tv);
				}
				// insert row if new, replace if old.
				if (k >= oldRows) {
					// the row is new, it is put at the end
					pilotTable.addView(tableRow);
				} else if (pilotData.update) {
					// the row already exists, it is put at the old position
					pilotTable.removeViewAt(k + 1);
					pilotTable.addView(tableRow, k + 1);
				}
				// row is now updated
				pilotData.update = false;
			}
			// now scroll to end
			if (rows > oldRows) {
				final ScrollView scrollV = (ScrollView) findViewById(R.id.ScrollView12);
				// The scroll is posted so it runs after the new rows have been laid out; an
				// immediate fullScroll would stop above them.
				scrollV.post(new Runnable() {
					public void run() {
						scrollV.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}
		oldRows = rows;
	}

	// Pilot colors
	public static int colorNormal = Color.LTGRAY;
	/**
	 * Orange is built from RGB components because Color has no orange constant.
	 */
	public static int colorOrange = Color.rgb(0xff, 0xc0, 0);
	public static int colorRed = Color.RED;
	public static int colorBlue = Color.CYAN;

	// declare VolumeControl
	private boolean replaySpeedChanged = false;
	private final VolumeControl volumeControl = new VolumeControl();

	@Override
	// --------------------------------------------------------------------------------
	// Event on a pushed key
	// --------------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean superHandled = super.onKeyDown(keyCode, msg);
		boolean handled = volumeControl.handleKeyCode(this, myMessage, keyCode);
		// replaySpeedChanged stays true once any key was handled by the volume control.
		replaySpeedChanged |= handled;
		return handled || superHandled;
	}

}
