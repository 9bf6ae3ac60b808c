/*
 * Draws the recorded history of one sensor entry from Act01_Sensors.seStack, chosen by viewIndex,
 * as curves against time with a time grid, an optional value grid and the newest visible values as
 * text; for the two FFT indexes it draws the SensorService spectra instead, either as curves or as
 * a scrolled colour bitmap. clearValues rebuilds the value ranges from every stored sample,
 * updateMinMax widens them for each new sample, and onDraw maps values to pixels through those
 * ranges. Time position and zoom (timeCenter, factorT), the display mode (viewStatus) and spectrum
 * zoom and pan (factorS, offsetS) are static, so every TimeView instance shares them. Pinch and
 * drag gestures change these through adjustZoom and adjustPan, which report each change as a
 * Message to eventHandler. isGraphicComplete compares the time of the latest redraw request with
 * the time the latest onDraw finished.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.view.MotionEventCompat;

import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act07_Panel;
import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.ColorHandler;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.SensorData;

public class TimeView extends View {

	static final String TAG = "TV;";
	// objects for storing graphic elements:
	private final Paint paintt = new Paint(); // text/line color black
													// for time
	private final Paint paintu = new Paint(); // text/line color black
	private final Paint paintx = new Paint(); // line color red
	private final Paint painty = new Paint(); // line color green
	private final Paint paintz = new Paint(); // line color blue
	private final Paint painta = new Paint(); // line color gray
	private final Paint paintm = new Paint(); // line color red for min/max
	private final Paint paintd = new Paint(); // line color green for decay
	private final Paint paintv = new Paint(); // line color blue for actual
	private final Paint paintw = new Paint(); // line color gray for average
	private final Paint paintg = new Paint(); // dashed light gray for thresholds

	/**
	 * Default labels; setDefaults replaces all of them except rmsLabel's default and noData's with
	 * texts from Act01_Sensors.dialogText, and noData with the caller's text.
	 */
	private String noData = "No Data";
	private String sMxVal = "max";
	private String sDecay = "decay";
	private String sValue = "actual";
	private String sPeak = "peak";
	private String sAverage = "average";
	private String rmsLabel = "RMS";

	private String bLevel = "level";
	private String bVoltage = "voltage";
	private String bTemp = "temperature";
	private String texts2 = "screen";
	private String textc2 = "charge";

	/**
	 * Text size in pixels, also used as the row height: the first text row has its baseline at y =
	 * tSize and the second at 2 * tSize.
	 */
	private float tSize = 20;

	private ScaleGestureDetector mScaleDetector;

	/**
	 * Text columns as fractions of the view width; on a 1000 px wide view xpos1 puts a label at
	 * 150 px and xpos3 at about 690 px.
	 */
	private final static float xpos0 = 0.0f, xpos1 = 0.15f, xpos1a = 0.27f, xpos2 = 0.42000002f, xpos2a = 0.54f, xpos3 = 0.69000006f;
	/**
	 * Timestamps are in milliseconds, so this is 100,000 ms and hours4 below is 14,400,000 ms.
	 */
	private final static long seconds100 = 100 * 1000;
	private final static long hours4 = 240 * 60 * 1000;
	/**
	 * Wall-clock milliseconds of the latest redraw request and of the latest finished onDraw; both
	 * are only raised with Math.max and are shared by all instances.
	 */
	private static long timeInvalidate = 0, timeOnDrawFinish = 0;

	/**
	 * Receiver of zoom and pan messages; sendScaleChanged reads it once into a local and sends
	 * nothing while it is null.
	 */
	public static volatile Handler eventHandler;
	/**
	 * Shared by scrollBitMap2 and reset at each call before use.
	 */
	private final static Matrix matrix = new Matrix();
	/**
	 * Set by adjustPan from the dominant drag direction and read by adjustZoom, so a pinch after a
	 * mostly vertical drag scales values instead of time.
	 */
	private static boolean handlingHorizontal = true;
	private static TimeFunctions timeFunctions = new TimeFunctions();
	/**
	 * While true the next onDraw recomputes the time window in adjustReset; onDraw sets it again
	 * on every frame unless viewStatus is 1.
	 */
	private static boolean doReset = true;
	/**
	 * Top margin share: rise = reserve * hMax * 0.5 puts the highest value 10 % below the top
	 * edge.
	 */
	private final float reserve = (float)0.2; // for unused part of screen
	private final boolean withNegativeValues = true;
	private final static boolean withAbsValue = true, withHandlingVertical = true;
	/**
	 * Value ranges for types 0, -2 and 6; other types keep one common range in
	 * SensorData.minValS/maxValS. The 1e-4 start for the maxima keeps the range divisors in onDraw
	 * away from zero before any sample is seen.
	 */
	private float xmin = 0.0f, ymin = 0.0f, zmin = 0.0f, vmin = 0.0f, smin = 0.0f, cmin = 0.0f, xmax = 1e-4f, ymax = 1e-4f, zmax = 1e-4f, vmax = 1e-4f;
	/**
	 * The screen and charge curves of type -2 only take the values 0 and 1, hence the fixed 0..1
	 * range.
	 */
	private float smax = 1.0f, cmax = 1.0f;

	/**
	 * Last width seen per orientation: index 0 is portrait, index 1 landscape.
	 */
	private final static int sizeX[] = { 0, 0 };
	/**
	 * Orientation index of the previous draw, -1 before the first one.
	 */
	private static int oldInd = -1;
	/**
	 * factorS is the spectrum zoom (1 to 10) and offsetS its pan in unzoomed pixels; oldFactorS
	 * and oldOffsetS are cache keys for fftPlot2. maxFftAmpli only grows from 100 and sets the
	 * spectrum amplitude scale.
	 */
	private static float factorS = 1f, oldFactorS = 0f, maxFftAmpli = 100.0f, offsetS = 0.0f, oldOffsetS = 0.0f;
	/**
	 * Pixels per millisecond on the time axis.
	 */
	private static float factorT = 1f;
	private final static int colorTableSpectrum = ColorHandler.colorTableRGBlin;
	/**
	 * Created lazily once and shared by all instances and by the static drawNewLine.
	 */
	private static ColorHandler colorHandler;

	/**
	 * Spectrum curves of fftPlot1; rewound after each draw so the next frame starts empty.
	 */
	private final Path pathMxVal = new Path();
	private final Path pathDecay = new Path();
	private final Path pathValue = new Path();
	private final Path pathAvrge = new Path();

	/**
	 * Timestamp in milliseconds that is drawn at the horizontal centre w / 2.
	 */
	private static long timeCenter = 0;
	/**
	 * reset() cycles 0 -> 1 -> 2 -> 0; any time zoom or horizontal time pan switches to 1.
	 */
	private static int viewStatus = 0; // 0: last 100 s, 1: manual, 2: up to 4 h
	/**
	 * One MyPath per curve; onDraw binds each to the frame's canvas and paint with setParams
	 * before adding points and calls flush after the sample loop.
	 */
	private final MyPath pathX = new MyPath(1);
	private final MyPath pathY = new MyPath(2);
	private final MyPath pathZ = new MyPath(3);
	private final MyPath pathV = new MyPath(4);
	private final MyPath pathS = new MyPath(5);
	private final MyPath pathC = new MyPath(7);

	/**
	 * Destination rectangle of the spectrum bitmap; null until fftPlot2 first runs, then rebuilt
	 * only when one of its cache keys changes.
	 */
	private RectF dstRectF = null;
	private ImageButton buttonConfig = null, buttonAll = null;
	/**
	 * Shown in the value text when no sample falls inside the visible time range.
	 */
	private final FiveValues emptyValues = new FiveValues();

	/**
	 * Vertical pan in pixels, added to every y coordinate of the time curves and grid.
	 */
	private float graphOffset = 0;
	/**
	 * Vertical zoom applied to every value factor, kept between 0.001 and 1000 by adjustZoom;
	 * verticalReset sets it back to 1.
	 */
	private float graphFactor = 1;

	/**
	 * Cache keys (bin count, width, height) that decide when fftPlot2 rebuilds dstRectF.
	 */
	private int oldIndex = 0, oldXSize = 0, oldYSize = 0;
	/**
	 * Column of this view in the graphOnOff tables, also sent as arg1 of every scale message.
	 */
	private int myId = 0;
	/**
	 * A seStack index, or indexFFT1/indexFFT2 for the spectrum views; indexes at or above
	 * indexGraphicOFF show only noData.
	 */
	private int viewIndex = 0;
	/**
	 * Pointer id followed by drags, INVALID_POINTER_ID while no finger is down.
	 */
	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	private float mLastTouchX;
	private float mLastTouchY;

	public TimeView(Context context) {
		super(context);
		init(context);
	}

	public TimeView(Context context, AttributeSet as) {
		super(context, as);
		init(context);
	}

	public TimeView(Context context, AttributeSet as, int defStyle) {
		super(context, as, defStyle);
		init(context);
	}

	/**
	 * Curve paints (m, d, v, w, g) use STROKE so paths are drawn as lines; text paints (x, y, z,
	 * a, t, u) use FILL. paintg gets a 20 px dash and 40 px gap for threshold lines.
	 */
	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		if (colorHandler == null)
			colorHandler = new ColorHandler(colorTableSpectrum);
		paintx.setStrokeWidth(2.0f);
		paintx.setColor(Color.RED);
		paintx.setTextSize(tSize);
		paintx.setStyle(Paint.Style.FILL);
		painty.setStrokeWidth(2.0f);
		painty.setColor(Color.rgb(0, 160, 0));
		painty.setTextSize(tSize);
		painty.setStyle(Paint.Style.FILL);
		paintz.setStrokeWidth(2.0f);
		paintz.setColor(Color.BLUE);
		paintz.setTextSize(tSize);
		paintz.setStyle(Paint.Style.FILL);
		painta.setStrokeWidth(2.0f);
		painta.setColor(Color.DKGRAY);
		painta.setTextSize(tSize);
		painta.setStyle(Paint.Style.FILL);
		paintt.setStrokeWidth(1.0f);
		paintt.setColor(Color.BLACK);
		paintt.setTextSize(tSize);
		paintt.setStyle(Paint.Style.FILL);
		paintu.setStrokeWidth(1.0f);
		paintu.setColor(Color.BLACK);
		paintu.setTextSize(tSize);
		paintu.setStyle(Paint.Style.FILL);
		paintm.setStrokeWidth(2.0f);
		paintm.setColor(Color.RED);
		paintm.setTextSize(tSize);
		paintm.setStyle(Paint.Style.STROKE);
		paintd.setStrokeWidth(2.0f);
		paintd.setColor(Color.rgb(0, 160, 0));
		paintd.setTextSize(tSize);
		paintd.setStyle(Paint.Style.STROKE);
		paintv.setStrokeWidth(2.0f);
		paintv.setColor(Color.BLUE);
		paintv.setTextSize(tSize);
		paintv.setStyle(Paint.Style.STROKE);
		paintw.setStrokeWidth(2.0f);
		paintw.setColor(Color.DKGRAY);
		paintw.setTextSize(tSize);
		paintw.setStyle(Paint.Style.STROKE);
		paintg.setStrokeWidth(2.0f);
		paintg.setColor(Color.LTGRAY);
		paintg.setTextSize(tSize);
		paintg.setStyle(Paint.Style.STROKE);
		paintg.setPathEffect(new DashPathEffect(new float[] { 20f, 40f }, 0));
	}

	/**
	 * Both times start at 0, so this is true before any redraw is requested; after invalidate at
	 * time 5000 it stays false until an onDraw finishes at 5000 or later.
	 */
	public static boolean isGraphicComplete() {
		return timeOnDrawFinish >= timeInvalidate;
	}
	
	/**
	 * Pinches on a sensor with stored samples scale the time axis or the value axis; on an FFT
	 * view they scale the spectrum, but only if the entry from seStack.getIndex(-1) has samples.
	 * Returning true marks the event handled, so the detector's next getScaleFactor is relative to
	 * this event and the factors can simply be multiplied.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	int index = -1;
			boolean hasScale = false;
			if (viewIndex < Act01_Sensors.seStack.getSize() && Act01_Sensors.seStack.getEntry(viewIndex).timeData.getCount() > 0) { 
				adjustZoom(detector.getScaleFactor(), false);
				hasScale = true;
			} else
			if (viewIndex == Act01_Sensors.indexFFT1 || viewIndex == Act01_Sensors.indexFFT2) { 
				index = Act01_Sensors.seStack.getIndex(-1);
				if (Act01_Sensors.seStack.getEntry(index).timeData.getCount() > 0) { 
					adjustZoom(detector.getScaleFactor(), true);
					hasScale = true;
				}
			}
			if (hasScale) {
				TimeView.timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
				invalidate();
			}
            return true;
        }
    }

	/**
	 * panelFlag[5] values 1 to 3 choose km/h, kts or mph; any other value gives m/s.
	 */
	public static String getSpeedUnit() {
		String s = "m/s";
		switch (FileHandler.panelFlag[5]) {
		case 1:
			s = "km/h";
			break;
		case 2:
			s = "kts";
			break;
		case 3:
			s = "mph";
			break;
		default:
			s = "m/s";
			break;
		}
		
		return s;
	}
	
	/**
	 * panelFlag[13] equal to 1 gives inHg, anything else hPa.
	 */
	public static String getPressureUnit() {
		String s = "hPa";
		switch (FileHandler.panelFlag[13]) {
		case 1:
			s = "inHg";
			break;
		default:
			s = "hPa";
			break;
		}
		return s;
	}
	
	/**
	 * panelFlag[4] equal to 1 gives feet, anything else metres.
	 */
	public static String getAltitudeUnit() {
		String s = "m";
		switch (FileHandler.panelFlag[4]) {
		case 1:
			s = "ft";
			break;
		default:
			s = "m";
			break;
		}
		return s;
	}

	/**
	 * panelFlag[9] values 1 to 3 choose km, NM or mile; any other value gives m.
	 */
	public static String getDistanceUnit() {
		String s = "m";
		switch (FileHandler.panelFlag[9]) {
		case 1:
			s = "km";
			break;
		case 2:
			s = "NM";
			break;
		case 3:
			s = "mile";
			break;
		default:
			s = "m";
			break;
		}
		return s;
	}
	
	public void clearValues(int iV) {
		// The index is clamped into 0..size-1 before the ranges are rebuilt; viewIndex 12 with 5
		// entries scans entry 4, while viewIndex itself keeps 12.
		viewIndex = iV;
		int ind = Math.min(viewIndex, Act01_Sensors.seStack.getSize()-1);
		ind = Math.max(0, ind);
		initMinMax1(ind);
		timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		invalidate();
	}
	
	/**
	 * Rebuilds the ranges from every stored sample. Type 0 (location) sets xmin and the four
	 * maxima, -2 and 6 set per-component minima and maxima, and every other type writes one range
	 * over all components into the SensorData entry. Each case adds 1e-4 or a fixed spread to its
	 * first sample so max never equals min, which keeps later divisions by (min - max) finite.
	 * type -999 or a missing entry leaves everything unchanged.
	 */
	private void initMinMax1(int ind) {
		int type = Act01_Sensors.seStack.getType(ind);
		int location = FileHandler.mapInt[2];
		boolean isFirst = true;

		if (type != -999) {
			SensorData se = Act01_Sensors.seStack.getEntry(ind);
			if (se != null) {
				TimeData timeData = se.timeData;
				if (timeData != null) {
					int l = timeData.getCount();
					// use smallest and largest for each value to extend stored limits

					FiveValues fv;
					for (int ii=0; ii<l; ++ii) {
						// get the values at this index
						fv = timeData.getValues(ii);
						if (fv != null) {
							// isFirst rather than ii == 0 seeds the range, because the first
							// stored samples may belong to a filtered-out provider.
							if (type == 0) { // x=altitude, y=accuracy, z=cog, v=speed, time and valid bits
								String provider = fv.provider;
								// mapInt[2] selects providers: 0 keeps only "net", 1 only "gps",
								// and 2 or more keeps both (2 >= 1 passes gps, 2 != 1 passes net).
								if (provider.equals("gps") && location >= 1 ||
										provider.equals("net") && location != 1) {
									if (isFirst) {
										xmin = fv.x;
										xmax = fv.x + 0.0001f;
										ymax = fv.y + 0.0001f;
										zmax = fv.z + 0.0001f;
										vmax = fv.v + 0.0001f;
										isFirst = false;
									} else {
										xmin = Math.min(xmin, fv.x);
										xmax = Math.max(xmax, fv.x);
										ymax = Math.max(ymax, fv.y);
										zmax = Math.max(zmax, fv.z);
										vmax = Math.max(vmax, fv.v);
									}
								}
							} else if (type == -2) {
								// Battery-like data starts with x fixed at 0..100, y just above a
								// 0.1 spread and z with a 0.5 spread; later samples only widen
								// these.
								if (ii == 0) {
									xmin = 0.0f;
									ymin = fv.y - 0.1f;
									zmin = fv.z;
									xmax = 100.0f;
									ymax = fv.y;
									zmax = fv.z + 0.5f;
								} else {
									xmin = Math.min(xmin, fv.x); 
									ymin = Math.min(ymin, fv.y);
									zmin = Math.min(zmin, fv.z);
									xmax = Math.max(xmax, fv.x);
									ymax = Math.max(ymax, fv.y);
									zmax = Math.max(zmax, fv.z);
								}
							} else if (type == 6) {
								if (ii == 0) {
									xmin = fv.x - 0.0001f;
									ymin = fv.y - 0.0001f;
									zmin = fv.z - 0.0001f;
									vmin = fv.v - 0.0001f;
									xmax = fv.x + 0.0001f;
									ymax = fv.y + 0.0001f;
									zmax = fv.z + 0.0001f;
									vmax = fv.v + 0.0001f;
								} else {
									xmin = Math.min(xmin, fv.x);
									ymin = Math.min(ymin, fv.y);
									zmin = Math.min(zmin, fv.z);
									vmin = Math.min(vmin, fv.v);
									xmax = Math.max(xmax, fv.x);
									ymax = Math.max(ymax, fv.y);
									zmax = Math.max(zmax, fv.z);
									vmax = Math.max(vmax, fv.v);
								}
							} else { // for the other types keep one common range over all components, abs only if not LIGHT
								// Only fv.x seeds the common range; the other components of the
								// first sample are not included.
								if (ii == 0) {
									se.minValS = fv.x;
									se.maxValS = se.minValS + 0.0001f;
								} else {
									if (se.numValues >= 1) {
										se.minValS = Math.min(se.minValS, fv.x);
										se.maxValS = Math.max(se.maxValS, fv.x);
									}
									if (se.numValues >= 2) {
										se.minValS = Math.min(se.minValS, fv.y);
										se.maxValS = Math.max(se.maxValS, fv.y);
									}
									if (se.numValues >= 3) {
										se.minValS = Math.min(se.minValS, fv.z);
										se.maxValS = Math.max(se.maxValS, fv.z);
										// fv.abs joins the common range for three or more
										// components unless the type is -1, matching the abs curve
										// onDraw adds in that case.
										if (type != -1) {											
											se.minValS = Math.min(se.minValS, fv.abs);
											se.maxValS = Math.max(se.maxValS, fv.abs);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * updates the screen, update the minimum and maximum values
	 * 
	 * @param index
	 *            ...for selecting the sensor
	 * @param x
	 *            = value1
	 * @param y
	 *            = value2
	 * @param z
	 *            = value3
	 * @param v
	 *            = value4
	 * @param provider
	 *            ...for selecting the location provider
	 */
	public void updateMinMax(int index, float x, float y, float z, float v, String provider) {
		// Widens the existing ranges with one new sample instead of rescanning; the provider
		// filter and per-type rules mirror initMinMax1. For the common range the magnitude is
		// computed here, e.g. x=3, y=4, z=0 gives abs=5, which raises maxValS to at least 5.
		viewIndex = index;
		int ind = Math.min(viewIndex, Act01_Sensors.seStack.getSize()-1);
		int type = Act01_Sensors.seStack.getType(ind);
		
		int location = FileHandler.mapInt[2];

		if (type != -999) {
			if (type == 0) { // x=altitude, y=accuracy, z=course, v=speed
				if (provider.equals("gps") && location >= 1 ||
						provider.equals("net") && location != 1) {
					xmin = Math.min(xmin, x);
					xmax = Math.max(xmax, x);
					ymax = Math.max(ymax, y);
					zmax = Math.max(zmax, z);
					vmax = Math.max(vmax, v);
				}
			} else if (type == -2 || type == 6) {
				xmin = Math.min(xmin, x);
				ymin = Math.min(ymin, y);
				zmin = Math.min(zmin, z);
				vmin = Math.min(vmin, v);
				xmax = Math.max(xmax, x);
				ymax = Math.max(ymax, y);
				zmax = Math.max(zmax, z);
				vmax = Math.max(vmax, v);
			} else {
				SensorData se = Act01_Sensors.seStack.getEntry(ind);
				if (se != null) {
					if (se.numValues >= 1) {
						se.minValS = Math.min(se.minValS, x);
						se.maxValS = Math.max(se.maxValS, x);
					}
					if (se.numValues >= 2) {
						se.minValS = Math.min(se.minValS, y);
						se.maxValS = Math.max(se.maxValS, y);
					}
					if (se.numValues >= 3) {
						se.minValS = Math.min(se.minValS, z);
						se.maxValS = Math.max(se.maxValS, z);
						if (type != -1) {											
							float abs = (float) Math.sqrt(x*x+y*y+z*z);
							se.minValS = Math.min(se.minValS, abs);
							se.maxValS = Math.max(se.maxValS, abs);
						}
					}
				}
			}
		}

		timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		invalidate(); // request a redraw
	}

	/**
	 * onDraw uses both buttons, so this must run before the first draw; both start hidden and not
	 * clickable until onDraw decides otherwise.
	 */
	public void setDefaults(int id, float ts, String nd, ImageButton buttContr, ImageButton buttAll) {
		myId = id;
		tSize = ts;
		paintx.setTextSize(tSize);
		painty.setTextSize(tSize);
		paintz.setTextSize(tSize);
		painta.setTextSize(tSize);
		paintt.setTextSize(tSize);
		noData = nd;
		sMxVal = Act01_Sensors.dialogText[5][0];
		sDecay = Act01_Sensors.dialogText[5][1];
		sValue = Act01_Sensors.dialogText[5][2];

		sPeak = Act01_Sensors.dialogText[3][0];
		sAverage = Act01_Sensors.dialogText[3][1];
		rmsLabel = Act01_Sensors.dialogText[3][2];

		bLevel = Act01_Sensors.dialogText[2][0];
		bVoltage = Act01_Sensors.dialogText[2][1];
		bTemp = Act01_Sensors.dialogText[2][2];
		textc2 = Act01_Sensors.dialogText[2][3];
		texts2 = Act01_Sensors.dialogText[2][4];

		buttonConfig = buttContr;
		buttonConfig.setVisibility(View.INVISIBLE);
		buttonConfig.setClickable(false);

		buttonAll = buttAll;
		buttonAll.setVisibility(View.INVISIBLE);
		buttonAll.setClickable(false);
	}

	/**
	 * Largest entry among the first nFft maximum-hold values; it starts at 0, so all-negative
	 * input or a null array returns 0.
	 */
	private float getMaxFft(int nFft) {
		float max = 0;
		if (SensorService.fftMxVal != null) {
			for (int i = 0; i < nFft; i++) {
				max = Math.max(max, SensorService.fftMxVal[i]);
			}
		}
		return max;
	}

	private void fftPlot1(Canvas canvas, int w, int h) {
		final float fontSpace = (float) 0.3;
		// Half the sampling rate, the highest frequency the spectrum covers.
		int max = FileHandler.getSamplingRate() / 2, nFft;
		if (SensorService.fftValue != null && SensorService.fftMxVal != null && SensorService.fftDecay != null && SensorService.fftAvrge != null) {
			nFft = SensorService.fftValue.length;
			// Keeps nFft non-zero for the divisions in the bin positions; the loop over an empty
			// array still adds no points.
			if (nFft == 0)
				nFft = 256;

			float spectrumMax = getMaxFft(SensorService.fftValue.length); // dB value
			maxFftAmpli = Math.max(maxFftAmpli, spectrumMax);
			// With h = 501: rise = 0.2 * 500 * 0.5 = 50, sink = 400, mean = 450. With maxFftAmpli
			// 100, mapScale = -4, so value 100 maps to y = 50 and value 0 to the mean line at 450.
			float rise = reserve * (h - 1) * 0.5f;
			float sink = (h - 1) * 0.8f;
			float mean = rise + sink;
			float mapScale = sink / (-maxFftAmpli);

			// 10 % extra space on the frequency axis
			int maxScaled = (int) (max * 1.1f);
			int nFftScaled = (int) (1.1f * nFft);

			// draw spectrum
			float xpos, y0, y1, y2;

			canvas.drawLine(0, mean, w, mean, paintt);
			// Hz
			double interval = GeoView.raster_1_2_5(maxScaled * 0.35f / factorS);
			double fDist = w * interval / maxScaled;
			for (int i = 0; i <= (int)(w / fDist); i++) {
				xpos = (float) ((i * fDist - offsetS) * factorS);
				canvas.drawLine(xpos, 0, xpos, mean, paintt);
				canvas.drawText("" + (int)(i * interval + (float)0.5), xpos, h - fontSpace * tSize, paintt);
			}
			canvas.drawText("Hz", w * 0.95f, mean - fontSpace * tSize, paintt);
			canvas.drawText("dB", w * 0.95f, tSize, paintt);

			// yZero equals rise + sink, the mean line, so a value of 0 sits on the axis and
			// maxFftAmpli at rise.
			float yZero = rise - maxFftAmpli * mapScale;
			float y = 0;
			float fx = 0;
			
			for (int i = 0; i < SensorService.fftValue.length; i ++) {
				// Bins spread over about w / 1.1 pixels before pan and zoom: with nFft = 256 and w
				// = 1100, nFftScaled = 281 and bin 128 lands near x = 502 at zoom 1.
				xpos = (i * ((nFft + 0.35f) / nFft) * w / nFftScaled - offsetS) * factorS;
				// A point is added only when it is at least one pixel right of the last one, so
				// bins that share a pixel do not add segments.
				if (xpos - fx >= 1 || i == 0) {
					y = SensorService.fftMxVal[i] * mapScale + yZero;
					y0 = SensorService.fftDecay[i] * mapScale + yZero;
					y1 = SensorService.fftValue[i] * mapScale + yZero;
					y2 = SensorService.fftAvrge[i] * mapScale + yZero;
					if (i == 0) {
						pathMxVal.moveTo(xpos, y);
						pathDecay.moveTo(xpos, y0);
						pathValue.moveTo(xpos, y1);
						pathAvrge.moveTo(xpos, y2);
					} else {
						pathMxVal.lineTo(xpos, y);
						pathDecay.lineTo(xpos, y0);
						pathValue.lineTo(xpos, y1);
						pathAvrge.lineTo(xpos, y2);
					}
					fx = xpos;
				}
			}

			canvas.drawText(sMxVal, xpos0 * w, tSize, paintx);
			canvas.drawText(sDecay, w * 0.23f, tSize, painty);
			canvas.drawText(sValue, w * 0.46f, tSize, paintz);
			canvas.drawText(sAverage, w * 0.69f, tSize, paintt);

			// Each of the four curves is shown only if its row is switched on for this view's
			// column in spectrumData.
			if (Act01_Sensors.spectrumData.graphOnOff[0][myId])
				canvas.drawPath(pathMxVal, paintm);
			if (Act01_Sensors.spectrumData.graphOnOff[1][myId])
				canvas.drawPath(pathDecay, paintd);
			if (Act01_Sensors.spectrumData.graphOnOff[2][myId])
				canvas.drawPath(pathValue, paintv);
			if (Act01_Sensors.spectrumData.graphOnOff[3][myId])
				canvas.drawPath(pathAvrge, paintw);
			
			// rewind empties the paths but keeps their storage; without it the next frame would
			// append to this one.
			pathMxVal.rewind();
			pathDecay.rewind();
			pathValue.rewind();
			pathAvrge.rewind();

		} else {
			canvas.drawText(noData, xpos0 * w, tSize, paintx);
		}
	}
		
	/**
	 * Draws fftMap onto destination shifted up one pixel; when destination draws into fftMap
	 * itself, every row moves up and the bottom row is left for drawNewLine.
	 */
	public static void scrollBitMap2(Canvas destination) {
		final Matrix matrix = TimeView.matrix;
		matrix.reset();
		matrix.setTranslate(0, -1);
		destination.drawBitmap(SensorService.fftMap, matrix, null);
	}
	
	/**
	 * Colours the bottom row of destination, one pixel per bin; the colour index is value * 100 /
	 * maxFftAmpli, so 50 with maxFftAmpli 100 gives index 50. The colour of reference is changed
	 * on each call.
	 */
	public static void drawNewLine(Canvas destination, Paint reference) {
		int i;
		if (colorHandler == null)
			colorHandler = new ColorHandler(colorTableSpectrum);
		// plot SensorService.fftValue in the bottom line of the map
		if (SensorService.fftValue != null) for (i=0; i < SensorService.fftValue.length; i++) {
			reference.setColor(colorHandler.indexToColor((int)(SensorService.fftValue[i]*100/maxFftAmpli)));
			destination.drawPoint(i, destination.getHeight()-1, reference);
		}
	}
	
	/**
	 * Shows the spectrum history bitmap stretched into dstRectF above the mean line, then the same
	 * Hz grid as fftPlot1. Only fftValue is required here, and fftMap is drawn without its own
	 * check.
	 */
	private void fftPlot2(Canvas canvas, int w, int h) {
		int max = FileHandler.getSamplingRate() / 2, nFft;
		final float fontSpace = (float) 0.3;
		if (SensorService.fftValue != null) {
			nFft = SensorService.fftValue.length;

			float spectrumMax = getMaxFft(nFft); // dB value
			maxFftAmpli = Math.max(maxFftAmpli, spectrumMax);
			// Same mean line as fftPlot1: 10 % of the height above it plus 80 % below.
			float mean = reserve * (h - 1) * 0.5f + (h - 1) * 0.8f;

			// 10 % extra space on the frequency axis
			int maxScaled = (int) (max * 1.1f);
			int nFftScaled = (int) (1.1f * nFft);

			// draw spectrum
			float xposStart, xposEnd;

			// correct size of bitmap
			if (nFft != oldIndex || w != oldXSize || h != oldYSize || factorS != oldFactorS || offsetS != oldOffsetS) {
				// Rebuilt only when the bin count, view size, zoom or pan changed since the last
				// frame.
				oldIndex = nFft;
				oldXSize = w;
				oldYSize = h;
				oldFactorS = factorS;
				oldOffsetS = offsetS;
				// The left edge follows the pan, and the right edge equals the fftPlot1 position
				// of the last bin, so bitmap columns line up with the curve plot at the same zoom.
				xposStart = -offsetS * factorS;
				xposEnd = w * ((float) nFft - 1f) / nFftScaled * ((nFft + 0.35f) / nFft) * factorS + xposStart;
				dstRectF = new RectF(xposStart, 0, xposEnd, mean);
			}
			canvas.drawBitmap(SensorService.fftMap, null, dstRectF, null);
			
			// frequency axis
			canvas.drawLine(0, mean, w, mean, paintt);
			// Hz
			double interval = GeoView.raster_1_2_5(maxScaled * 0.35f / factorS);
			double fDist = w * interval / maxScaled;
			// The upper bound (int)(w / fDist) + 1 gives the same lines as <= (int)(w / fDist) in
			// fftPlot1.
			for (int i = 0; i < (int)(w / fDist)+1; i++) {
				xposStart = (float) ((i * fDist - offsetS) * factorS);
				canvas.drawLine(xposStart, 0, xposStart, mean, paintt);
				canvas.drawText("" + (int)(i * interval + (float)0.5), xposStart, h - fontSpace * tSize, paintt);
			}
			canvas.drawText("Hz", w * 0.95f, mean - fontSpace * tSize, paintt);
		} else {
			canvas.drawText(noData, xpos0 * w, tSize, paintx);
		}

	}

	/**
	 * Each frame adapts zoom to orientation changes, recomputes the time window unless in manual
	 * mode, then draws either the time curves with their grid, time axis and value text or one
	 * spectrum view, and finally sets the two buttons. Curves for types 0, -2 and 6 use
	 * per-component ranges; all other types share one range. The finish time is recorded last so
	 * isGraphicComplete covers the whole frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final long showTime = System.currentTimeMillis();
		
		// Red, green, blue and gray stroke paints for the four value curves; the screen and charge
		// curves use the black text paint.
		pathX.setParams(canvas, paintm);
		pathY.setParams(canvas, paintd);
		pathZ.setParams(canvas, paintv);
		pathV.setParams(canvas, paintw);
		pathS.setParams(canvas, paintt);
		pathC.setParams(canvas, paintt);

		String s;
		final int w = this.getWidth(); // width of the graphic
		final int h = this.getHeight(); // height of the graphic
		// iPortrIndex is 0 in portrait and 1 in landscape, the index into sizeX.
		final int iPortrait = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 0;
		final int iPortrIndex = iPortrait ^ 1;

		// correct size if needed
		boolean dataAdapted = false;
		// After a rotation the spectrum zoom is scaled by the width ratio (721 -> 1281 px
		// multiplies factorS by 1280/720, about 1.78), and adjustPan(0, 0, true) re-clamps
		// offsetS; that call also sets handlingHorizontal and sends a task-2 message.
		sizeX[iPortrIndex] = w;
		int oldInd = TimeView.oldInd;
		if (iPortrIndex != oldInd) { // check if orientation has changed
			if (sizeX[0] != 0 && sizeX[1] != 0) {
				factorS *= ((float) (w - 1)) / ((float) (sizeX[oldInd] - 1));
				adjustPan(0, 0, true);
			}
			dataAdapted = true;
		}
		// Outside manual mode the window is recomputed on every frame so it follows new data; in
		// manual mode only reset() sets doReset.
		if (viewStatus != 1)
			doReset = true;
		if (doReset) {
			doReset = false;
			adjustReset(w);
			// A fresh window from adjustReset already fits the current width, so the rotation
			// correction of factorT below is skipped.
			dataAdapted = false;
		}
		// Scaling factorT by the width ratio keeps the same time span across the screen after
		// rotation.
		if (dataAdapted && sizeX[0] != 0 && sizeX[1] != 0) {
			// correct zoom
			factorT *= ((float) (sizeX[iPortrIndex] - 1)) / ((float) (sizeX[TimeView.oldInd] - 1));
		}
		TimeView.oldInd = iPortrIndex;

		SensorData se;
		int index, type;
		int numValues;
		float xpos = 0f;
		// FFT1 uses spectrumData and type -6, which skips the time-series block so only fftPlot1
		// draws.
		if (viewIndex == Act01_Sensors.indexFFT1) { // if all selected
			index = viewIndex;
			type = -6;
			se = Act01_Sensors.spectrumData;
		} else {
			index = Math.min(viewIndex, Act01_Sensors.seStack.getSize() - 1);
			index = Math.max(index, 0);
			type = Act01_Sensors.seStack.getType(index);
			se = Act01_Sensors.seStack.getEntry(index);
		}
		if (type != -999 && type != -6 && se != null) {

			TimeData timeData = Act01_Sensors.seStack.getEntry(index).timeData;
			numValues = Act01_Sensors.seStack.getEntry(index).numValues;
			// Three or more components, except type -1, get a fourth curve for fv.abs.
			if (numValues >= 3 && type != -1) {
				numValues = 4;
			}

			// offsetUTC starts from the first stored sample and is replaced by the offset of
			// visible samples in the loops; the time grid uses it to place lines at local-time
			// multiples.
			int offsetUTC = 0;
			if (numValues > 0 && timeData != null) {
				FiveValues fvFirst = timeData.getFirstValues();
				if (fvFirst != null) offsetUTC = fvFirst.offsetUTC;
			} else offsetUTC = 0;
			
			// hMax is the bottom pixel row; the screen state and charge curves of type -2 and
			// their labels sit on lines at 90 % and 80 % of it.
			final float hMax = h - 1; // bottom line
			final float stateLine = 0.9f * hMax;
			final float chargeLine = hMax * 0.79999995f;
			if (timeData != null) {
				// See adjustStepWidth; every loop below takes every step-th sample.
				int l = timeData.getCount(), step = adjustStepWidth(w, l);
				FiveValues showValues = null;

				if (type != 0 && type != -2 && type != 6) {
					if (viewIndex < Act01_Sensors.seStack.getSize()) {
						float maxValS = Act01_Sensors.seStack.getEntry(index).maxValS;
						float minValS = Act01_Sensors.seStack.getEntry(index).minValS;
						float rise = reserve * hMax * 0.5f;
						// The factor is negative because minValS < maxValS, so larger values are
						// drawn higher. With hMax 500, range 0..10 and graphFactor 1: factor = 400
						// / -10 = -40, rise = 50, so 10 maps to y = 50 and 0 to y = 450.
						float factor = graphFactor * (hMax * 0.8f / (minValS - maxValS));
						if (l > 0)
							plotHorizontalGridLines(canvas, maxValS, minValS, w, h, rise, factor, timeData);

						final int l1 = timeData.getCount();
						long xLast = 0;
						for (int i = 0; i < l1; i += step) {
							FiveValues fv = timeData.getValues(i);
							if (fv != null) {
								// With factorT = 999 / 100,000 (100 s across 1000 px), a sample 20
								// s after timeCenter lands at 500 + 20,000 * 0.00999 = 699.8.
								xpos = w / 2f + (fv.timeStamp - timeCenter) * factorT;
								if (xpos >= 0 && xpos < w) {
									// The newest sample inside the view supplies the value text.
									if (showValues == null || fv.timeStamp > showValues.timeStamp)
										showValues = fv;
									offsetUTC = fv.offsetUTC;
								}
								// A segment also breaks when the gap exceeds max(30 s, 1.5 * step
								// seconds); with step 40 the limit is 60,000 ms.
								long xDiff = fv.timeStamp - xLast;
								// check for outside of screen and if start of away mode
								boolean newSegment = fv.start || xpos < 0 || i == 0 || xDiff < 0
										|| xDiff > Math.max(30 * 1000L, (long) (step * 1.5 * 1000));
								xLast = fv.timeStamp;

								float yX = numValues >= 1 ? rise + (fv.x - maxValS) * factor : 0f;
								float yY = numValues >= 2 ? rise + (fv.y - maxValS) * factor : 0f;
								float yZ = numValues >= 3 ? rise + (fv.z - maxValS) * factor : 0f;
								float yA = numValues >= 4 ? rise + (fv.abs - maxValS) * factor : 0f;
								yX += graphOffset;
								yY += graphOffset;
								yZ += graphOffset;
								yA += graphOffset;
								if (numValues >= 1) {
									// A hidden curve only moves the pen, so none of its points are
									// connected.
									if (!newSegment && se.graphOnOff[0][myId])
										pathX.lineTo(xpos, yX);
									else
										pathX.moveTo(xpos, yX);
								}
								if (numValues >= 2) {
									if (!newSegment && se.graphOnOff[1][myId])
										pathY.lineTo(xpos, yY);
									else
										pathY.moveTo(xpos, yY);
								}
								if (numValues >= 3) {
									if (!newSegment && se.graphOnOff[2][myId])
										pathZ.lineTo(xpos, yZ);
									else
										pathZ.moveTo(xpos, yZ);
								}
								if (numValues >= 4) {
									if (!newSegment && se.graphOnOff[3][myId])
										pathV.lineTo(xpos, yA);
									else
										pathV.moveTo(xpos, yA);
								}
							}
						}
						// flush commits the points collected for this frame.
						if (numValues >= 1)
							pathX.flush();
						if (numValues >= 2)
							pathY.flush();
						if (numValues >= 3)
							pathZ.flush();
						if (numValues >= 4)
							pathV.flush();
					}
				} else {
					// Curves for location, battery-like and barometer data start 15 % below the
					// top.
					final float rise = hMax * 0.15f;
					float xFactor, yFactor, zFactor, vFactor, aFactor, sFactor, cFactor;
					float gridMax, gridMin;
					boolean withGrid;

					// Location data: altitude spans xmin..xmax and the other three components
					// 0..max over 75 % of the height; state and charge each get 4 %.
					if (type == 0) {
						float range = 0.75f * hMax;
						xFactor = range / (xmin - xmax);
						yFactor = range / (0f - ymax);
						zFactor = range / (0f - zmax);
						vFactor = range / (0f - vmax);
						float stateRange = hMax * 0.04f;
						sFactor = stateRange / (0f - smax); // 0: safe/OFF
						cFactor = stateRange / (0f - cmax); // 0: not charging
						// A value grid is drawn only when exactly one curve is visible, with grid
						// limits converted to that curve's display unit.
						int curve = onlyOneCurve(se);
						if (curve >= 0) {
							switch (curve) {
							case 0:
								gridMax = (float) Act07_Panel.adaptUnitHeight(xmax, FileHandler.panelFlag[4]);
								gridMin = (float) Act07_Panel.adaptUnitHeight(xmin, FileHandler.panelFlag[4]);
								break;
							case 1:
								gridMax = ymax;
								gridMin = 0f;
								break;
							case 2:
								gridMax = zmax;
								gridMin = 0f;
								break;
							case 3:
								gridMax = Act07_Panel.adaptUnitSpeed(vmax, FileHandler.panelFlag[5]);
								gridMin = 0f;
								break;
							default:
								gridMax = 0.0001f;
								gridMin = 0f;
								break;
							}
							aFactor = range / (gridMin - gridMax);
							withGrid = true;
						} else {
							gridMin = 0f;
							aFactor = 1f;
							gridMax = 0.0001f;
							withGrid = false;
						}
					} else


					if (type == -2) {
						// smaller range to provide more space for the state signals
						float range = 0.54999995f * hMax;
						// This branch serves type -2; it never draws a value grid.
						xFactor = range / (xmin - xmax);
						yFactor = range / (ymin - ymax);
						zFactor = range / (zmin - zmax);
						vFactor = range / (vmin - vmax);
						float stateRange = hMax * 0.04f;
						sFactor = stateRange / (smin - smax); // 0: safe
						cFactor = stateRange / (cmin - cmax); // 0: charge stopped
						aFactor = 1f;
						gridMax = 0.0001f;
						gridMin = 0f;
						withGrid = false;
					} else {
						// barometer
						float range = 0.75f * hMax;
						// Only type 6 reaches this branch; its grid limits use the pressure,
						// altitude and climb-rate units chosen by panelFlag 13, 15 and 16.
						xFactor = range / (xmin - xmax);
						yFactor = range / (ymin - ymax);
						zFactor = range / (zmin - zmax);
						vFactor = range / (vmin - vmax);
						float stateRange = hMax * 0.04f;
						sFactor = stateRange / (0f - smax); // 0: safe
						cFactor = stateRange / (0f - cmax); // 0: charge stopped
						int curve = onlyOneCurve(se);
						if (curve >= 0) {
							switch (curve) {
							case 0:
								gridMax = (float)Act07_Panel.qnh_output(xmax, FileHandler.panelFlag[13]);
								gridMin = (float)Act07_Panel.qnh_output(xmin, FileHandler.panelFlag[13]);
								break;
							case 1:
								gridMax = (float)Act07_Panel.qnh_output(ymax, FileHandler.panelFlag[13]);
								gridMin = (float)Act07_Panel.qnh_output(ymin, FileHandler.panelFlag[13]);
								break;
							case 2:
								gridMax = (float)Act07_Panel.adaptUnitHeight(zmax, FileHandler.panelFlag[15]);
								gridMin = (float)Act07_Panel.adaptUnitHeight(zmin, FileHandler.panelFlag[15]);
								break;
							case 3:
								gridMax = Act07_Panel.getClimbRateValue(vmax, FileHandler.panelFlag[16]);
								gridMin = Act07_Panel.getClimbRateValue(vmin, FileHandler.panelFlag[16]);
								break;
							default:
								gridMax = 0.0001f;
								gridMin = 0f;
								break;
							}
							aFactor = range / (gridMin - gridMax);
							withGrid = true;
						} else {
							aFactor = 1f;
							gridMin = 0f;
							withGrid = false;
							gridMax = 0.0001f;
						}
					}
					
					// correct for factor
					xFactor *= graphFactor;
					yFactor *= graphFactor;
					zFactor *= graphFactor;
					vFactor *= graphFactor;
					aFactor *= graphFactor;

					// plot the zero line and the threshold values
					if (type == 0 && se.graphOnOff[3][myId]) {
						// For type 0, vFactor = range / (0 - vmax), so zero speed lands at rise +
						// range: 0.15 + 0.75 = 90 % of hMax at graphFactor 1.
						float y = (0f - vmax) * vFactor + rise + graphOffset;
						canvas.drawLine(0, y, w, y, painta);
					}
					if (type == 6 && se.graphOnOff[3][myId]) {
						float y = (0f - vmax) * vFactor + rise + graphOffset;
						canvas.drawLine(0, y, w, y, painta);
					}
					// Lines for thresholdValue[0] and for 95 % and 105 % of thresholdValue[1],
					// compared in the same raw units as vmax.
					if (type == 0 && se.graphOnOff[4][myId]) { // thresholds for speed
						float y = (FileHandler.thresholdValue[0] - vmax) * vFactor + rise + graphOffset;
						canvas.drawLine(0, y, w, y, paintg);
						y = (FileHandler.thresholdValue[1] * 1.05f - vmax) * vFactor + rise + graphOffset;
						canvas.drawLine(0, y, w, y, paintg);
						y = (FileHandler.thresholdValue[1] * 0.95f - vmax) * vFactor + rise + graphOffset;
						canvas.drawLine(0, y, w, y, paintg);
					}

					// counters > 0 start a new segment, 2 keeps hidden or invalid values out of the path
					int iX = 0, iY = 0, iZ = 0, iV = 0, iS = 0, iC = 0;

					// avoid multiple reading of values
					final int l1 = timeData.getCount();
					// Same provider rule as initMinMax1, read once for the whole loop.
					final int location = FileHandler.mapInt[2];
					FiveValues fv;
					// xLast holds the timestamp of the previous used sample for the gap test.
					long xNow = 0, xLast = 0;
					boolean useSample;

					// Battery-like (-2) and barometer (6) data are always used; location samples
					// pass only the provider filter.
					for (int i = 0; i < l1; i+= step) {
						// get the values at this index
						fv = timeData.getValues(i);
						if (fv != null) {
							if (type == -2 || type == 6)
								useSample = true;
							else if (fv.provider.equals("gps") && location >= 1 ||
									fv.provider.equals("net") && location != 1)
								useSample = true;
							else
								useSample = false;
							if (useSample) {
								xNow = fv.timeStamp;
								xpos = w / 2f + (xNow - timeCenter) * factorT;
								
								if (xpos >= 0 && xpos < w) {
									if (showValues == null || fv.timeStamp > showValues.timeStamp)
										showValues = fv;
									offsetUTC = fv.offsetUTC;
								}

								// check for outside of screen and if start of away mode
								if (fv.start || xpos < 0 || i == 0 || xNow-xLast < 0 || xNow-xLast > Math.max(30*1000L, (long) (step*1.5*1000)))
									iX = iY = iZ = iV = iS = iC = 1;
								xLast = xNow;

								// Each moveTo decrements a counter. A hidden or invalid value sets
								// its counter to 2 on every such sample, so the next valid sample
								// also only moves the pen and no line joins it to the invalid
								// point.
								if (!se.graphOnOff[0][myId]) iX = 2;
								if (!se.graphOnOff[1][myId]) iY = 2;
								if (!se.graphOnOff[2][myId]) iZ = 2;
								if (!se.graphOnOff[3][myId]) iV = 2;
								if (!fv.xv) iX = 2;
								if (!fv.yv) iY = 2;
								// An accuracy that is not positive, including NaN, is treated as
								// invalid.
								if (!(fv.y > 0)) iY = 2;
								if (!fv.zv) iZ = 2;
								// An invalid v also hides the charge and screen curves, which are
								// derived from v.
								if (!fv.vv) {
									iV = 2;
									iC = 2;
									iS = 2;
								}

								// Each component uses its own range; with graphOffset 0 the
								// component's max sits at rise.
								float yX = rise + (fv.x - xmax) * xFactor + graphOffset;
								float yY = rise + (fv.y - ymax) * yFactor + graphOffset;
								float yZ = rise + (fv.z - zmax) * zFactor + graphOffset;
								float yV = rise + (fv.v - vmax) * vFactor + graphOffset;
	
								if (iX > 0) {
									iX--;
									pathX.moveTo(xpos, yX);
								} else
									pathX.lineTo(xpos, yX);
								if (iY > 0) {
									iY--;
									pathY.moveTo(xpos, yY);
								} else
									pathY.lineTo(xpos, yY);
								if (iZ > 0) {
									iZ--;
									pathZ.moveTo(xpos, yZ);
								} else
									pathZ.lineTo(xpos, yZ);
								// Types 0 and 6 draw v as a fourth curve; type -2 draws the two
								// state bits packed in v instead.
								if (type == 0 || type == 6) {
									if (iV > 0) {
										iV--;
										pathV.moveTo(xpos, yV);
									} else
										pathV.lineTo(xpos, yV);
								} else if (type == -2) {
									// need to separate bits
									int intValue = (int) fv.v;
									// Bit-unpacking of the state value stored in fv.v: the low two
									// bits equal to 2 mean charging (1), and bit 6 is the screen
									// flag. Example: v = 66 (binary 1000010) gives iCharge = 1 and
									// iScreen = 1.
									int iCharge = ((intValue & 3) == 2) ? 1 : 0;
									int iScreen = (intValue >> 6) & 1;
									float yC = chargeLine + (iCharge - cmin) * cFactor;
									float yS = (iScreen - smin) * sFactor + stateLine;
									// The charge curve follows visibility row 3 and the screen
									// curve row 4.
									if (!se.graphOnOff[3][myId]) iC = 2;
									if (!se.graphOnOff[4][myId]) iS = 2;
									if (iC > 0) {
										iC--;
										pathC.moveTo(xpos, yC);
									} else
										pathC.lineTo(xpos, yC);
	
									if (iS > 0) {
										iS--;
										pathS.moveTo(xpos, yS);
									} else
										pathS.lineTo(xpos, yS);
								}
							}
						}
					}
					
					// commit all paths
					pathX.flush();
					pathY.flush();
					pathZ.flush();
					pathV.flush();
					pathS.flush();
					pathC.flush();

					// The grid is drawn after the curves, on top of them.
					if (withGrid)
						plotHorizontalGridLines(canvas, gridMax, gridMin, w, h, rise, aFactor, timeData);
				}

				// the time axis
				if (viewIndex < Act01_Sensors.seStack.getSize()) {
					// The grid step is chosen by timeFunctions from the visible span in
					// milliseconds, (w - 1) / factorT.
					long interval = timeFunctions.getRasteredTime((long) ((w - 1f) / factorT));

					// draw time
					long vertLineOffset = timeCenter - (timeCenter % interval);

					// timeCenter is rounded down to a multiple of interval and shifted back by
					// offsetUTC, so lines fall on local-time multiples.
					vertLineOffset -= offsetUTC;
					if (l > 0) {
						// The loop starts at offsetUTC / interval to undo that shift: with
						// offsetUTC 3,600,000 and interval 600,000, i runs 3..9 and the seven
						// lines lie around timeCenter.
						int iOffsMin = (int)(offsetUTC / interval);
						for (int i = iOffsMin-3; i <= iOffsMin + 3; i++) {
							long time = vertLineOffset + i * interval;
							// w / 2 is integer division here, unlike the curves' w / 2f.
							xpos = w / 2 + (time - timeCenter) * factorT;
							canvas.drawLine(xpos, 0, xpos, h, painta);
							String timeText = timeFunctions.getTimeString(time, interval);
							canvas.drawText(timeText, xpos, h - tSize * (float) 0.5, painta);
						}
					}
				}

				// the actual values
				if (viewIndex < Act01_Sensors.seStack.getSize()) {
					// Without stored samples only noData is shown.
					if (l <= 0) {
						canvas.drawText(noData, xpos0 * w, tSize, paintx);
					} else {
						// showValues is null when no sample lies inside the view.
						final FiveValues fv = (showValues != null) ? showValues : emptyValues;
						// Location text: altitude in the unit of panelFlag[4], speed in the unit
						// of panelFlag[5], accuracy in metres and course in degrees; "--" replaces
						// any invalid value.
						if (type == 0) {
							s = String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitHeight(fv.x, FileHandler.panelFlag[4]));
							String altText = (fv.xv ? "alt=" + s : "alt=--") + " " + getAltitudeUnit();
							String accText = (fv.yv && fv.y > 0
									? "acc=" + String.format(Locale.US, "%1.1f", Math.abs(fv.y))
									: "acc=--") + " m";
							String cogText = (fv.zv ? "cog=" + String.format(Locale.US, "%1.1f", fv.z) : "cog=--") + " \u00b0";
							s = String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitSpeed(fv.v, FileHandler.panelFlag[5]));
							String sogText = (fv.vv ? "sog=" + s : "sog=--") + " " + getSpeedUnit();
							String srcText = "src=" + fv.provider;
							canvas.drawText(altText, xpos1 * w, tSize, paintx);
							canvas.drawText(accText, xpos2 * w, tSize, painty);
							canvas.drawText(srcText, xpos3 * w, tSize, paintt);
							canvas.drawText(cogText, xpos1 * w, tSize * 2, paintz);
							canvas.drawText(sogText, xpos2 * w, tSize * 2, painta);
						} else if (type == 6) {
							// Barometer text: pressure and QNH in the unit of panelFlag[13],
							// altitude of panelFlag[15] and climb rate of panelFlag[16].
							s = String.format(Locale.US, "%1.1f", Act07_Panel.qnh_output(fv.x, FileHandler.panelFlag[13]));
							String pText = (fv.xv ? "p=" + s : "p=--") + " " + getPressureUnit();
							s = String.format(Locale.US, "%1.1f", Act07_Panel.qnh_output(fv.y, FileHandler.panelFlag[13]));
							String qnhText = (fv.yv ? "QNH=" + s : "QNH=--") + " " + getPressureUnit();
							s = String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitHeight(fv.z, FileHandler.panelFlag[15]));
							String altText = (fv.zv ? "alt=" + s : "alt=--") + " " + getAltitudeUnit();
							String rateText = (fv.vv
									? "rate=" + String.format(Locale.US, "%6.1f", Act07_Panel.getClimbRateValue(fv.v, FileHandler.panelFlag[16]))
									: "rate=--") + " " + Act07_Panel.getClimbRateUnit(FileHandler.panelFlag[16]);
							canvas.drawText(pText, xpos1 * w, tSize, paintx);
							canvas.drawText(qnhText, xpos2 * w, tSize, painty);
							canvas.drawText(altText, xpos1 * w, tSize * 2, paintz);
							canvas.drawText(rateText, xpos2 * w, tSize * 2, painta);
						} else if (type == -1) {
							// Type -1 has three labelled values in the narrower columns at 0, 27
							// and 54 % of the width.
							String peakText = fv.xv ? sPeak + "=" + String.format(Locale.US, "%3.1f", fv.x) : sPeak + "=--";
							String averageText = fv.yv ? sAverage + "=" + String.format(Locale.US, "%3.1f", fv.y) : sAverage + "=--";
							String rmsText = fv.zv ? rmsLabel + "=" + String.format(Locale.US, "%3.1f", fv.z) : rmsLabel + "=--";
							canvas.drawText(peakText, xpos0 * w, tSize, paintx);
							canvas.drawText(averageText, xpos1a * w, tSize, painty);
							canvas.drawText(rmsText, xpos2a * w, tSize, paintz);
						} else if (type == -2) {
							String levelText = fv.xv ? bLevel + "=" + String.format(Locale.US, "%3.1f", fv.x) : bLevel + "=--";
							String voltageText = fv.yv ? bVoltage + "=" + String.format(Locale.US, "%1.3f", fv.y) : bVoltage + "=--";
							String tempText = fv.zv
									? bTemp + "=" + String.format(Locale.US, "%3.1f", FileHandler.temp_converted(fv.z)) + " " + FileHandler.getTempUnit()
									: bTemp + "=--";
							canvas.drawText(levelText, xpos0 * w, tSize, paintx);
							canvas.drawText(voltageText, xpos1a * w, tSize, painty);
							canvas.drawText(tempText, xpos2a * w, tSize, paintz);
							canvas.drawText(texts2, xpos0 * w, stateLine, paintt);
							canvas.drawText(textc2, xpos0 * w, chargeLine, paintt);
						} else {
							// Generic sensors format every value with the entry's own format
							// string.
							String format = Act01_Sensors.seStack.getEntry(index).format;
							float x = fv.x;
							if (Act01_Sensors.seStack.getEntry(index).isTemperature && type != 7 && type != 13) // TimeData stores 7 and 13 converted
								x = FileHandler.temp_converted(x);
							if (fv.xv) {
								s = "x=" + String.format(Locale.US, format, x);
								if (Act01_Sensors.seStack.getEntry(index).isTemperature)
									s = s + " " + FileHandler.getTempUnit();
							} else {
								s = "x=--";
							}
							String yText = fv.yv ? "y=" + String.format(Locale.US, format, fv.y) : "y=--";
							String zText = fv.zv ? "z=" + String.format(Locale.US, format, fv.z) : "z=--";
							String absText = fv.vv ? "abs=" + String.format(Locale.US, format, fv.abs) : "abs=--";
							if (numValues >= 1)
								canvas.drawText(s, xpos1 * w, tSize, paintx);
							if (numValues >= 2)
								canvas.drawText(yText, xpos2 * w, tSize, painty);
							if (numValues >= 3)
								canvas.drawText(zText, xpos1 * w, tSize * 2, paintz);
							if (numValues >= 3)
								canvas.drawText(absText, xpos2 * w, tSize * 2, painta);
						}
					}
				} else if (viewIndex >= Act01_Sensors.indexGraphicOFF) {
					// Indexes at or above indexGraphicOFF only show noData.
					canvas.drawText(noData, xpos0 * w, tSize, paintx);
				}
			}
		}
		// The spectrum views draw after the time-series block, which skipped FFT1 through its type
		// -6.
		if (viewIndex == Act01_Sensors.indexFFT1) {
			fftPlot1(canvas, w, h);
		} else if (viewIndex == Act01_Sensors.indexFFT2) {
			fftPlot2(canvas, w, h);
		}
		
		// In the spectrum views the button appears only while zoomed or panned away from factorS 1
		// and offsetS 0.
		if (viewIndex == Act01_Sensors.indexFFT1 || viewIndex == Act01_Sensors.indexFFT2) {
			if (offsetS == 0 && factorS == 1) {
				buttonAll.setVisibility(View.INVISIBLE);
				buttonAll.setClickable(false);
			} else {
				buttonAll.setImageDrawable(getResources().getDrawable(R.drawable.arrows2));
				buttonAll.setVisibility(View.VISIBLE);
				buttonAll.setClickable(true);
			}
		} else {
			if (se == null) {
				buttonAll.setVisibility(View.INVISIBLE);
				buttonAll.setClickable(false);
			} else if (se.timeData.getCount() == 0) {
				buttonAll.setVisibility(View.INVISIBLE);
				buttonAll.setClickable(false);
			} else if (buttonAll != null) {
				// Manual mode shows the arrows2 icon, mode 2 the play2 icon, and mode 0 hides the
				// button.
				switch (viewStatus) {
				case 1:
					buttonAll.setImageDrawable(getResources().getDrawable(R.drawable.arrows2));
					buttonAll.setVisibility(View.VISIBLE);
					buttonAll.setClickable(true);
					break;
				case 2:
					buttonAll.setImageDrawable(getResources().getDrawable(R.drawable.play2));
					buttonAll.setVisibility(View.VISIBLE);
					buttonAll.setClickable(true);
					break;
				default:
					buttonAll.setVisibility(View.INVISIBLE);
					buttonAll.setClickable(false);
					break;
				}
			}
		}
		// The configuration button appears only for an entry with graphs, at viewIndex up to
		// indexFFT1.
		if (se != null && se.graphNum > 0 && viewIndex <= Act01_Sensors.indexFFT1) {
			buttonConfig.setVisibility(View.VISIBLE);
			buttonConfig.setClickable(true);
		} else {
			buttonConfig.setVisibility(View.INVISIBLE);
			buttonConfig.setClickable(false);
		}
		
		// Raised last so a finished frame covers every request made before it.
		timeOnDrawFinish = Math.max(timeOnDrawFinish, System.currentTimeMillis());
	}

	/**
	 * Sets vertical zoom to 1 and offset to 0; the assignments sit inside the loop, so they take
	 * effect only when the stack has at least one entry.
	 */
	private void verticalReset() {
		TimeData se;

		for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
			se = Act01_Sensors.seStack.getEntry(i).timeData;
			graphFactor = 1;
			graphOffset = 0;
		}
	}
	
	/**
	 * Draws labelled horizontal lines at whole multiples of a step derived from half the value
	 * range divided by graphFactor, at least 1e-4. The index limits invert the value mapping,
	 * value = max + (y - graphOffset - rise) / factor, at y = 0 and y = h, with two extra steps
	 * each way; lines outside 0..h are skipped.
	 */
	private void plotHorizontalGridLines(Canvas c, float max, float min, int w, int h, float rise, float factor, TimeData t) {
		float offs;
		double interval = GeoView.raster_1_2_5(Math.max((max - min) * 0.5f, (double) 1e-4f) / graphFactor);
		// factor is negative: the bottom of the view gives the lowest index
		int i1 = (int) ((max + (0 - graphOffset - rise) / factor) / interval) + 2;
		int i = (int) ((max + (h - graphOffset - rise) / factor) / interval) - 2;
		// Example with max 10, rise 50, factor -40, offset 0, h 501 and step 2: the limits give ii
		// = -2..7, value 0 lands at 450 and 10 at 50, while 12 lands at -30 and is skipped.
		for (int ii = i; ii <= i1; ii++) {
			float value = (float) (ii * interval);
			offs = rise + (value - max) * factor + graphOffset;
			if (offs >= 0 && offs <= h) {
				c.drawLine(0, offs, w, offs, paintt);
				String s = "" + value;
				c.drawText(s, 0, offs+tSize, paintt);
			}
		}
	}

	/**
	 * Looks at the first four visibility rows only: just row 2 on returns 2, none or several on
	 * returns -1.
	 */
	private int onlyOneCurve(SensorData se) {
		int num = 0, i1 = -1;

		for (int i = 0; i < Math.min(5, 4); i++) {
			if (se.graphOnOff[i][myId]) {
				num++;
				i1 = i;
			}
		}
		if (num == 1) return i1;
		else return -1;
	}

	/**
	 * The next frame keeps the current window, but onDraw sets doReset again unless viewStatus is
	 * 1, so this holds only in manual mode.
	 */
	public void overrideScale() {
		// disable adaptScale
		doReset = false;
		timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		invalidate(); // request a redraw
	}

	/**
	 * Task codes from the callers: 1 spectrum zoom, 2 spectrum pan, 3 time zoom, 4 time pan.
	 * Failures of sendMessage are printed and otherwise ignored.
	 */
	private void sendScaleChanged(int task) {
		// send the scale change as event to the calling activity:
		Message m = new Message();

		m.arg1 = myId;
		m.arg2 = task;
		Handler handler = eventHandler;
		if (handler != null) {
			try {
				handler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Finds the time span of the two entries chosen in graphicSelect (negative or too large
	 * indexes are skipped) and fits it to the width. Mode 0 shows the last 100 s, mode 2 at most
	 * the last 4 h, mode 1 the whole span; with no valid entry the window is left unchanged.
	 * Example: 100 s at w = 1001 gives factorT = 1000 / 100,000 = 0.01 px/ms.
	 */
	private void adjustReset(int w) {
		// adjust time range
		int ind1 = -1, ind2 = -1;
		if (FileHandler.graphicSelect[0] < Act01_Sensors.seStack.getSize()) ind1 = FileHandler.graphicSelect[0]; // index within selected graphics
		if (FileHandler.graphicSelect[1] < Act01_Sensors.seStack.getSize()) ind2 = FileHandler.graphicSelect[1]; // index within selected graphics
	
		TimeData t1 = null, t2 = null;
	
		if (ind1 >= 0) t1 = Act01_Sensors.seStack.getEntry(ind1).timeData;
		if (ind2 >= 0) t2 = Act01_Sensors.seStack.getEntry(ind2).timeData;
	
		long timeS = 0, timeE = 0, time1S = 0, time1E = 0, time2S = 0, time2E = 0;
		int nTimes = 0; // bit 0: first graphic valid, bit 1: second graphic valid
		if (t1 != null && t1.getCount() > 0) {
			FiveValues fv = t1.getEarliestValues();
			if (fv != null) time1S = fv.timeStamp;
			
			fv = t1.getLast1Values();
			if (fv != null) time1E = fv.timeStamp;
			
			if (time1S != 0 && time1E != 0) {
				nTimes++;
			}
		}
		
		if (t2 != null && t2.getCount() > 0) {
			FiveValues fv = t2.getEarliestValues();
			if (fv != null) time2S = fv.timeStamp;
			
			fv = t2.getLast1Values();
			if (fv != null) time2E = fv.timeStamp;
			if (time2S != 0 && time2E != 0) {
				nTimes += 2;
			}
		}

		switch (nTimes) {
		case 1:
			timeS = Math.min(time1S, time1E);
			timeE = Math.max(time1S, time1E);
			break;
		case 2:
			timeS = Math.min(time2S, time2E);
			timeE = Math.max(time2S, time2E);
			break;
		case 3:
			timeS = Math.min(Math.min(time1S, time1E), Math.min(time2S, time2E));
			timeE = Math.max(Math.max(time1S, time1E), Math.max(time2S, time2E));
			break;
		}
		
		if (nTimes > 0) {
			switch (viewStatus) {
			case 0:
				timeS = timeE - seconds100; // 100 s
				break;
			case 2:
				long time = Math.min(timeE - timeS, hours4); // 4h
				timeS = timeE - time;
				break;
			}
		
			long timeDiff = timeE - timeS;
			timeCenter = (timeE + timeS) / 2;
			factorT = (w - 1f) / Math.max(timeDiff, 1);
		}
	}
	
	/**
	 * A step width >= 1 is needed: a larger step width means that values are skipped
	 * @param w is the width of the screen (pixels)
	 * @param l is the number of values
	 * @return step is the interval between x-values 
	 */
	private int adjustStepWidth(int w, int l) {
		// step = min(visible span / 100 s, samples per pixel), at least 1. A 4 h view spans 144
		// units of 100 s; with 20,000 samples on 1001 px (20 per pixel) step is 20. A 100 s view
		// gives step 1.
		long maxDuration = TimeView.seconds100; // here used with 100s
		int step = Math.max(1, Math.min((int) ((w - 1) / (float) maxDuration / factorT), (int) (l / (float) (w - 1))));
	
		return step;
	}
	
	/**
	 * The spectrum zoom is clamped to 1..10. Time zoom keeps the visible span between 100 ms and
	 * 6.048e8 ms and switches to manual mode: at 1001 px, factorT 0.01 and a pinch of 0.5, the
	 * span becomes 200,000 ms and factorT 0.005. Otherwise the value zoom is clamped to
	 * 0.001..1000.
	 */
	private void adjustZoom(float scalefactor, boolean isSpectrum) {
	if (isSpectrum) {
		// correct spectrum scale
		factorS *= scalefactor;
		factorS = Math.max(Math.min(factorS, 10f), 1f);
		sendScaleChanged(1);
	} else if (handlingHorizontal) {
			// correct TimeScale, visible time span between 100 ms and 7 days
			float distPix = (getWidth()-1);
			factorT *= scalefactor;
			float timeSpan = Math.max(Math.min(distPix / factorT, 6.048e8f), 100f);
			factorT = distPix / timeSpan;
			sendScaleChanged(3);
			viewStatus = 1; // manual mode
	} else {
			// correct value scale
            graphFactor *= scalefactor;
            graphFactor = Math.max(Math.min(graphFactor, 1000f), 0.001f);
	}
	}
	
	private void adjustPan(float dX, float dY, boolean spectrum) {
	// Even spectrum pans set the direction, which adjustZoom later reads for time views.
	handlingHorizontal = (Math.abs(dX) >= Math.abs(dY)) ? true : false;
	if (spectrum) {
			float dXL = dX / factorS;
			offsetS -= dXL;
			// offsetS stays between 0 and w / 1.1 * (factorS - 1) / factorS; with factorS 2 and w
			// 1100 the maximum is 500.
			offsetS = Math.max(Math.min(offsetS, getWidth() / 1.1f * (factorS-1) / factorS), 0);
			sendScaleChanged(2);
	} else if (handlingHorizontal) {
			// Dragging right by 100 px at 0.01 px/ms moves timeCenter 10,000 ms earlier, so older
			// data slides into view; this also switches to manual mode.
			long dXL = (long)(dX / factorT);
			timeCenter -= dXL;
		sendScaleChanged(4);
		viewStatus = 1; // manual mode
	} else {
			// correct value offset
            graphOffset += dY;
	}
	}
	
	/**
	 * Only requests a redraw; onDraw reads the changed settings itself.
	 */
	public void changeConfig() {
		// force onDraw to use changed configuration
		timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		invalidate(); // request a redraw
	}

	/**
	 * Spectrum views return to zoom 1 without pan. Time views advance viewStatus (1 -> 2, 2 -> 0)
	 * and force a new window; returning to mode 0 also clears the vertical zoom and offset.
	 */
	public void reset() {
	
		if (viewIndex == Act01_Sensors.indexFFT1 || viewIndex == Act01_Sensors.indexFFT2) {
			factorS = 1f;
			offsetS = 0;
		} else {
			doReset = true;
			viewStatus = (viewStatus + 1) % 3;
			if (viewStatus == 0) verticalReset();
		}

		timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		invalidate();
	}
	
	/**
	 * Every event first goes to the scale detector; drags pan only when the viewed entry has
	 * samples. ACTION_DOWN stores the first pointer and its position, each move pans by the
	 * distance since the previous event, and if the followed finger lifts the other pointer takes
	 * over at its own position so the view does not jump. During a pinch the active pointer's
	 * movement also pans.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent ev) {
	    // Let the ScaleGestureDetector inspect all events.
	    mScaleDetector.onTouchEvent(ev);
	
	    // shift and change the view
		int index = -1;
   		boolean spectrum = false;
	    SensorData se = null;
    	// The spectrum views check the entry from getIndex(-1); -999 means there is none.
    	if (viewIndex == Act01_Sensors.indexFFT1 || viewIndex == Act01_Sensors.indexFFT2) {
	    	index = Act01_Sensors.seStack.getIndex(-1);
	    	if (index != -999) {
				se = Act01_Sensors.seStack.getEntry(index);
				if (se != null && se.timeData.getCount() > 0) { 
					spectrum = true;
				}
	    	}
		}
			
	    if (spectrum || viewIndex < Act01_Sensors.seStack.getSize() && Act01_Sensors.seStack.getEntry(viewIndex).timeData.getCount() > 0) {
		    // Get the pointer index to make code for pointer device and touch device consistent
		    final int action = MotionEventCompat.getActionMasked(ev);
		    final int pointerIndex;
		    final float x, y;
		    switch (action) {
		    case MotionEvent.ACTION_DOWN:
				pointerIndex = MotionEventCompat.getActionIndex(ev);
				x = MotionEventCompat.getX(ev, pointerIndex);
				y = MotionEventCompat.getY(ev, pointerIndex);
		
		        // Remember where we started (for dragging)
		        mLastTouchX = x;
		        // These coordinates are the reference for the first ACTION_MOVE delta.
		        mLastTouchY = y;
		        // Save the ID of this pointer (for dragging)
		        mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
		        break;
		
		    case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
		        pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
		        x = MotionEventCompat.getX(ev, pointerIndex);
		        y = MotionEventCompat.getY(ev, pointerIndex);
		
				// The delta is measured from the previous event, so each move pans only by its own
				// increment.
				adjustPan(x - mLastTouchX, y - mLastTouchY, spectrum);
		        timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
		        invalidate();

		        // Remember this touch position for the next move event
		        mLastTouchX = x;
		        mLastTouchY = y;
		
		        break;
		    }
		
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL: {
		        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		        break;
		    }
		
		    case MotionEvent.ACTION_POINTER_UP: {
		        pointerIndex = MotionEventCompat.getActionIndex(ev);
		        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		
		        if (pointerId == mActivePointerId) {
		            // This was our active pointer going up. Choose a new
		            // active pointer and adjust accordingly.
		            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
		            // Taking the new pointer's current position as reference keeps the next delta
		            // small.
		            mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
		            mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
		            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		        }
		        break;
		    }
	    }
	    }
	    // Always true, so the view keeps receiving the rest of every gesture.
	    return true;
	}
}
