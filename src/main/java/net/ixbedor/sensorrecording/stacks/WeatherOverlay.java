/*
 * Shows downloaded weather images on an osmdroid map. The constructor creates one ground overlay
 * for each stack entry that has a URL and is switched on. Each draw pass starts this object as a
 * background thread at most once per minute. For each such entry, the thread fills the entry's URL
 * with a UTC time stamp rounded down to 15 minutes, downloads the image, scales it to the screen's
 * larger side and sets it on that entry's overlay. The static tlsStatus and time stamps go to the
 * chart screen as messages through eventHandler6.
 */
package net.ixbedor.sensorrecording.stacks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.overlays.GroundOverlay2;
import net.ixbedor.sensorrecording.overlays.MapOverlays;
import net.ixbedor.sensorrecording.views.MyMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class WeatherOverlay extends Overlay implements Runnable {
	static final String TAG = "WO;";
	/**
	 * Messages from sendToAct06_Chart go to this handler; while it is null they are dropped.
	 */
	public static volatile Handler eventHandler6;
	public static String timeForAct06;
	private static final long minutes15 = 15 * 60000L;
	private static long oldRunTime;
	private static long oldToastTime;
	private static final long toastDelay = 5000L;
	private static Toast myToast;
	private static final long runDelay = 60000L;
	static int screenMaxDimension;
	private static TimeFunctions tf = new TimeFunctions();
	private static WeatherStack wdStack;
	/**
	 * Set to 1 once an HttpsURLConnection stream opens and to 2 after a
	 * CertPathValidatorException; run resets it to 0 unless it is 2.
	 */
	public static int tlsStatus = 0;
	/**
	 * Starts at -1 so the first status message (what 6) is always sent.
	 */
	public static int oldTlsStatus = -1;
	private final MyMessage myMessage = new MyMessage();
	private final Context context;
	private final MapView mapView;
	private final ConnectivityManager connectivityManager;
	private final MapOverlays mapOverlays;
	/**
	 * Indexed like the stack; a slot stays null for an entry that had no URL or was off at
	 * construction, and run skips such slots.
	 */
	private final GroundOverlay2[] groundOverlay2;
	private String id;


	public WeatherOverlay(Context context, MapView mapView, MapOverlays mapOverlays, WeatherStack wdStack, int source) {
		FileHandler.logEntry(TAG + "-----------------------;constructor;source;" + source);

		this.context = context;
		this.mapView = mapView;
		this.mapOverlays = mapOverlays;
		WeatherOverlay.wdStack = wdStack;

		groundOverlay2 = new GroundOverlay2[wdStack.getSize()];
		for (int i = 0; i < wdStack.getSize(); i++) {
			WeatherData entry = wdStack.getEntry(i);
			if (entry.URL != null) {
				if (entry.onOff) {
					addOverlays(i, source);

				}
			}
		}
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Resetting to 0 makes the first draw start a download at once.
		oldRunTime = 0;

		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The larger side is used so a scaled image fits in either orientation.
		screenMaxDimension = Math.max(metrics.heightPixels, metrics.widthPixels);
	}

	public static String determineDateAndTime(long offset) {
		// auf volle 15 min. abrunden
		long aCurrentMilis = System.currentTimeMillis() - tf.getOffsetFromUTC() - offset;
		// The offset is subtracted before rounding down. For example, 10:37 with offset 30 minutes
		// gives 10:07, which rounds down to 10:00.
		aCurrentMilis = minutes15 * (aCurrentMilis / minutes15);

		String dateAndTime = tf.getTimeString(aCurrentMilis, (long) -4);
		// A 12-character simulated time replaces the computed one.
		if (FileHandler.simDateAndTime.length() == 12) {

			dateAndTime = FileHandler.simDateAndTime;
		}
		return dateAndTime;
	}

	private static String extractDateAndTime(String dateAndTime) {
		String time = dateAndTime;
		// Characters 0-4, 4-6, 6-8, 8-10 and 10-12 become year, month, day, hour and minute;
		// shorter strings are returned unchanged.
		if (dateAndTime.length() >= 12) {
			time = String.format("%s-%s-%s %s:%s UTC", dateAndTime.substring(0, 4), dateAndTime.substring(4, 6), dateAndTime.substring(6, 8),
					dateAndTime.substring(8, 10), dateAndTime.substring(10, 12));
		}

		if (FileHandler.simDateAndTime.length() == 12) {
			// Marks the time as simulated.
			time = time + " !!";
		}
		return time;
	}

	private static String getMode(String URL) {
		String rc = "";
		// Returns the first modeUrl entry contained in the URL, or "" if none matches.
		for (int i = 0; i < WeatherStack.modeUrl.length; i++) {
			if(URL.contains(WeatherStack.modeUrl[i])) {
				rc = WeatherStack.modeUrl[i];
				break;
			}
		}
		return rc;
	}

	private static void sendToAct06_Chart(int what) {
		// identische TLS-Meldungen nur einmal senden
		boolean sendNow = false;
		Message message = new Message();
		message.arg1 = what;
		message.arg2 = tlsStatus;
		// Status messages (6) are sent only when tlsStatus differs from the last one sent; time
		// messages (7) are always sent.
		if (what == 6) {
			if (tlsStatus != oldTlsStatus) {
				sendNow = true;
				oldTlsStatus = tlsStatus;
			}
		} else if (what == 7) {
			sendNow = true; // nur Datum...
		}

		if (sendNow) {

			if (eventHandler6 != null) {
				try {
					eventHandler6.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Type 1 is placed by two corners and type 2 by four; other types get no position. The
	 * downloaded flag is reset until run sets the image.
	 */
	public void addOverlays(int i, int source) {
		WeatherData entry = wdStack.getEntry(i);
		String name = entry.name;
		groundOverlay2[i] = new GroundOverlay2();
		groundOverlay2[i].setTransparency((float) FileHandler.mapDouble[4]);
		if (entry.type == 1) groundOverlay2[i].setPosition(entry.northWest, entry.southEast);
		else if (entry.type == 2)
			groundOverlay2[i].setPosition(entry.northWest, entry.northEast, entry.southEast, entry.southWest);
		entry.downloaded = false;
		groundOverlay2[i].setId("Ground " + i + " = " + name);
		mapOverlays.add(mapView, groundOverlay2[i], MapOverlays.MainType.LoStat, 0, false);
		if (source != 1) FileHandler.logEntry(TAG + "mapOverlays.add;index;" + i);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView1, boolean shadow) {
		if (shadow) {
			return;
		}

		// nur einmal in runDelay Intervallen thread starten zum Downloaden der Bilder
		long currentTime = System.currentTimeMillis();
		long deltaTime = currentTime - oldRunTime;

		// Throttles downloads to one thread per runDelay (60 s).
		if (deltaTime > runDelay) {
			oldRunTime = currentTime;
			new Thread(this).start();
		}
	}


	public String getId() {
		return id;
	}

	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		// Example: 2000x1000 with maxSize 1000 gives ratio 2, so 1000x500; 800x1600 gives ratio
		// 0.5, so 500x1000.
		if (width <= maxSize && height <= maxSize)
			return image;

		float bitmapRatio = (float) width / (float) height;
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	@Override
	public void onPause() {
		/*
		 * when your activity is no longer visible to the user
		 */
		super.onPause();
		System.gc();
	}

	public void run() {

		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, the thread shows a message on the UI thread and ends without
		// touching any overlay.
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			Activity act = (Activity) context;
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					public void run() {
						FileHandler.logEntry(TAG + "Cannot connect!");
						myMessage.showMessage("Cannot connect!", -1);
					}
				});
			}
			return;
		}
		// No download while the certificate dialog is open.
		if (Act06_Chart.certDialogIsActive == true) return;
		if (tlsStatus != 2) tlsStatus = 0;
		String dateAndTime = "";
		String oldDateAndTime = "";
		FileHandler.logEntry(TAG + "Downloading the weather images...");
		// Zeitversatz (in 15-min-Schritten) und Fehlercode gelten über alle Einträge hinweg
		int ii = 0;
		int error_code = 0;
		for (int i = 0; i < wdStack.getSize(); i++) {
			WeatherData entry = wdStack.getEntry(i);
			if (entry.URL != null && entry.onOff) {
				// zz follows the retries of this entry and becomes the start offset for the next
				// entry.
				int zz = ii;
				// fehlt das Bild, wird es mit einem um 15 min früheren Zeitpunkt erneut versucht
				for (; ii <= 4; ii++) {
					String URL;
					String name;
					// dwd URLs are used unchanged. Setting ii to 4 stops any retry, and ii is
					// restored from zz afterwards.
					if (entry.URL.contains("dwd")) {
						URL = entry.URL;
						ii = 4;
						name = entry.name;
					} else {
						dateAndTime = determineDateAndTime(ii * minutes15);
						URL = String.format(entry.URL, dateAndTime);
						name = entry.name;
					}
					try {
						InputStream in;
						// The OkHttp client from UnsafeOkHttpClient is used only after a
						// certificate path failure (tlsStatus 2) and while mapBoolean[8] is false.
						if ((FileHandler.mapBoolean[8] == false) && tlsStatus == 2) {
							OkHttpClient client = UnsafeOkHttpClient.getUnsafeOkHttpClient();
							Request request = new Request.Builder().url(URL).build();
							Response response = client.newCall(request).execute();
							if (!response.isSuccessful()) {
								response.close();
								// A 404 is thrown as FileNotFoundException so that the catch block
								// retries with an earlier time.
								if (response.code() == 404) throw new FileNotFoundException(URL);
								throw new IOException("HTTP " + response.code() + " " + URL);
							}
							ResponseBody responseBody = response.body();
							in = responseBody.byteStream();
						} else {
							/* if certificate is missing, javax.net.ssl.SSLHandshakeException: java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.
							 */
							URL url = new URL(URL);
							HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
							in = connection.getInputStream();
							tlsStatus = 1;
							sendToAct06_Chart(6);


						}
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						// A stream that does not decode leaves the overlay unchanged, but it still
						// counts as success and ends the retries.
						if ((bitmap != null) && (groundOverlay2[i] != null)) {
							bitmap = getResizedBitmap(bitmap, screenMaxDimension);
							groundOverlay2[i].setImage(bitmap);
							entry.downloaded = true;
							timeForAct06 = extractDateAndTime(dateAndTime);
							sendToAct06_Chart(7);   // Date+Time fuer Act06
							if (!timeForAct06.equals(oldDateAndTime)) {
								oldDateAndTime = timeForAct06;
								FileHandler.logEntry(TAG + "date+time;" + timeForAct06);
							}
							FileHandler.logEntry(TAG + "Download;index;" + i + ";" + getMode(URL) + ";" + name);
						}
						mapView.postInvalidateDelayed(100);
						error_code = 1;
						break;
					} catch (Throwable e) {
						String errorMessage = e.toString();
						String s1 = "java.lang.";
						String s2 = "java.io.";
						String s = ": https://";
						// Strips package prefixes and puts the URL on its own line, adding it if
						// the message lacks it.
						errorMessage = errorMessage.replace(s1, "").replace(s2, "");
						if (!errorMessage.contains("https://")) {
							errorMessage = errorMessage + "\n" + URL;
						} else {
							errorMessage = errorMessage.replace(s, ":\n" + "https://");
						}
						// A missing image advances to the next 15-minute step, up to offset 4 (one
						// hour back); the last failure falls through to the error message.
						if (errorMessage.contains("FileNotFoundException")) {
							if (ii < 4) {
								zz++;
								error_code = 2;
								continue;
							}
							error_code = 2;
						}
						else if (errorMessage.contains("CertPathValidatorException")) {
							// Clearing oldRunTime lets the next draw start a new run at once, and
							// that run takes the OkHttp path.
							tlsStatus = 2;
							oldRunTime = 0;
							sendToAct06_Chart(6);
							error_code = 3;
						}

						// The message is shown only while error_code is not 1.
						if (error_code != 1) {
							String finalErrorMessage = name + " (" + getMode(URL) + ")\n" + errorMessage;
							Activity act = (Activity) context;
							if (act != null) {
								act.runOnUiThread(new Runnable() {
									public void run() {
										long aCurrentMilis = System.currentTimeMillis();
										// At most one message every toastDelay (5 s), checked on
										// the UI thread.
										if (aCurrentMilis - oldToastTime > toastDelay) {
											oldToastTime = aCurrentMilis;
											FileHandler.logEntry(TAG + finalErrorMessage.replace("\n", ";"));
											myMessage.showMessage(finalErrorMessage, Toast.LENGTH_SHORT);
										}
									}
								});
							}
							break;
						}
					}
				}
				ii = zz;
			}
		}
	}

	public void setId(String id) {
		this.id = id;
	}
}
